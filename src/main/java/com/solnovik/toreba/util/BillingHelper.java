/*
 * Works with the in-app billing service: binds on construction, prices a product list, starts
 * purchase flows and reports finished purchases to the game server before consuming them.
 * updatePrices and fetchPrice query product details, and the requestBuyIntent methods return the
 * buy Bundle. verifyPurchases replays owned but unconsumed items through submitPurchase.
 * submitPurchase posts the purchase with an MD5 check key through ApiResponseParser.HttpPostTask
 * and spins on _async until the listener answers. It consumes the purchase on server codes 0 and
 * 2. showToast lets any of these paths show a message through the Handler.
 */
package com.solnovik.toreba.util;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.solnovik.toreba.parcel.SPurchaseData;
import com.solnovik.toreba.service.TorebaService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingHelper {

	private final Context 				context;

	/**
	 * Set by the connection callback, so it is null until the bind completes and after a
	 * disconnect; every billing call dereferences it.
	 */
	private IInAppBillingService			billingService = null;
    private ServiceConnection               serviceConnection = null;
	/**
	 * Products on offer; updatePrices replaces it with only the entries the store returned details
	 * for.
	 */
	private List<SPurchaseData>				purchases = new ArrayList<SPurchaseData>();

    /**
     * Set by the HTTP listener on the UI thread and read by submitPurchase's wait loop; volatile
     * so the spinning thread sees the change.
     */
    private volatile boolean                _async;
    /**
     * Parsed reply of the latest submitPurchase post, or null if it failed or was cancelled.
     */
    private ApiResponseParser.ApiResult     _lastResult;
	
	/** The user, device and version a purchase report names. */
	public interface UserSettings {
		int getUserId();
		String getDeviceId();
		int getVersion();
	}

	private final UserSettings settings;

	/**
	 * Takes the service as Context and takes the user settings from TorebaService.getSession().
	 */
	public BillingHelper(TorebaService service) {
		this(service, TorebaService.getSession());
	}

	public BillingHelper(Context context, UserSettings settings) {
		this.context = context;
		this.settings = settings;
		bindBillingService();
	}
	
    /**
     * Binding is asynchronous: billingService is assigned only later, when onServiceConnected
     * runs.
     */
    private void bindBillingService() { 
    	serviceConnection = new ServiceConnection() 
    	{ 
    		public void onServiceConnected(ComponentName name, IBinder service) 
    		{ 
    			billingService = IInAppBillingService.Stub.asInterface(service); 
    		} 
    		public void onServiceDisconnected(ComponentName name) 
    		{ 
    			billingService = null; 
    		} 
    	};
    	Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
    	// Restricting the intent to the store package keeps another app from answering the bind.
    	serviceIntent.setPackage("com.android.vending");
    	context.bindService(serviceIntent, serviceConnection, 
                Context.BIND_AUTO_CREATE);
        } 
   
    public void unbindBillingService() {
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
        }
    }
	
	/**
	 * Requests details for every listed product in one call (API version 3) and rebuilds purchases
	 * in the order the details come back. Products without details are dropped, and a nonzero
	 * response code leaves the list empty.
	 */
	public void updatePrices() throws RemoteException {
		ArrayList<String> requestIDList = new ArrayList<String>();
		for (SPurchaseData data : purchases) {
			String productID = data.getProduct().getProductID();
			requestIDList.add(productID);
		}
		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", requestIDList);
        Logger.logInfo("requestIDList = " + requestIDList);
		Bundle details = billingService.getSkuDetails(3, context.getPackageName(),
				"inapp", query);
		
		List<SPurchaseData> data = new ArrayList<SPurchaseData>();
		if (details.getInt("RESPONSE_CODE") == 0) {
			List<String> details_list= details.getStringArrayList("DETAILS_LIST");
		
			for (String raw : details_list) {
				ProductInfo detail = new ProductInfo(raw);
			
				// Indices line up with purchases because requestIDList was built from it in order.
				int index = requestIDList.indexOf(detail.productId);
				Logger.logInfo("index = " + index);
				Logger.logInfo("row = " + raw);
				if (index < 0) {
					continue;
				}
				Logger.logInfo("price_currency_code = " + detail.priceCurrencyCode);
				Logger.logInfo("price = " + detail.price);
				SPurchaseData purchase = purchases.get(index);
				// Converts micros to units: 1990000 micros becomes 1.99.
				purchase.getProduct().setPrice((double)detail.priceAmountMicros / 1000000.0);
				purchase.getProduct().setPriceCurrencyCode(detail.priceCurrencyCode);
	            Logger.logInfo("price_currency_code = " + purchase.getProduct().getPriceCurrencyCode());
	            Logger.logInfo("price = " + purchase.getProduct().getPrice());
	            Logger.logInfo("data = " + purchase.getProduct());
	            data.add(purchase);
			}
		}
		// Clearing empties the old list for anyone still holding it, such as the list passed to
		// setPurchases; data already holds the kept entries.
		purchases.clear();
		purchases = data;
	}
	
	/**
	 * Returns {currency code, formatted price} from the first detail row, or {"ERROR", ""} when
	 * the response code is nonzero or no row comes back.
	 */
	public String[] fetchPrice(String product_id) throws RemoteException {
        Logger.logInfo("product_id = " + product_id);
        ArrayList<String> requestIDList = new ArrayList<String>();
        requestIDList.add(product_id);
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", requestIDList);
        
        Bundle details = billingService.getSkuDetails(3, context.getPackageName(),
        		"inapp", query);
        if (details.getInt("RESPONSE_CODE") == 0) {
        	List<String> detailsList = details.getStringArrayList("DETAILS_LIST");
        
	        for (String raw : detailsList) {
	        	ProductInfo info = new ProductInfo(raw);
	            Logger.logInfo("row = " + raw);
	            Logger.logInfo("price_amount_micros = " + info.priceAmountMicros);
	            Logger.logInfo("price_currency_code = " + info.priceCurrencyCode);
	            Logger.logInfo("price = " + info.price);
	
	            String[] prices = new String[2];
	            prices[0] = info.priceCurrencyCode;	// currency_code
	            prices[1] = info.price;			// price_val

	            return prices;
	        }
        }
        Logger.logError("RESPONSE_CODE = " + details.getInt("RESPONSE_CODE"));
        return new String[]{"ERROR", ""};
	}
		
	/**
	 * index refers to the current purchases list, which updatePrices may have shortened or
	 * reordered.
	 */
	public Bundle requestBuyIntentByIndex(int index, String developerPayload) throws RemoteException {
		Logger.logInfo("productionID = " + purchases.get(index).getProduct().getProductID());
		return billingService.getBuyIntent(3, context.getPackageName(), purchases.get(index).getProduct().getProductID(), "inapp", developerPayload);
	}
	
	public Bundle requestBuyIntentByProduct(String iapid, String developerPayload) throws RemoteException {
		Logger.logInfo("productionID = " + iapid);
		return billingService.getBuyIntent(3, context.getPackageName(), iapid, "inapp", developerPayload);
	}
	
	/**
	 * 課金が正常に完了しているかを調べる
	 * @return
	 * @throws RemoteException
	 */
	public boolean verifyPurchases() throws RemoteException {
		boolean result = false;
		// Lists owned in-app items not yet consumed; the null continuation token asks only for the
		// first page.
		Bundle purchases = billingService.getPurchases(3, context.getPackageName(), "inapp", null);
		int responseCode = purchases.getInt("RESPONSE_CODE");
		Logger.logDebug("getPurchase.responseCode :" + responseCode);
		
		if (responseCode == 0) {
			ArrayList<String> responseList = purchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = purchases.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			Logger.logDebug("list_signature :" + responseList);
			
			// Each owned item is sent again; server codes 0 and 2 let the loop continue, and any
			// other code returns false at once.
			if (responseList.size() > 0) {
                showToast(context.getString(context.getResources().getIdentifier(
                		"buy_retry", "string", context.getPackageName() )));
				
				for (int i = 0;i < responseList.size(); ++i) {
					int res = submitPurchase(responseList.get(i), signatureList.get(i));
					Logger.logDebug("res : " + res);
					if (res != 0 && res != 2) {
						return result;
					}
				}
			}
			// Also reached when nothing is owned, so true means nothing is pending or every item
			// was accepted.
			result = true;
		}
		return result;
	}
	
	private void consumePurchase(String purchaseData) throws RemoteException {
        // The token comes from the purchase JSON; if parsing stopped before purchaseToken, null is
        // passed.
        PurchaseInfo purchase = new PurchaseInfo(purchaseData);
		
		int response = billingService.consumePurchase(3, context.getPackageName() , purchase.purchaseToken);
        if (response == 0) {
        }
	}
	
	/**
	 * Returns the server's result code, or -1 when the post fails, the reply does not parse or
	 * anything throws. It blocks until the HTTP task reports, and that report runs on the main
	 * thread, so it must be called off the main thread. Called on the main thread, the spin would
	 * keep the callback from ever running.
	 */
	public int submitPurchase(String purchaseData, String signature) {
        showToast(context.getString(context.getResources().getIdentifier(
        		"buy_send", "string", context.getPackageName() )));
        int result = -1;
        
		try {
			String user_id = "" + settings.getUserId();
			String device_id = settings.getDeviceId();
			String version = "" + settings.getVersion();
			// The check key is the MD5 hex of the fixed prefix, user id, device id and version
			// joined by underscores.
			String checkKey = Hashing.digestHex("toreba_" + user_id + "_" + device_id + "_" + version, "MD5");

			ContentValues cv = new ContentValues();
			String url = TorebaUrls.baseUrl + "android_api/purchase";
			cv.put("user_id", user_id);
			cv.put("device_id", device_id);
			cv.put("version", version);
			cv.put("purchase_data", purchaseData);
			cv.put("signature", signature);
			cv.put("check_key", checkKey);
            Logger.logDebug("url : " + url);
			Logger.logDebug("user_id : " + user_id);
			Logger.logDebug("device_id : " + device_id);
			Logger.logDebug("version : " + version);
			Logger.logDebug("purchase_data : " + purchaseData);
			Logger.logDebug("signature : " + signature);

			// Resetting both before the post keeps an earlier call's reply or flag from ending
			// this wait early.
			_lastResult = null;
			_async = false;
			new ApiResponseParser.HttpPostTask(new ApiResponseParser.RequestListener()
			{
				@Override
				public void onStart() {
				}

				@Override
				public void onProgress() {
				}

				@Override
				public void onCancel()
				{
					// A cancel releases the wait with _lastResult still null, so the code below
					// treats it as a failure.
					_async = true;
                    Logger.logDebug("post failed");
				}

				@Override
				public void onSuccess(String rawString)
				{
					Logger.logDebug("result : " + rawString);
					_lastResult = ApiResponseParser.parse(rawString);
                    _async = true;
                    Logger.logDebug("_async : " + _async);
				}
			}).execute(new ApiResponseParser.ApiRequest(url, cv));

			while (!_async);
            Logger.logDebug("_async :" + _async);
			// A null here covers cancel, non-200 status, network error and malformed JSON alike.
			if(_lastResult == null){
                Logger.logInfo("result == null");
				throw new Exception();
			}

			Logger.logDebug("charge result code : " + _lastResult.code);
			Logger.logDebug("charge purchaseData : " + purchaseData);
			Logger.logDebug("charge signature : " + signature);
			
			// Codes 0 and 2 both consume the purchase, but only 0 shows the purchased message. Any
			// other code leaves it unconsumed, so verifyPurchases will send it again.
			switch (_lastResult.code)
			{
			case 0:	// success
				consumePurchase(purchaseData);
                showToast(context.getString(context.getResources().getIdentifier(
                		"purchased", "string", context.getPackageName() )));
				break;
			case 2:
				consumePurchase(purchaseData);
				break;
			default:
                showToast(context.getString(context.getResources().getIdentifier(
                		"buy_communication_error", "string", context.getPackageName() )));
				break;
			}
			result = _lastResult.code;
		} catch (Exception e) {
            showToast(context.getString(context.getResources().getIdentifier(
            		"buy_communication_error", "string", context.getPackageName() )));
			e.printStackTrace();
		}
        return result;
	}
    
    /**
     * Bound to the Looper of the thread that builds this object, so construction must happen on a
     * thread with a Looper.
     */
    private final Handler handler = new Handler();

	/**
	 * Posts the toast to handler's thread, so callers on any thread never touch the UI directly.
	 */
	private void showToast(final String message) {
    	final Context context = this.context;
        new Thread(new Runnable() {
			public void run(){
            	handler.post(new Runnable() {
            		public void run(){
            			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            		}
            	});
            }
         }).start();
    }
	
	public List<SPurchaseData> getPurchases() {
		return purchases;
	}
	
	/**
	 * Replaces the list and reprices it at once; a RemoteException is only printed, which leaves
	 * the list unpriced.
	 */
	public void setPurchases(List<SPurchaseData> purchases) {
		this.purchases = purchases;
        try {
            updatePrices();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
	
    /**
     * Holds fields read from one purchase JSON string; a missing key stops parsing, and the later
     * fields stay null.
     */
    private static class PurchaseInfo {
        JSONObject json;
        String orderId;
        String packageName;
        String productId;
        String purchaseTime;
        String purchaseState;
        String developerPayload;
        String purchaseToken;

        PurchaseInfo(String purchaseData) {
            try {
                json = new JSONObject(purchaseData);
                orderId = json.getString("orderId");
                packageName = json.getString("packageName");
                productId = json.getString("productId");
                purchaseTime = json.getString("purchaseTime");
                purchaseState = json.getString("purchaseState");
                developerPayload = json.getString("developerPayload");
                purchaseToken = json.getString("purchaseToken");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Holds fields read from one product detail row; a missing key leaves the later fields null,
     * or 0 for priceAmountMicros.
     */
    private static class ProductInfo {
        JSONObject json;
        String productId;
        String type;
        String price;
        String title;
        String description;
        long priceAmountMicros;
        String priceCurrencyCode;

        ProductInfo(String row) {
            try {
                json = new JSONObject(row);
                productId = json.getString("productId");
                title = json.getString("title");
                price = json.getString("price");
                type = json.getString("type");
                description = json.getString("description");
                priceAmountMicros = json.getLong("price_amount_micros");
                priceCurrencyCode = json.getString("price_currency_code");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}

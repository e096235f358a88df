/*
 * Loads a prize list from the server and shows it. fetchPrizeList calls the API in an AsyncTask.
 * On the UI thread, showPrizeList then turns the response's data array into SItemData, builds a
 * PrizeListAdapter and calls displayPrizeList, which binds it and shows the header and footer as
 * HTML. bindPrizeClicks separately makes a tapped row open the detail screen.
 */
package com.solnovik.toreba.widget2;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solnovik.toreba.PrizeListAdapter;
import com.solnovik.toreba.R;
import com.solnovik.toreba.TBPrizeDetailActivity;
import com.solnovik.toreba.parcel.SItemData;
import com.solnovik.toreba.util.ApiClient;
import com.solnovik.toreba.util.AppConfig;
import com.solnovik.toreba.util.Logger;
import com.solnovik.toreba.util.TBTracker;
import com.solnovik.toreba.util.ApiResponseParser.ApiResult;

import java.io.IOException;
import java.util.ArrayList;

import ocg.database.data.ItemData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrizeListController implements View.OnClickListener, AdapterView.OnItemClickListener{
	private ArrayAdapter<SItemData> adapter = null;
	private Activity activity = null;
	private String language = null;

	public PrizeListController(Activity activity, String language) {
		this.activity = activity;
		this.language = language;
	}

	/**
	 * Null until the first response is handled.
	 */
	private ArrayList<SItemData> prizes = null;

	/**
	 * プライズクリック時のアクション
	 * @param serviceName
     */
	public void bindPrizeClicks(final String serviceName){
		Logger.logInfo("setLayout");
		ListView list = (ListView)activity.findViewById(R.id.prize_list_view);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ListView list = (ListView)parent;
				// A null item opens nothing.
				SItemData data = (SItemData)list.getItemAtPosition(position);
				// The detail screen gets the value of getItemData() under ITEM_DATA, the service
				// name under SERVICE_NAME and the language under LANG.
				if(data != null){
                    AppConfig.getInstance().getTracker().trackEvent(TBTracker.TrackingEvents.UI_SPECTATE_PRIZE_DETAIL);
					Intent intent = new Intent(activity.getApplicationContext(), TBPrizeDetailActivity.class);
					intent.putExtra("ITEM_DATA", data.getItemData());
					intent.putExtra("SERVICE_NAME", serviceName);
					intent.putExtra("LANG", language);
					activity.startActivity(intent);
				}
			}
		});
	}

    /**
     * プライズリストを取得
     * @param apiURL
     * @param serviceName
     * @param headerText
     * @param footerText
     */
	public void fetchPrizeList(String apiURL, String serviceName, String headerText, String footerText, String userName, String pass){
		Logger.logInfo("getPrizeListFromServer");
		AsyncTask<String, Void, PrizeResponse> task = new AsyncTask<String, Void, PrizeResponse>(){
			@Override
			protected PrizeResponse doInBackground(String ... params){
				Logger.logInfo("getPrizeListFromServer");
				PrizeResponse result = new PrizeResponse();
				// params follow the execute order: url, service name, user, pass, header, footer.
				// Indexes 4 and 5 are therefore the header and footer.
				result.headerText = params[4];
				result.footerText = params[5];
                Logger.logTrace(params[5]);
				try {
					result.response = ApiClient.getPrizeInfo(params[0], params[1], params[2], params[3]);
				} catch (IOException e) {
					Logger.logError(e.toString());
					// A network failure gives a null response. In showPrizeList this raises a
					// NullPointerException, which is caught and logged, so the old adapter stays.
					result.response = null;
				}
				return result;
			}

			@Override
			protected void onPostExecute(PrizeResponse response){
				Logger.logInfo("onPostExecute");
				showPrizeList(response);
			}
		};
		task.execute(apiURL, serviceName, userName, pass, headerText, footerText);
	}

	/**
	 * プライズリストスレッドから送られてきたものをDALに変換
	 * @param response
	 */
	private void showPrizeList(PrizeResponse response) {
		Logger.logInfo("getPrizeListResult");
		try{
			// Replaced before parsing, so a failed parse leaves this new list partly filled while
			// the adapter keeps its previous value.
			prizes = new ArrayList<SItemData>();
			// Expects a body holding a data array of objects with string fields. A non-numeric id
			// or stock makes Integer.valueOf throw NumberFormatException, which propagates out of
			// onPostExecute.
			JSONArray list = response.response.body.getJSONArray("data");
			for(int i=0;i<list.length();i++){
				JSONObject obj = list.getJSONObject(i);
				ItemData data = new ItemData(
						Integer.valueOf(obj.getString("id"))
						, obj.getString("name")
						, obj.getString("name_en")
						, "prizeimg/m/" + obj.getString("image_filename")
						, Integer.valueOf(obj.getString("stock"))
						, 0
				);
				prizes.add(new SItemData(data));
			}
			adapter = new PrizeListAdapter(activity, R.layout.prize_row,prizes, language);
			// Runs from onPostExecute, so the list view is updated on the UI thread.
			displayPrizeList(response.headerText, response.footerText);
		}catch(JSONException | NullPointerException e){
			e.printStackTrace();
			Logger.logError(e.toString());
		}
	}

	/**
	 * Carries the API result together with the header and footer texts from the background task to
	 * onPostExecute.
	 */
	private class PrizeResponse{
		ApiResult response = null;
		String headerText = null;
		String footerText = null;
	}

	/**
	 * プライズリストを表示
	 * @param headerText
	 * @param footerText
     */
	public synchronized void displayPrizeList(String headerText, String footerText) {
		Logger.logInfo("setPrizeList");
		// Nothing is shown until a response has been parsed.
		if(adapter == null)return;
		ListView listView = (ListView)activity.findViewById(R.id.prize_list_view);
		TextView infoView = (TextView)activity.findViewById(R.id.hardware_info_view);
		listView.setAdapter(adapter);
		// API 24 and above use legacy-mode fromHtml, older versions the one-argument form; the
		// header and footer are joined by a <br> line break.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			infoView.setText(Html.fromHtml(headerText + "<br>" + footerText, Html.FROM_HTML_MODE_LEGACY));
		} else {
			infoView.setText(Html.fromHtml(headerText + "<br>" + footerText));
		}
	}

	/**
	 * Returns the live list, or null before the first response.
	 */
	public ArrayList<SItemData> getPrizes() {
		return prizes;
	}

    @Override
    public void onClick(View v) {

    }

    /**
     * Row taps are handled by the listener set in bindPrizeClicks, not here.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }
}

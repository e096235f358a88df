/*
 * Exercises TorebaService as another app would: the service is created with Robolectric, its
 * binder is taken straight from onBind, and each test writes raw parcels with the interface token
 * and numbered transaction codes. Replies are read the way an AIDL proxy reads them. StandIns
 * supplies the web API, the crane server and store billing for the whole class, with
 * StandIns.device run before each test. The tests cover settings kept across service instances,
 * and a crane login that reserves and plays through a second ICraneService binder while callbacks
 * reach client stubs. They also cover server events with no play screen, streamed music that
 * cannot load, and billing from the product list to coins credited or refused.
 */
package com.solnovik.toreba.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.solnovik.toreba.data.TBServiceData;
import com.solnovik.toreba.parcel.SItemData;
import com.solnovik.toreba.parcel.SPurchaseData;
import com.solnovik.toreba.parcel.SServiceData;
import com.solnovik.toreba.util.ApiClient;
import com.solnovik.toreba.util.AppConfig;
import com.solnovik.toreba.util.TorebaUrls;

import host.StandIns;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** J24-J26: a client app binding TorebaService and calling it through the binder's transaction codes. */
@RunWith(RobolectricTestRunner.class)
public class TorebaServiceTest {

	/**
	 * One StandIns instance serves every test in the class; user addresses carry System.nanoTime
	 * so tests do not share accounts.
	 */
	@BeforeClass public static void up() throws Exception { StandIns.start(); }
	@AfterClass public static void down() throws Exception { StandIns.stop(); }
	@Before public void device() { StandIns.device(); }

	/**
	 * Every call writes this descriptor first; the crane binder from code 59 takes its own
	 * descriptor through the four-argument call.
	 */
	private static final String TOKEN = "com.solnovik.toreba.service.ITorebaService";

	/**
	 * Only onCreate runs here; a test that needs a second instance destroys the first and calls
	 * this again.
	 */
	private static ServiceController<TorebaService> start() {
		return Robolectric.buildService(TorebaService.class, new Intent(RuntimeEnvironment.getApplication(), TorebaService.class)).create();
	}

	private static IBinder bind(ServiceController<TorebaService> service) {
		// onBind is called directly, so the binder is the service's own object and transact runs
		// onTransact on the calling thread.
		return service.get().onBind(new Intent(RuntimeEnvironment.getApplication(), TorebaService.class));
	}

	/** One call as a client's proxy makes it: the token, the arguments; the reply read past its exception header. */
	static Parcel call(IBinder binder, String token, int code, Consumer<Parcel> args) throws RemoteException {
		Parcel data = Parcel.obtain(), reply = Parcel.obtain();
		data.writeInterfaceToken(token);
		args.accept(data);
		// Flag 0 makes this a two-way call, so the reply holds the result once transact returns.
		binder.transact(code, data, reply, 0);
		// Rethrows any exception the service wrote, as a client proxy would, and leaves the reply
		// positioned at the first return value.
		reply.readException();
		return reply;
	}

	static Parcel call(IBinder binder, int code, Consumer<Parcel> args) throws RemoteException {
		return call(binder, TOKEN, code, args);
	}

	/** J24: unset settings read as the app reads them; settings written through the binder are read back, also by the service started again. */
	@Test
	public void settingsWrittenThroughBinderAreKept() throws Exception {
		ServiceController<TorebaService> service = start();
		IBinder binder = bind(service);
		// AppConfig is initialized so the expected value is the app's own reading of the unset
		// setting, not a constant.
		AppConfig.getInstance().initialize(RuntimeEnvironment.getApplication());
		// Booleans cross the binder as ints, 1 for true and 0 for false.
		assertEquals(AppConfig.getInstance().isCameraMode() ? 1 : 0, call(binder, 27, d -> {}).readInt()); // isCameraMode
		call(binder, 23, d -> d.writeString("player@example.com")); // setEmail: the account's e-mail
		call(binder, 28, d -> d.writeInt(0));                      // setCameraMode: off
		assertEquals("player@example.com", call(binder, 19, d -> {}).readString()); // getEmail
		// The values must outlive this service instance: a new one, bound below, reads back the
		// e-mail and a camera mode of 0.
		service.destroy();

		IBinder again = bind(start());
		assertEquals("player@example.com", call(again, 19, d -> {}).readString());
		assertEquals(0, call(again, 27, d -> {}).readInt());                        // isCameraMode
	}

	/** J25: login logs in to the crane; reserve and credit through the CraneService; callbacks reach the client's binders. */
	@Test
	public void craneLoginPlayAndCallbacksThroughBinder() throws Exception {
		int user = StandIns.web.addUser("c" + System.nanoTime() + "@b.c", "pw");
		// Fetches machine "11" of "1" from StandIns.web and unwraps data.service_data, the form
		// that SServiceData wraps at code 50.
		TBServiceData machine = new TBServiceData(ApiClient.getServiceData("1", "11").body.getJSONObject("data").getJSONObject("service_data"));
		// Callbacks record what they saw here while StandIns.waitFor polls it from the test
		// thread, hence a concurrent queue.
		Queue<String> seen = new ConcurrentLinkedQueue<>();
		// Only the callbacks that record something matter; the rest are empty so the service can
		// call them freely.
		ISpectateActivity.SpectateActivityStub spectator = new ISpectateActivity.SpectateActivityStub() {
			public int getSpectatorCount() { return 0; }
			public void sendComment(String comment) { seen.add("comment " + comment); }
			public void stopSpectate() { seen.add("stopSpectate"); }
		};
		PlayActivity.Stub player = new PlayActivity.Stub() {
			public void setCoinNum(int num) { seen.add("coins " + num); }
			public void setMachineState(int state) { }
			public void showPrizes(List<SItemData> items) { }
			public void enableState(int state) { }
			public void disableState(int state) { }
			public void setWaiterCount(int count) { }
			public void setMachineStatus(int status) { }
			public void endPlay() { }
			public void showMessage(String message) { }
			public void setTicketData(String message) { }
		};
		IBinder binder = bind(start());
		// Login settings go in before login at code 1 reads them: user id, auth key, machine data,
		// then the two client callback binders.
		call(binder, 4, d -> d.writeInt(user));                                              // the user id
		call(binder, 10, d -> { d.writeInt(0); d.writeString(StandIns.web.authKey(user)); }); // the auth key
		// The leading 1 marks a non-null parcelable, following the AIDL convention, before the
		// SServiceData body.
		call(binder, 50, d -> { d.writeInt(1); new SServiceData(machine).writeToParcel(d, 0); });
		call(binder, 48, d -> d.writeStrongBinder(spectator));
		call(binder, 49, d -> d.writeStrongBinder(player));

		// 0 is the same success code that ServerConnection.login returns in CraneLoginHelperTest.
		assertEquals(0, call(binder, 1, d -> {}).readInt());                                 // login
		assertEquals(1, call(binder, 29, d -> {}).readInt());                                // isConnected
		// The crane binder answers its own transaction codes, taken from CraneService's constants,
		// under the ICraneService descriptor.
		IBinder crane = call(binder, 59, d -> {}).readStrongBinder();                        // the CraneService
		String craneToken = "com.solnovik.toreba.service.ICraneService";
		// Reserving machine 0 succeeds, and once play begins the spectator stub gets stopSpectate.
		assertEquals(0, call(crane, craneToken, CraneService.TRANSACTION_reserve, d -> d.writeInt(0)).readInt());
		StandIns.waitFor(() -> seen.contains("stopSpectate"));
		// getUfoCredit spends a coin: a new StandIns user starts at 10 (see billingThroughBinder),
		// so the player stub is told 9 and the web API agrees.
		assertEquals(0, call(crane, craneToken, CraneService.TRANSACTION_getUfoCredit, d -> {}).readInt());
		StandIns.waitFor(() -> seen.contains("coins 9"));
		assertEquals(9, StandIns.web.coins(user));
		call(binder, 70, d -> {});                                                           // disconnect
		// After disconnect at code 70, isConnected reads 0.
		assertEquals(0, call(binder, 29, d -> {}).readInt());
	}

	/** J25: server events that come while no play screen is attached change nothing. */
	@Test
	public void serverEventsWithNoPlayScreen() throws Exception {
		bind(start());
		// Reads the private static serviceManager field, the CraneController through which server
		// events reach the service.
		CraneController crane = ReflectionHelpers.getStaticField(TorebaService.class, "serviceManager");
		// An empty ticket map and the states 201 and 100 go in with no play screen registered; the
		// test passes if none of them throws.
		crane.setTicketDataOneway(new HashMap<>());
		crane.changeMachineStateOneway(201);
		crane.changeMachineStateOneway(100);
	}

	/** J20 through the binder: streamed music whose every load fails (no network) ends without playing. */
	@Test
	public void streamedMusicWithNoNetworkEnds() throws Exception {
		// Tracks 00 and 03, each as plain, _loop and _intro files, are all set to fail loading
		// with IOException.
		for (String track : new String[] {"00", "03"}) {
			for (String part : new String[] {"", "_loop", "_intro"}) {
				ShadowMediaPlayer.addException(DataSource.toDataSource(TorebaUrls.baseUrl + "data/crane/data/sound/BGM" + track + part + ".mp3"), new IOException("offline"));
			}
		}
		// Passes if the call returns: with every source failing, playback ends instead of
		// starting.
		call(bind(start()), 35, d -> d.writeInt(3));   // playStreamingBgm: stream track 3
	}

	/** J26: prices, an unpaid buy intent, the purchase list, and a purchase submitted to the web API. */
	@Test
	public void billingThroughBinder() throws Exception {
		int user = StandIns.web.addUser("b" + System.nanoTime() + "@b.c", "pw");
		IBinder binder = bind(start());
		shadowOf(Looper.getMainLooper()).idle(); // the store's billing service connects
		call(binder, 4, d -> d.writeInt(user));
		// Code 39 sets the product ids; code 38 returns them with store prices filled in.
		call(binder, 39, d -> d.writeTypedList(Arrays.asList(new SPurchaseData("coin_100"), new SPurchaseData("coin_500"))));
		List<SPurchaseData> products = call(binder, 38, d -> {}).createTypedArrayList(SPurchaseData.CREATOR);
		assertEquals("coin_500 600.0 JPY", products.get(1).getProduct().toString());
		// Code 40 answers with the currency code and the formatted price for one product.
		assertEquals("[JPY, ¥120]", Arrays.toString(call(binder, 40, d -> d.writeString("coin_100")).createStringArray()));

		// Index 0 is the first product set at code 39, coin_100.
		Parcel reply = call(binder, 42, d -> d.writeInt(0));                             // requestBuyIntentByIndex: buy intent
		// 1 marks a non-null Bundle, which follows in the reply.
		assertEquals(1, reply.readInt());
		Bundle buy = Bundle.CREATOR.createFromParcel(reply);
		// RESPONSE_CODE 0 is the store's OK, and the bundle carries the PendingIntent that would
		// show the purchase screen.
		assertEquals(0, buy.getInt("RESPONSE_CODE"));
		assertNotNull(buy.getParcelable("BUY_INTENT"));
		// With nothing paid, verifyPurchases returns 1 and the coin count stays at the starting
		// 10.
		assertEquals(1, call(binder, 36, d -> {}).readInt());                             // verifyPurchases: nothing paid
		assertEquals(10, StandIns.web.coins(user));

		// Paid in the store (only a test can), the purchase goes to the web API from a binder thread.
		Intent paid = StandIns.billing.markPaid("coin_100", "toreba userID:" + user + ", rm_1");
		// The payload names the user id, so the web API credits that user: coin_100 takes 10 coins
		// to 110.
		submit(binder, paid.getStringExtra("INAPP_PURCHASE_DATA"), paid.getStringExtra("INAPP_DATA_SIGNATURE"));
		assertEquals(110, StandIns.web.coins(user));
		// Once credited, the purchase is consumed, so the store lists no owned in-app items at API
		// version 3.
		assertTrue(StandIns.billing.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
	}

	/** J26: a purchase the store never signed is refused by the web API; no coins. */
	@Test
	public void unsignedPurchaseRefused() throws Exception {
		int user = StandIns.web.addUser("u" + System.nanoTime() + "@b.c", "pw");
		IBinder binder = bind(start());
		shadowOf(Looper.getMainLooper()).idle();
		call(binder, 4, d -> d.writeInt(user));
		// Purchase data in the store's JSON form with a signature the store never made;
		// StandIns.web refuses it and the coins stay at 10.
		submit(binder, "{\"orderId\":\"GPA.made-up\",\"productId\":\"coin_500\",\"purchaseState\":0,\"purchaseToken\":\"made-up\"}",
				"NOT-SIGNED-BY-THE-STORE");
		assertEquals(10, StandIns.web.coins(user));
	}

	/** submitPurchase: the purchase goes to the web API from a binder thread while the main looper runs. */
	private static void submit(IBinder binder, String purchaseData, String signature) throws InterruptedException {
		// The call runs on its own thread; a RemoteException there fails only that thread, so the
		// test judges the outcome by the coin count afterwards.
		Thread client = new Thread(() -> {
			try {
				call(binder, 45, d -> { d.writeString(purchaseData); d.writeString(signature); });
			} catch (RemoteException e) {
				throw new AssertionError(e);
			}
		});
		client.start();
		// Returns only after the call has finished, so the coin check that follows sees its
		// result.
		StandIns.waitFor(() -> !client.isAlive());
	}
}

/*
 * Base screen for a live H.264 camera feed. It creates a TBH264View, sizes it 4:3 for the current
 * orientation, adds it to videoBlock and starts playback. Callers pass connectCamera an address,
 * port, channel base and camera bitmask, then pick a stream with selectChannel or nextChannel. The
 * camera disconnects when the screen is left or destroyed. A connectivity receiver is registered
 * in initialize, unregistered in onDestroyed, and forwards network types to onNetworkTypeChanged.
 */
package com.solnovik.toreba;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;

import com.solnovik.toreba.util.AppConfig;
import com.solnovik.toreba.util.Logger;
import com.solnovik.toreba.widget.h264.TBH264View;

public abstract class TBVideoActivity extends TBActivity {

	private TBH264View videoView = null;
	/**
	 * Offset from connectCamera, added to every stream number that selectChannel sends.
	 */
	private int channelBase = 0;
	/**
	 * Current camera number, counted from 1; it stays 0 until selectChannel runs.
	 */
	private int channel = 0;

	/**
	 * One flag per camera 1 to 4, filled from the connectCamera bitmask. selectChannel indexes it
	 * with channel-1.
	 */
	private final boolean[] enabledVideos = new boolean[4];

	final int modeNormal = 1;
	final int modeOff = 0;

	final int modeAlt = 1;
	final int modeWide = 2;
 	final int modeNone = -1;

	@Override
	void initialize() {

		Logger.logInfo("create");

		registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		videoView = new TBH264View(this);

		// 現在の向きに合わせてビデオのサイズを設定
		resizeVideo(getResources().getConfiguration().orientation);
	}

	@Override
	void bindViews() {

		Logger.logInfo("layout");

		// レイアウトにビデオを指定
		LinearLayout videoBlock = (LinearLayout) findViewById(R.id.videoBlock);
		videoBlock.addView(videoView);

		// 映像表示開始
		videoView.startPlayback();
	}

	@Override
	void onStarted() {

		// 映像表示再開
		videoView.startPlayback();
	}

	@Override
	void onDestroyed() {

		Logger.logInfo("destroy");

		// カメラの切断
		disconnectCamera();

		unregisterReceiver(connectivityReceiver);
	}

	@Override
	void onLeft() {

		Logger.logInfo("background");

		// カメラの切断
		disconnectCamera();
	}

	@Override
	void onLandscape() {

		// レイアウトからビデオを削除
		LinearLayout videoBlock = (LinearLayout) findViewById(R.id.videoBlock);
		// The view is detached before resizing; Android's addView throws if a view still has a
		// parent, so a later addView such as the one in bindViews can succeed.
		videoBlock.removeView(videoView);
		// 横向きのサイズに変更
		resizeVideo(Configuration.ORIENTATION_LANDSCAPE);
	}

	@Override
	void onPortrait() {

		// レイアウトからビデオを削除
		LinearLayout videoBlock = (LinearLayout) findViewById(R.id.videoBlock);
		videoBlock.removeView(videoView);
		// 縦向きのサイズに変更
		resizeVideo(Configuration.ORIENTATION_PORTRAIT);
	}

	/*
	 ************************************
	 *
	 *            イベント
	 *
	 ************************************
	 */

	/**
	 * 画面の向きに合わせてビデオのサイズを4:3で設定する
	 */
	private void resizeVideo(int orientation) {

		// 画面サイズの取得
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		// getRealMetrics includes the system bar areas; API levels below 17 only offer getMetrics.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
		    display.getRealMetrics(metrics);
		} else {
		    display.getMetrics(metrics);
		}
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Landscape sizes from the height, so 1080 high gives 1440x1080. Portrait sizes from
			// the width, so 1080 wide gives 1080x810.
			videoView.setSurfaceSize((int) (height/3f*4f), height);
		} else {
			videoView.setSurfaceSize(width, (int) (width*0.75f));
		}
	}

	/**
	 * カメラに接続する
	 */
	void connectCamera(String inetAddr, int portNo, int channelBase, int videoEnables) {

		Logger.logInfo("connectiveCamera");

		this.channelBase = channelBase;
        // Zero or negative means all four cameras. For example, 5 (0b0101) enables cameras 1 and
        // 3.
        videoEnables = videoEnables > 0? videoEnables: 0b1111;
		for (int i = 0; i < enabledVideos.length; i++) {
			enabledVideos[i] = ((videoEnables >> i)&1) == 1;
			Logger.logDebug("videoEnables[" + i + "] : " + enabledVideos[i]);
		}

		Logger.logDebug("address : " + inetAddr + " port : " + portNo);

		videoView.open(inetAddr, portNo);

	}

	/**
	 * カメラを切断する
	 */
	private void disconnectCamera() {

		Logger.logInfo("disconnectCamera");

		videoView.close();
	}

	/**
	 * チャンネルを切り替える
	 */
	void nextChannel() {

		// Switches between 1 and 2: channel 1 goes to 2, while 0 or 2 goes to 1.
		selectChannel(channel%2+1);
	}

	void selectChannel(int ch) {
		// チャンネル取得
		channel = ch;
		// Values above 4 fall back to 1. A disabled camera is stepped with %2+1, so a disabled 3
		// becomes 2, and the loop stops at the first enabled camera.
		channel = channel>enabledVideos.length?1:channel;
		while (!enabledVideos[channel-1]) {
			channel = channel%2+1;
		}

		// モード取得
		int mode = AppConfig.getInstance().isCameraMode() ? modeOff : modeNormal;
		int videoWidth = mode == modeOff? 640: 400;
		videoView.setWidth(videoWidth);
		videoView.connectChannel(mode*4+channel+channelBase);
	}

	void setPaused(boolean isPaused) {

		// Pausing also hides the view; resuming restarts playback and shows it again.
		if (isPaused) {
			videoView.stopPlayback();
			videoView.setVisibility(View.INVISIBLE);
		} else {
			videoView.startPlayback();
			videoView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Empty in this class, so a call has no effect unless a subclass overrides it.
	 */
	void setMaintenance(boolean maintenance) {

	}

	/**
	 * Empty in this class; the connectivity receiver's calls do nothing unless a subclass
	 * overrides it.
	 */
	void onNetworkTypeChanged(int networkType) {

	}

	/*
	 ************************************
	 *
	 *          ネットワーク変化の通知
	 *
	 ************************************
	 */
	final private BroadcastReceiver connectivityReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo nwInfo = cm.getActiveNetworkInfo();
			// When no network is active, 2 is passed as the type.
			int networkType = nwInfo != null?nwInfo.getType():2;
			onNetworkTypeChanged(networkType);
		}
	};
}

/*
 * Shows a short text notice in its own floating window, built from an inflated layout, instead of
 * through the platform Toast. show creates an instance whose constructor reads the vertical offset
 * and gravity from resources, then display hands the view to a private ToastWindow as nextView and
 * schedules it. ToastWindow posts showRunnable at once to add the view to the WindowManager, and
 * posts hideRunnable after 2000 or 3500 ms to remove it. Every instance owns its own ToastWindow
 * and Handler, so notices shown close together each get a window and are not queued.
 */
package com.solnovik.toreba.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.solnovik.toreba.R;
import com.solnovik.toreba.util.Logger;

/**
 * トースト通知の独自実装
 */
public class CustomToast {

	/**
	 * ウィンドウ表示
	 */
	private static class ToastWindow {

		/** ウィンドウレイアウトパラメーター */
		private final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		/** ウィンドウマネージャ */
		WindowManager windowManager;
		/** 現在表示している View */
		View currentView;
		/** 次に表示する View */
		View nextView;
		/** ハンドラ */
		final Handler handler = new Handler();

		/** 有効な gravity 属性値 */
		int gravity;
		/** 有効なY座標の位置 */
		int yOffset;
		/** 有効なX座標の位置 */
		int xOffset;
		float horizontalMargin;
		float verticalMargin;

		/**
		 * コンストラクタ
		 */
		ToastWindow() {
			layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
			layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
			layoutParams.format = PixelFormat.TRANSLUCENT;
			layoutParams.windowAnimations = android.R.style.Animation_Toast;
			layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
			layoutParams.setTitle("Toast");
			// The window never takes focus or touch input, so taps go to whatever lies underneath,
			// and the screen stays on while it is shown.
			layoutParams.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;

		}

		/**
		 * 表示のスケジュール
		 * @param duration 表示時間
		 */
		void scheduleShow(long duration) {
			// Both runnables run on the Handler of the thread that created the instance; showing
			// is posted first and hiding follows after the delay.
			handler.post(showRunnable);
			// Only LENGTH_LONG picks TIME_LONG; any other value, including the LENGTH_SHORT used
			// by show, gives 2000 ms.
			long delay = (duration == Toast.LENGTH_LONG) ? TIME_LONG : TIME_SHORT;
			handler.postDelayed(hideRunnable, delay);
		}

		/** 表示 */
		final Runnable showRunnable = new Runnable() {
			@Override
			public void run() { addToWindow(); }
		};

		/**
		 * ウィンドウに View を追加する
		 */
		void addToWindow() {

			// 現在の view と表示する view が違う場合は、
			if (currentView != nextView) {
				// 現在のウィンドウを削除して
				removeFromWindow();

				// 次に表示する view を現在の view にする
				currentView = nextView;

				// WindowManager と レイアウトパラメータをセット、追加する
				Context context = currentView.getContext().getApplicationContext();
				// Falls back to the view's own context when no application context is returned.
				if (context == null) {
					context = currentView.getContext();
				}
				windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				// Only updateGravity sets layoutParams.gravity, so below API 17 the gravity read
				// from resources is not applied.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					updateGravity();
				}
				// Fill gravity on an axis gives the window a weight of 1 so it stretches along
				// that axis.
				final int major = layoutParams.gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
				if (major == Gravity.FILL_HORIZONTAL) {
					layoutParams.horizontalWeight = 1.0f;
				}
				final int minor = layoutParams.gravity & Gravity.VERTICAL_GRAVITY_MASK;
				if (minor == Gravity.FILL_VERTICAL) {
					layoutParams.verticalWeight = 1.0f;
				}
				layoutParams.x = xOffset;
				layoutParams.y = yOffset;
				layoutParams.verticalMargin = verticalMargin;
				layoutParams.horizontalMargin = horizontalMargin;
				// A view still attached elsewhere is detached first, because addView rejects a
				// view that is already added.
				if (currentView.getParent() != null) {
					windowManager.removeView(currentView);
				}
				windowManager.addView(currentView, layoutParams);
			}

		}

		/**
		 * gravity を更新
		 */
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
		private void updateGravity() {

			// API Level17以上であれば行う。
			final Configuration config = currentView.getContext().getResources().getConfiguration();
			// Resolves relative START and END gravity to LEFT or RIGHT, so in a right-to-left
			// layout START becomes RIGHT.
			layoutParams.gravity = Gravity.getAbsoluteGravity(gravity, config.getLayoutDirection());

		}

		/** 非表示 */
		final Runnable hideRunnable = new Runnable() {
			@Override
			public void run() {
				// Clearing nextView after removal leaves both views null, so a later showRunnable
				// finds them equal and adds nothing.
				removeFromWindow();
				nextView = null;
			}
		};

		/**
		 * ウィンドウから削除
		 */
		public void removeFromWindow() {

			// currentView is reset only when a view was actually attached and removed.
			if (currentView != null && currentView.getParent() != null) {
				windowManager.removeView(currentView);
				currentView = null;
			}

		}

	}

	/** 時間・短 */
	private final static int TIME_SHORT = 2000;
	/** 時間・長 */
	private final static int TIME_LONG = 3500;
	/** ウィンドウ */
	private final ToastWindow toastWindow = new ToastWindow();
	/** View */
	private View view;
	/** 時間 */
	private int duration;

	/**
	 * トースト表示
	 * @param context コンテキスト
	 * @param text テキスト
	 */
	public static void show(Context context, CharSequence text) {
		// LENGTH_SHORT 固定で作成して表示する
		create(context, text, Toast.LENGTH_SHORT).display();
	}

	/**
	 * View のスケジュール
	 */
	private void display() {
		// A missing view is logged and raised as an unchecked exception before anything is
		// scheduled.
		if (view == null) {
			Logger.logError("view == null");
			throw new RuntimeException("");
		}
		// nextView must be set before scheduling, because showRunnable reads it when it runs.
		toastWindow.nextView = view;
		toastWindow.scheduleShow(duration);
	}

	/**
	 * トーストを作成
	 * @param context コンテキスト
	 * @param text 表示テキスト
	 * @param duration 表示時間
	 * @return CustomToast
	 */
	private static CustomToast create(Context context, CharSequence text, int duration) {

		CustomToast toast = new CustomToast(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent; the text goes into the TextView with the platform message id.
		View v = inflater.inflate(R.layout.transient_notification, null);
		TextView tv = (TextView) v.findViewById(android.R.id.message);
		tv.setText(text);

		toast.view = v;

		toast.duration = duration;

		return toast;
	}

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 */
	private CustomToast(Context context) {
		// 有効座標
		toastWindow.yOffset = context.getResources().getDimensionPixelSize(R.dimen.toast_y_offset);
		// This gravity is resolved against the layout direction later in updateGravity; xOffset is
		// left at 0.
		toastWindow.gravity = context.getResources().getInteger(R.integer.config_toastDefaultGravity);
	}

}

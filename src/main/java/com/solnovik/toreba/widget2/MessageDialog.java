/*
 * Builds three dialogs: a plain message, a message with one orange button that closes the dialog
 * when released inside it, and a full-screen progress view. Only the progress form sets layout, so
 * onStart blinks only that form and onStop shuts its scheduler down. Blinking uses a scheduler
 * that posts a fade-in and fade-out to the main handler.
 */
package com.solnovik.toreba.widget2;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solnovik.toreba.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MessageDialog extends Dialog {
	private TextView messageView;
	//連続アニメーション実現のためのScheduledExecutorと、LayoutViewの宣言
	private ScheduledExecutorService scheduler;
	private RelativeLayout layout;
	/**
	 * Created during construction, so it runs on the constructing thread's Looper. View changes
	 * and animators are posted here instead of running on scheduler threads.
	 */
	private Handler handler = new Handler();

	/**
	 * OKボタン1つのダイアログ
	 * @param context　コンテキスト
	 * @param message　メッセージ
	 */
	public MessageDialog(Context context, String message) {
		super(context , R.style.customDialog);
		// No button gets a listener here; the buttons keep whatever visibility the layout gives
		// them.
		setContentView(R.layout.tb_confirmation_dialog);
		messageView = (TextView) findViewById(R.id.dialog_message);
		messageView.setText(message);

	}
	
	/**
	 * ボタン１つのダイアログ
	 * @param context　コンテキスト
	 * @param message　メッセージ
	 * @param buttonText　ボタンの文字列
	 */
	public MessageDialog(Context context, String message, String buttonText) {
		super(context , R.style.customDialog);
		setContentView(R.layout.tb_confirmation_dialog);
		messageView = (TextView) findViewById(R.id.dialog_message);
		messageView.setText(message);
		
		// Hides the green and red buttons so only the orange one, showing the caller's text, is
		// visible.
		findViewById(R.id.green_button).setVisibility(View.INVISIBLE);
		findViewById(R.id.red_button).setVisibility(View.INVISIBLE);
		Button button = (Button) findViewById(R.id.orange_button);
		
		button.setText(buttonText);
		button.setVisibility(View.VISIBLE);

		button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event){

				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					button.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.button_pressed));
					break;
				case MotionEvent.ACTION_UP:
					button.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.button_release));
					// Dismisses only when the finger lifts within the button. On a 200x80 button,
					// a lift at (210, 40) only plays the release animation.
					if(isInside(v.getWidth(),v.getHeight(),event.getX(),event.getY())){
						MessageDialog.this.dismiss();
					}
					break;
				}
				// Returning false leaves the event to the button's default handling.
				return false;
            }
        });
	}
	
	private boolean isInside(int width , int height , float x , float y){

		if(	x < 0 ||
				y < 0 ||
				x > width ||
				y > height ){
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * 通信中のダイアログ
	 * @param context
	 */
	public MessageDialog(Context context) {
		super(context , R.style.customProgressDialog);
		setContentView(R.layout.tb_progress_dialog);
		// Stretches the window to fill the screen in both directions.
		this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.MATCH_PARENT);
		// Setting layout marks this as the progress form; the other constructors leave it null, so
		// onStart does not blink them.
		layout = (RelativeLayout) findViewById(R.id.dialog_message);
	}

	/** The progress form blinks while it is shown; its scheduler ends when the dialog closes. */
	@Override
	protected void onStart() {
		super.onStart();
		//点滅開始
		if (layout != null) startBlinking();
	}

	@Override
	protected void onStop() {
		// shutdownNow stops further scheduled runs, but a runnable already posted to the handler
		// can still start one more animation.
		if (scheduler != null) scheduler.shutdownNow();
		super.onStop();
	}
	
	/**
	 * 点灯処理
	 */
	private void startBlinking() {
		layout = (RelativeLayout) findViewById(R.id.dialog_message);
		//時間をずらして2つ以上の処理を行うためにexecutorを使う
		//準備が完了次第、タスクを送り手続きを開始する
		scheduler = Executors.newScheduledThreadPool(2);
		scheduler.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				// The scheduler thread only posts; visibility and animation run on the handler's
				// thread.
				handler.post( new Runnable() {
					@Override
					public void run() {
						layout.setVisibility(View.VISIBLE);
						blink();
					}
				});
			}
			/**
			 * 点滅
			 */
			private void blink(){
				//複合アニメーションの実行
				//複数の処理を1つの処理にまとめる。
				List<Animator> animatorList = new ArrayList<Animator>();
				//アニメーション処理２パターン
				//0 から　1 fromを透明として徐々に現れる
				ObjectAnimator animatorAlpha0to1 = ObjectAnimator.ofFloat(layout, "alpha", 0.0f, 1.0f);
				animatorAlpha0to1.setDuration(1200);
				//１から０ fromを現れきった状態として徐々に透明になる
				ObjectAnimator animatorAlpha1to0 = ObjectAnimator.ofFloat(layout, "alpha", 1.0f, 0.0f);
				animatorAlpha1to0.setDuration(1200);
				//複数のアニメーション処理のタスクを登録、以下の順番で実行されるように順番を予め調整
				//自動的に透明にし、消える前に自動的に現れるように
				animatorList.add(animatorAlpha0to1);
				animatorList.add(animatorAlpha1to0);
				//アニメーションセットとして複合処理
				AnimatorSet set = new AnimatorSet();
				// The animations play in order, fade-in then fade-out: 1200 + 1200 = 2400 ms per
				// blink. This equals the 2400 ms fixed delay between runs, so blinks follow back
				// to back.
				set.playSequentially(animatorList);
				set.start();
			}
		},
		//点灯までの時間delay
		0,
		//点灯終了から消灯までのdelay
		2400,
		//単位はms
		TimeUnit.MILLISECONDS);
	}
}

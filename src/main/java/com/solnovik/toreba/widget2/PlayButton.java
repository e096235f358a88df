/*
 * The crane play button. changeState maps a state code to the PlayAction its touches run, the
 * background image for the current orientation, whether the button is enabled, and which sound
 * plays. Touch down and an inside release run the current action's onPress or onRelease in an
 * AsyncTask, keeping service calls off the UI thread. Background changes are posted to a handler
 * and reapply the stored size.
 */
package com.solnovik.toreba.widget2;

import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.animation.AnimationUtils;

import com.solnovik.toreba.R;
import com.solnovik.toreba.TBPlayActivity;
import com.solnovik.toreba.action.EmptyAction;
import com.solnovik.toreba.action.MoveBackAction;
import com.solnovik.toreba.action.MoveRightAction;
import com.solnovik.toreba.action.PlayAction;
import com.solnovik.toreba.action.StartAction;
import com.solnovik.toreba.service.CraneService;
import com.solnovik.toreba.sound.TorebaSoundEffect;
import com.solnovik.toreba.util.Logger;

public class PlayButton extends HandlerButton {

	/**
	 * State codes accepted by changeState; any other value changes nothing and returns -1.
	 */
	final int STATE_CATCHING = 201;
	final int STATE_MOVING = 202;
	final int STATE_OPEN = 203;
	final int STATE_END = 204;
	final int  STATE_INIT_POSITION = 205; 
	final int STATE_START_CATCH = 242;
	final int STATE_AVAILABLE_RIGHT = 253;
	final int STATE_AVAILABLE_BACK = 254;

	private PlayAction action = null;
	private CraneService service = null;
	private TorebaSoundEffect sound = null;

	/**
	 * Size last passed to setSize, reapplied after every background change; 0 until setSize is
	 * called.
	 */
	private int width = 0;
	private int height = 0;
	
	private Context context = null;

	public PlayButton(Context context, Handler handler,CraneService service,TorebaSoundEffect sound) {
		super(context, handler);
		
		this.service = service;
		// This runs before sound is assigned, which works because the init state never touches
		// sound.
		changeState(STATE_INIT_POSITION);
		this.context = context;
		this.sound = sound;
		// Loads the effects before any later state tries to play them.
		this.sound.load(context);
	}

	/* (非 Javadoc)
	 * @see com.solnovik.toreba.widget2.HandlerButton#onPress()
	 */
	@Override
	protected void onPress(){
		((TBPlayActivity)this.context).findViewById(R.id.play_button)
		.startAnimation(AnimationUtils.loadAnimation(context, R.anim.button_pressed));
		Logger.logInfo("push");
		// With no action, touch down still animates and logs but sends nothing.
		if (action == null) {
			return;
		}
		// The action field is read when the background task runs, not when it is created, so a
		// state change in between sends the press to the new action.
		AsyncTask<String, Void, Void> task = new AsyncTask<String, Void, Void>() {
			@Override
			protected Void doInBackground(String... params) {
				PlayButton.this.action.onPress(PlayButton.this.service,PlayButton.this.sound);
				return null;
			}
		};
		task.execute();
	}
	
	/* (非 Javadoc)
	 * @see com.solnovik.toreba.widget2.HandlerButton#onRelease(boolean)
	 */
	@Override
	protected void onRelease(boolean isInside){

		((TBPlayActivity)this.context).findViewById(R.id.play_button)
		.startAnimation(AnimationUtils.loadAnimation(context, R.anim.button_release));

		// A release outside the bounds only animates, so for example StartAction never requests
		// credit.
		if( isInside == false ){
			return;
		}
		Logger.logInfo("release");
		if(action != null){
			AsyncTask<String, Void, Void> task = new AsyncTask<String, Void, Void>(){
					@Override
					protected Void doInBackground(String... params) {
						PlayButton.this.action.onRelease(PlayButton.this.service,PlayButton.this.sound);
						return null;
					}
				};
				task.execute();
		}
	}

	/* (非 Javadoc)
	 * @see com.solnovik.toreba.widget2.HandlerButton#setResourceEnabled(int, boolean)
	 */
	@Override
	void setResourceEnabled(final int id , final boolean enabled){
		Logger.logInfo("setResource");
		
		// Falls back first to View.getHandler(), which is non-null only while the view is attached
		// to a window, then to a new Handler on the calling thread.
		if(getPostHandler() == null){
			Logger.logError("handler error");
			setHandler(getHandler());
			if(getPostHandler() == null){
				setHandler(new Handler());
			}
		}
		getPostHandler().post(new Runnable() {
		    public void run(){
		    	PlayButton.this.setEnabled(true);
		    	PlayButton.this.setBackgroundResource(id);
		    	// Reapplies the stored size after the background swap.
		    	PlayButton.this.setSize(PlayButton.this.width, PlayButton.this.height);
		    	PlayButton.this.setEnabled(enabled);
		    }
		});
	}
	
	/**
	 * Stored so the size survives later background changes.
	 */
	public void setSize(int width,int height){
		this.width = width;
		this.height = height;
        this.setWidth(this.width);
        this.setHeight(this.height);

	}
	
	/**
	 * Synchronized, so concurrent state changes apply one at a time. Returns 1 for
	 * STATE_START_CATCH, 2 for STATE_AVAILABLE_BACK and -1 for every other state.
	 */
	public synchronized int changeState(int newState){
		Logger.logInfo("changeState : "+newState);
		int ret = -1;
		// Only portrait picks the plain images; landscape and undefined orientations use the _land
		// images.
		int orientation = getResources().getConfiguration().orientation;
		boolean isPortrait = false;
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			isPortrait = true;
		}

		switch(newState){
		case STATE_INIT_POSITION:
			Logger.logDebug("state : STATE_INIT_POSITION");
			action = new StartAction();
			setResourceEnabled(isPortrait ? R.drawable.button_pstart : R.drawable.button_pstart_land, true);
			break;
		// Catching, moving, open and end only change sound; the action and image from the previous
		// state stay.
		case STATE_CATCHING:
			Logger.logDebug("state : STATE_CATCHING");
			sound.pauseAll();
			sound.play(TorebaSoundEffect.seList.bar,true);
			break;
		case STATE_START_CATCH:
			Logger.logDebug("state : STATE_START_CATCH_MODE");
			action = new EmptyAction();
			// Shows the start image disabled, and the empty action makes any touch do nothing.
			setResourceEnabled(isPortrait ? R.drawable.button_pstart : R.drawable.button_pstart_land, false);
			ret = 1;
			break;
		case STATE_AVAILABLE_RIGHT:
			Logger.logDebug("state : STATE_AVAILABLE_RIGHT");
			setEnable(true);
			action = new MoveRightAction();
			setResourceEnabled(isPortrait ? R.drawable.button_move_right : R.drawable.button_move_right_land, true);
			break;
		case STATE_AVAILABLE_BACK:
			try{
				// Sleeps 500 ms on the calling thread while holding the lock, so other changeState
				// calls wait too.
				Thread.sleep(500);
			}catch(InterruptedException e){
				e.printStackTrace();
			}
			Logger.logDebug("state : STATE_AVAILABLE_BACK");
			setEnable(true);
			action = new MoveBackAction();
			setResourceEnabled(isPortrait ? R.drawable.button_move_back : R.drawable.button_move_back_land, true);
			ret = 2;
			break;
		case STATE_MOVING:
			Logger.logDebug("state : STATE_MOVING");
			sound.pauseAll();
			sound.play(TorebaSoundEffect.seList.right,true);
			
			break;
		case STATE_OPEN:
			Logger.logDebug("state : STATE_OPEN");
			sound.pauseAll();
			sound.play(TorebaSoundEffect.seList.open,true);
			break;
		case STATE_END:
			Logger.logDebug("state : STATE_END");
			sound.pauseAll();
			break;
		}
		return ret;
	}
	
}

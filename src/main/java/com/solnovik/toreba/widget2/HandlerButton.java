/*
 * A Button that turns raw touches into onPress and onRelease callbacks for subclasses, telling
 * onRelease whether the finger lifted inside the button's bounds. Enabled-state and background
 * changes are posted to a Handler, so they can be requested from any thread. If no handler was
 * given, a new Handler is created on the thread of the first such call.
 */
package com.solnovik.toreba.widget2;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.solnovik.toreba.util.Logger;

public class HandlerButton extends Button{

	private Handler handler = null;

	HandlerButton(Context context,Handler handler){
		super(context);
		this.handler = handler;
		
		setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event){

				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					// performClick on touch down triggers any click listener before the press
					// callback.
					v.performClick();
					HandlerButton.this.onPress();
					break;
				case MotionEvent.ACTION_UP:
                	HandlerButton.this.onRelease(isInside(v.getWidth(),v.getHeight(),event.getX(),event.getY()));
					break;
				}
				// Returning false lets Button's own touch handling still run.
				return false;
            }
        });
		
		
	}
	void setHandler(Handler handler){
		this.handler = handler;
	}
	
	Handler getPostHandler(){
		return this.handler;
	}
	
	void onPress(){
		
	}
	
	void onRelease(boolean isInside){
		
	}
	
	void setResourceEnabled(final int id , final boolean enabled){
		Logger.logInfo("setResource");
		
		if(handler == null){
			Logger.logError("handler error");
			handler = new Handler();
		}
		handler.post(new Runnable() {
		    public void run(){
		    	// The new background is applied while the view is enabled, and the requested state
		    	// is set last.
		    	HandlerButton.this.setEnabled(true);
		    	HandlerButton.this.setBackgroundResource(id);
		    	HandlerButton.this.setEnabled(enabled);
		    }
		});
	}
	
	void setResource(int id){
		// Keeps the enabled state as read on the calling thread at the time of the call.
		setResourceEnabled(id,this.isEnabled());
	}
	

	
	void setEnable(final boolean enabled){
		if(handler == null){
			Logger.logError("handler error");
			handler = new Handler();
		}
		handler.post(new Runnable() {
		    public void run(){
		    	HandlerButton.this.setEnabled(enabled);
		    }
		});
	}
	
	/**
	 * The bounds are inclusive: a lift at x equal to width counts as inside, while x = -1 does
	 * not.
	 */
	protected static boolean isInside(int width , int height , float x , float y){
		if(	x < 0 ||
			y < 0 ||
			x > width ||
			y > height ){
			return false;
		}else{
			return true;
		}
	}
}

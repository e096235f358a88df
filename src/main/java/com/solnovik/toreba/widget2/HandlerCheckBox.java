/*
 * A CheckBox whose clicks are forwarded to onClicked, and whose enabled state and text are changed
 * by posting to a Handler so callers may be on other threads. With no handler, a new Handler is
 * made on the thread of the first such call.
 */
package com.solnovik.toreba.widget2;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;

import com.solnovik.toreba.util.Logger;

public class HandlerCheckBox extends CheckBox{


	private Handler handler = null;

	HandlerCheckBox(Context context, Handler handler){
		super(context);
		this.handler = handler;

		// Subclasses override onClicked to react to clicks.
		setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				HandlerCheckBox.this.onClicked();
			}
		});
	}
	
	public void setHandler(Handler handler){
		this.handler = handler;
	}
	
	void onClicked(){
		
	}
	
	public void setEnable(final boolean enabled){
		if(handler == null){
			Logger.logError("handler error");
			handler = new Handler();
		}
		handler.post(new Runnable() {
		    public void run(){
		    	HandlerCheckBox.this.setEnabled(enabled);
		    }
		});
	}

	public void setTextString(final String text){
		if(handler == null){
			Logger.logError("handler error");
			handler = new Handler();
		}
		handler.post(new Runnable() {
		    public void run(){
		    	// The text is captured at call time and applied when the posted runnable runs.
		    	HandlerCheckBox.this.setText(text);
		    }
		});
	}
}

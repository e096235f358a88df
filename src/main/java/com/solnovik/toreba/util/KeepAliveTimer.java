/*
 * Timer that starts 15 seconds after creation and then, every 15 seconds, calls updateLogin on the
 * given CraneService, plus notifyPlay while AppConfig's playing flag is set. Scheduling happens in
 * the constructor, so creating one starts it and only cancel stops it.
 */
package com.solnovik.toreba.util;

import android.os.RemoteException;

import com.solnovik.toreba.service.CraneService;

import java.util.Timer;
import java.util.TimerTask;

class KeepAliveTimer extends Timer
	{
        private final long period = 1000 * 15;
        private final long delay = 1000 * 15;
        private TimerTask task = null;
        private CraneService service = null;

        public KeepAliveTimer(CraneService loginService){
            super();

            this.service = loginService;
            this.task = new TimerTask(){
                	@Override
                    public void run() 
                	{
                		try
                		{
                			// If updateLogin throws, notifyPlay is skipped for that tick. The
                			// RemoteException is logged and later ticks still run.
                			service.updateLogin();
                     		Logger.logInfo("updateLogin");
                     	
                     		AppConfig data = AppConfig.getInstance();
                     		if (data.playing) 
                     		{
                     			service.notifyPlay();
                     			Logger.logInfo("notifyPlay");
                     		}
                		}
                		catch(RemoteException e)
                		{
                			e.printStackTrace();
                			Logger.logError(e.toString());
                		}
                	}
                 };
            this.schedule(task, delay, period);
	}
}

/*
 * Each broadcast builds a Handler that turns player events into the buffering and stopping flags,
 * then registers it with the EventManager singleton. Headphone-unplug and both Wi-Fi actions stop
 * playback only while it is playing. Every broadcast then reaches the call check: an outgoing call
 * stops playback unless StopFromIncomeCall is set, and any other action, including the headphone
 * and Wi-Fi ones, takes the else branch, which stops playback unconditionally and registers the
 * call listener.
 */
package com.raltavik.MetroShare;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import org.videolan.vlc.EventManager;
import org.videolan.vlc.LibVLC;

/**
 * Stops playback on headphone unplug, Wi-Fi changes and calls. Each broadcast builds a new Handler
 * and adds it to the EventManager instance until its stop is done.
 */
public class MusicIntentReceiver extends BroadcastReceiver{

	
	LibVLC mLibVLC;
	EventManager mEventManager;
	public Handler mHandler;
	
	/**
	 * These flags belong to this receiver instance; only the handler updates them, and
	 * dispatchStop reads them once its stop has finished. They start as stopped.
	 */
	private boolean isBuffering = false;
    private boolean isStopping = false;
    private boolean isStopped = true;
    /**
     * Starts false and is never assigned in this class.
     */
    Boolean StopFromIncomeCall = false;
    
    Context m_ctx;	
	
	@Override
	public void onReceive(Context ctx, Intent intent) {
		m_ctx = ctx;
		try{			
			// Built inside onReceive, so the handler is bound to that thread's looper and its
			// messages are handled there.
			mHandler = new Handler(){
				 @Override
		        public void handleMessage(Message msg) {
		            super.handleMessage(msg);

		        	try{
		            // Only the "event" value is used; "data" is read and then discarded.
		            int event = msg.getData().getInt("event");
		            msg.getData().getInt("data");

		            // player event codes posted by libVLC's EventManager
		            switch (event) {
		                case 259:
		                	isBuffering = true;
		                    break;
		                case 260:
		                	isBuffering = false;
		                	isStopping = false;	
		                	isStopped = false;
		                    break;
		                case 265:
		                	isBuffering = false;
		                    break;
		                case 262:
		                	isStopping = false;	
		                	isBuffering = false;
		                	isStopped = true;
		                    break;
		                // 266 is the only code that triggers a stop; an exception while reading a
		                // message also stops playback.
		                case 266:
		                	dispatchStop();
		                	break;
		                default:
		                	break;
		            }
		        	}catch(Exception e){
		        		e.printStackTrace();
		        		dispatchStop();
		        	}

		        }
		    };
		    // Any failure during setup is caught, which can leave mLibVLC null; the checks below
		    // guard against that.
		    LibVLC.useIOMX(ctx);
		    mEventManager = EventManager.getIntance();
		    // A handler is added on every broadcast and removed only when that broadcast's stop
		    // finishes.
		    mEventManager.addHandler(mHandler);
		    mLibVLC = LibVLC.getInstance();
		    mLibVLC.changeVerbosity(false);
		    }catch(Exception e){
		    	e.printStackTrace();
		    }
				
		if (android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
			if(mLibVLC!=null){				
				if(mLibVLC.isPlaying()){
					Toast.makeText(ctx, "耳機被拔除", Toast.LENGTH_SHORT).show();				
					dispatchStop();
				}					
			}			
		}
		
		intent.getAction().equals(3);
		intent.getAction().equals(-1);
		
		if (android.net.wifi.WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
			if(mLibVLC!=null){				
				if(mLibVLC.isPlaying()){
					Toast.makeText(ctx, "網路連接狀態改變", Toast.LENGTH_SHORT).show();	
					dispatchStop();
				}					
			}			
		}
		
		if (android.net.wifi.WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION.equals(intent.getAction())) {			
			if(mLibVLC!=null){				
				if(mLibVLC.isPlaying()){
					Toast.makeText(ctx, "網路連接狀態改變", Toast.LENGTH_SHORT).show();	
					dispatchStop();
				}					
			}			
		}		
		
		System.out.println("action"+intent.getAction());
		// An outgoing call stops playback; any other action falls to the else branch below.
		if(intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)){    
			if(!StopFromIncomeCall){
				System.out.println("Phone out");
			   m_ctx = ctx;
			   dispatchStop();
		   }
		}else{ 
			System.out.println("Incoming");
			m_ctx = ctx;
			dispatchStop();
			TelephonyManager tm =(TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);       
			// listener is static, so the same object is registered each time.
			tm.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);    		
		}
		
	}    
	 /**
	  * Only logs call state changes and never touches playback. One listener for the process, so
	  * listening again on each broadcast does not add another.
	  */
	 static PhoneStateListener listener=new PhoneStateListener()
	 {
		@Override
		public void onCallStateChanged(int state,String incomingNumber){
		   super.onCallStateChanged(state, incomingNumber);
		   switch(state){
		    case TelephonyManager.CALL_STATE_IDLE:
		             System.out.println("Cut");
		              break;
		    case TelephonyManager.CALL_STATE_OFFHOOK:
		              System.out.println("Accept");
		              break;
		    case TelephonyManager.CALL_STATE_RINGING:
		            System.out.println("Num:"+incomingNumber);
		            break;
		       }      
		}

	 };
	 
	 /**
	  * Calls stop on a background thread. Afterwards, the broadcast's handler is removed, and
	  * isStopping is set only when the flags show neither stopping nor stopped.
	  */
	 private void dispatchStop(){
		 new AsyncTask<Object,Object,Object>(){		
				ProgressDialog pd;		
				// Captured when the task is created, so a later broadcast replacing mHandler does
				// not change which handler this task removes.
				Handler handler = mHandler;
				@Override
				protected Object doInBackground(Object... arg0) {
					if(mLibVLC!=null){
						// stop runs off the main thread; a null player is skipped.
						mLibVLC.stop();	
					}
					return null;
				}	
				
				@Override
				protected void onPostExecute(Object result) {
				  super.onPostExecute(result);
				  mEventManager.removeHandler(handler);
				  if(isStopping||isStopped){
					  cancel(true);
				  }else{
					  isStopping = true;	
				  }					
				}
				
				@Override
				protected void onPreExecute() {
				    super.onPreExecute();					
				}			 
			}.execute(this);
	 }

}

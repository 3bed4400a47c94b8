/*
 * Plays the URL passed as the media_url extra through LibVLC on a SurfaceView, and stops it on
 * request. Play and stop calls run in AsyncTasks behind a progress dialog. Meanwhile libvlc events
 * arrive in mHandler and set isBuffering, isStopping and isStopped, and a play requested during a
 * stop waits in pendingURL until the stopped event. The SurfaceHolder callbacks attach and detach
 * LibVLC's output, and setSurfaceSize resizes the view to fit the video. Tapping the video shows
 * the stop button, which stops playback and finishes the activity.
 */
package com.raltavik.MetroShare;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewSwitcher;

import org.videolan.vlc.EventManager;
import org.videolan.vlc.LibVLC;

public class PlayerActivity extends Activity implements SurfaceHolder.Callback, LibVLC.SurfaceCallback{

    public final static String TAG = "VLC/VideoPlayerActivity";

    private SurfaceView mSurface;
    private SurfaceHolder mSurfaceHolder;
    /**
     * Selects one of the SURFACE_* sizing modes for setSurfaceSize; 0 is SURFACE_BEST_FIT.
     */
    private int mCurrentSize = 0;

	private static final int SURFACE_BEST_FIT = 0;
	private static final int SURFACE_FIT_HORIZONTAL = 1;
	private static final int SURFACE_FIT_VERTICAL = 2;
	private static final int SURFACE_FILL = 3;
	private static final int SURFACE_16_9 = 4;
	private static final int SURFACE_4_3 = 5;
	private static final int SURFACE_ORIGINAL = 6;

    private static final int SURFACE_SIZE = 3;

    private static final int FADE_OUT = 1;
    private static final int SHOW_PROGRESS = 2;
    private static final int OVERLAY_TIMEOUT = 4000;
    private static final int OVERLAY_INFINITE = 3600000;
    private static final int FADE_OUT_INFO = 4;
    private static final int HIDE_NAV=5;

    /**
     * These flags are driven by libvlc events in mHandler and read before play, stop and Back.
     * isStopping means a stop has run but the stopped event has not yet arrived.
     */
    private boolean isBuffering = false;
    private boolean isStopping = false;
    private boolean isStopped = true;
    /**
     * Holds a URL deferred by dispatchPlayURL while a stop is in progress. It is played and
     * cleared when event 262 arrives.
     */
    private String pendingURL = null;
    private float mWidthHeightRatio = 0;

	/**
	 * When true, the activity finishes once dispatchStop's background stop completes.
	 */
	private boolean gonnaQuit = false;
	public Handler mHandler;
	EventManager mEventManager;
	ViewSwitcher detailsSwitcher;
	View btnStop;
    LibVLC mLibVLC;
    String mediaUrl = "";

    @Override
    public void setSurfaceSize(int width, int height) {
        // Fits the video's width x height into the display according to mCurrentSize, and best fit
        // shrinks whichever side would overflow. Example: a 640x480 video on a 1280x720 screen has
        // ratio 1.33, and 1.78 is not below it, so the height stays 720 and the width becomes
        // (int)(720*1.333)=960. SURFACE_FILL and unmatched modes keep the full display size, while
        // SURFACE_ORIGINAL uses the video's own pixel size.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int sw = metrics.widthPixels;
        int sh = metrics.heightPixels;
        double ar;
        // The screen's width/height ratio.
        double screenRatio = (double)metrics.widthPixels / (double)metrics.heightPixels;
        switch (mCurrentSize) {
            case SURFACE_BEST_FIT:
                if (screenRatio < ((double)width / (double)height))
                    sh = (int)(sw / ((double)width / (double)height));
                else
                	sw = (int)(sh * ((double)width / (double)height));
                break;
            case SURFACE_FIT_HORIZONTAL:
            	sh = (int)(sw / ((double)width / (double)height));
                break;
            case SURFACE_FIT_VERTICAL:
            	sw = (int)(sh * ((double)width / (double)height));
                break;
            case SURFACE_16_9:
                ar = 16.0 / 9.0;
                if (screenRatio < ar) 
                	sh = (int)(sw / ar);
            	else
            		sw = (int)(sh * ar);
                break;
            case SURFACE_4_3:
                ar = 4.0 / 3.0;
                if (screenRatio < ar)
                	sh = (int)(sw / ar);
                else
                	sw = (int)(sh * ar);
                break;
            case SURFACE_ORIGINAL:
            	sh = height;
            	sw = width;
                break;
        }
        // Copied into finals for the runnable. View layout changes must happen on the UI thread,
        // whatever thread calls this method.
        final int d_w = sw;
        final int d_h = sh;
    	runOnUiThread(new Runnable() {
    		public void run() {
		        try {
		            // The surface buffer keeps the video's size while the layout params scale the
		            // view to d_w x d_h. mWidthHeightRatio is taken only from the first size
		            // reported.
		            mSurfaceHolder.setFixedSize(width, height);
		            ViewGroup.LayoutParams lp = mSurface.getLayoutParams();
		            lp.width = d_w;
		            lp.height = d_h;
		            mSurface.setLayoutParams(lp);
		            mSurface.invalidate();
		            if (mWidthHeightRatio == 0)
		            	mWidthHeightRatio = (float)width/(float)height;
		        } catch (Exception ex) {
		        	ex.printStackTrace();
		        }
    		}
    	});
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player_video);
        // The launching intent must carry extras with media_url, because getExtras is dereferenced
        // without a check.
        mediaUrl = getIntent().getExtras().getString("media_url");
        
        detailsSwitcher = (ViewSwitcher)findViewById(R.id.switcher);
        detailsSwitcher.setDisplayedChild(0);
        
        btnStop = findViewById(R.id.btnStop);
        btnStop.setVisibility(View.GONE);
        
        View surfaceView = findViewById(R.main.surfaceView);
        // Tapping the video toggles the stop button, which starts hidden.
        surfaceView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (btnStop.isShown()){
					btnStop.setVisibility(View.GONE);
				}else{
					btnStop.setVisibility(View.VISIBLE);
				}
			}
		});
        
        try {
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                	try{
                        Bundle b = msg.getData();
                        int event = b.getInt("event");
                        b.getInt("data");
                        // event codes posted by the libvlc EventManager
                        switch (event) {
                            case 258:
                            	mLibVLC.setVolume(0);
                                break;
                            case 259:
                                isBuffering = true;
                                break;
                            case 260:
                                isBuffering = false;
                                isStopping = false;
                                isStopped = false;
                                break;
                            case 262:
                                isStopping = false;
                                isBuffering = false;
                                isStopped = true;
                                if (pendingURL != null) {
                                    dispatchPlayURL(pendingURL);
                                    pendingURL = null;
                                }
                                break;
                            case 265:
                                isBuffering = false;
                                break;
                            case 274:
                            	detailsSwitcher.showNext();
                            	mLibVLC.setVolume(100);
                                break;
                        }
                	}catch(Exception ex){
                		ex.printStackTrace();
                	}
                }
            };
            LibVLC.useIOMX(this);
            mEventManager = EventManager.getIntance();
            // The handler is registered before any play call so that early events reach it;
            // onDestroy removes it.
            mEventManager.addHandler(mHandler);
        	mLibVLC = LibVLC.getInstance();
            mLibVLC.changeVerbosity(false);
            
            mSurface = (SurfaceView) findViewById(R.main.surfaceView);
            mSurfaceHolder = mSurface.getHolder();
            mSurfaceHolder.setFormat(PixelFormat.RGBX_8888);
            mSurfaceHolder.addCallback(this);
            
            findViewById(R.id.btnStop).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					gonnaQuit = true;
					dispatchStop();
				}
			});
            
            // If the LibVLC instance is already playing when the activity starts, it is stopped
            // and the activity finishes instead of playing mediaUrl.
            if (mLibVLC.isPlaying()){
            	gonnaQuit = true;
            	dispatchStop();
            }else{
				dispatchPlayURL(mediaUrl);
	            // The surface is attached now only if it already exists; otherwise surfaceChanged
	            // attaches it later.
	            if (mSurfaceHolder != null && mSurfaceHolder.getSurface() != null) 
	            	mLibVLC.attachSurface(mSurfaceHolder.getSurface(), PlayerActivity.this, mSurface.getWidth(), mSurface.getHeight());
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }
    
    /**
     * A stream still playing or buffering is stopped first. readMedia runs off the UI thread behind
     * a progress dialog. If a stop is in progress when it returns, the URL goes into pendingURL and
     * is played by the handler once stopping completes.
     */
    private void dispatchPlayURL(final String url) {
    	new AsyncTask<Object, Object, Object>() {
    		ProgressDialog pd;
			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				pd.dismiss();
                if (isStopping) {
                    pendingURL = url;
                    cancel(true);
                }
			}
			@Override
			protected Object doInBackground(Object... params) {
				Log.i(TAG, url);
				mLibVLC.readMedia(url);
				return null;
			}
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pd = ProgressDialog.show(PlayerActivity.this, null, "請稍候", true);
                // Stops the current stream without finishing the activity. dispatchStop is
                // executed inside this onPreExecute, so its background stop is queued before this
                // task's readMedia.
                if (isBuffering || mLibVLC.isPlaying()) {
                	gonnaQuit = false;
                    dispatchStop();
                }
			}
    	}.execute(PlayerActivity.this);
    }
    
    /**
     * LibVLC.stop runs in the background. Then the dialog closes and the activity finishes when
     * gonnaQuit is set; isStopping is raised if the stopped event has not arrived yet.
     */
    private void dispatchStop() {
    	new AsyncTask<Object, Object, Object>() {
    		ProgressDialog pd;
			@Override
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
				// isStopped is set only by event 262 and cleared by event 260. A stop that returns
				// before 262 therefore leaves isStopping true until that event arrives.
				if (!isStopping && !isStopped)
                    isStopping = true;
                pd.dismiss();
                cancel(true);
                if (gonnaQuit) 
                	finish();
			}
			@Override
			protected Object doInBackground(Object... params) {
				mLibVLC.stop();
				return null;
			}
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pd = ProgressDialog.show(PlayerActivity.this, null, "請稍候", true);
			}
    	}.execute(PlayerActivity.this);
    }
	@Override
	public void onBackPressed() {
		// While buffering or playing, Back stops playback and finishes afterwards instead of
		// closing at once.
		if (isBuffering || mLibVLC.isPlaying()){
			gonnaQuit = true;
			dispatchStop();
		}else{
			super.onBackPressed();
		}
	}
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try{
			// Unregistering keeps events from reaching this destroyed activity's handler. The stop
			// here runs synchronously on the UI thread.
			mEventManager.removeHandler(mHandler);
			mLibVLC.stop();
		}catch (Exception ex){
			ex.printStackTrace();
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
        // mLibVLC may be null when onCreate's try block failed early. Each surface change
        // reattaches the output with the new size.
        if (mLibVLC != null) 
        	mLibVLC.attachSurface(holder.getSurface(), PlayerActivity.this, width, height);
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
        // Detaches LibVLC's output before the surface is destroyed.
        if (mLibVLC != null) 
        	mLibVLC.detachSurface();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}

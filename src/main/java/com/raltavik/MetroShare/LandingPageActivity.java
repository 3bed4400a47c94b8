/*
 * Shows a landing screen with five section buttons, plus live, settings and weather entries, and
 * starts push registration, analytics and an ad banner when it is created. Once the window has
 * focus, the buttons fade in and their slide-out animations are built from their on-screen
 * positions. A tap stores the section in mode and slides the other four buttons off.
 * onAnimationEnd then slides the tapped button out last and opens MetroShareActivity for that
 * section. A background task resends the stored login values, refreshes the saved login state and
 * fills the weather label, and handleMessage turns a message type into a broadcast and a
 * status-bar notification.
 */
package com.raltavik.MetroShare;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.comscore.analytics.comScore;
import com.google.analytics.tracking.android.EasyTracker;
import com.lorvera.android.staticclass.LorveraActivityMonitor;
import com.lorvera.android.view.LorveraInAppBanner;

import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * Listens to its own slide-out animations. mode and the trans_* fields are shared by the click
 * handlers, onWindowFocusChanged and onAnimationEnd.
 */
public class LandingPageActivity extends Activity implements Animation.AnimationListener {
        
	/**
	 * The value passed on as the "mode" extra differs from this one: music sends 2, replay 5, life
	 * 3, talent 4 and news 1.
	 */
	int mode = 0; //tapped button: 1: music, 2: replay, 3: life, 4: talent, 5: news
	
	View btn_music, btn_replay, btn_talent, btn_life, btn_news;
	/**
	 * Filled by getLocationOnScreen in onWindowFocusChanged: index 0 is the button's screen x and
	 * index 1 its screen y.
	 */
	int[] btn_music_location = new int[2];
	int[] btn_replay_location = new int[2];
	int[] btn_talent_location = new int[2];
	int[] btn_life_location = new int[2];
	int[] btn_news_location = new int[2];

	/**
	 * These are null until the window first gains focus and are rebuilt on every later focus gain.
	 * onAnimationEnd tells them apart by comparing against these fields.
	 */
	Animation trans_music, trans_replay, trans_talent, trans_life, trans_news;
	
	//to display the temperature
	TextView temperatureIcon;
	/**
	 * Written by GetLoginAsyncTask off the UI thread and read in its onPostExecute. url is
	 * replaced by whatever the weather handler returns.
	 */
	String temperature = "";
	String humidity = "";
	String url = "http://www.radio.example/General/mobile/weathermobile.aspx";

	private LorveraInAppBanner banner;

	/**
	 * Holds four edges that init sets in one call.
	 */
	static class AnimParams {
		int left;
		int top;
		int right;
		int bottom;
		void init(int left, int top, int right, int bottom) {
			this.left = left;
			this.top = top;
			this.right = right;
			this.bottom = bottom;
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.landing_page);		
		Log.i("Sam's", "MetroShare Written By Sam Chan under Examplesoft at 7-Sept-2012");	
		
		// Asks the C2DM service to register this app for push messages. The PendingIntent built
		// from an empty Intent identifies the calling app, and the sender account comes from
		// Constants.
		Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
		registrationIntent.setPackage("com.google.android.gsf");
		//sets the app name in the intent
		registrationIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0));
		registrationIntent.putExtra("sender", Constants.C2DM_EMAIL);
		startService(registrationIntent);
		
		// Starts analytics with the application context and labels this page GreetingPage.
		comScore.setAppContext(this.getApplicationContext());
	 	comScore.setAppName(Constants.COMSCORE_APPNAME);  
	 	comScore.setLabel("page", "GreetingPage");
	 	comScore.start();
	 	
	 	//GoogleAnalytics
	 	EasyTracker.getInstance().setContext(this.getApplicationContext());
	 	EasyTracker.getTracker().setAppName(Constants.COMSCORE_APPNAME);
	 	
	 	//Nielsen
	 	Utils.ac_neilson_code("GreetingPage", this);
		
		btn_music = findViewById(R.id.landing_page_music);
		btn_replay = findViewById(R.id.landing_page_replay);
		btn_talent = findViewById(R.id.landing_page_talent);
		btn_life = findViewById(R.id.landing_page_life);
		btn_news = findViewById(R.id.landing_page_news);

		DisplayMetrics mMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(mMetrics);

		// Banner width is half the screen width in landscape and the full width otherwise, e.g.
		// 800x480 gives 400 and 480x800 gives 480.
		int screenwidth = mMetrics.widthPixels>mMetrics.heightPixels?mMetrics.widthPixels / 2:mMetrics.widthPixels;
		
        LinearLayout ads = (LinearLayout)this.findViewById(R.id.landing_page_ads);
        // The banner reloads itself, with 15000 passed as its interval, and lives inside the ads
        // layout.
        banner = new LorveraInAppBanner(this, new Handler(), screenwidth, Constants.AD_BANNER_CODE, null);
    	banner.setAutoReloadBanner(15000);
    	ads.addView(banner);
    	
    	// A zero-duration fade to alpha 0 with fill-after keeps all five buttons drawn invisible,
    	// while still taking their layout space, until fivestartAnimation fades them in.
    	Animation am_start = new AlphaAnimation(0.0f,0.0f);
		am_start.setDuration(0); 
		am_start.setFillAfter(true);
		
		btn_news.startAnimation(am_start);
		btn_talent.startAnimation(am_start);
		btn_life.startAnimation(am_start);
		btn_replay.startAnimation(am_start);
		btn_music.startAnimation(am_start);
		
		temperatureIcon = (TextView) findViewById(R.id.landing_page_tem);
		View temperatureIcon2 = (View) findViewById(R.id.landing_page_tem_2);
		temperatureIcon2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Always opens a fixed weather address, not the url field.
				Intent intent = new Intent(LandingPageActivity.this, InAppWebView.class);
		    	intent.putExtra("url", "http://www.radio.example/General/mobile/weather/weathermobile.aspx");
		    	LandingPageActivity.this.startActivity(intent);
			}
		});
		
		//opens the main activity on the live slide
		View btn_live = (View) findViewById(R.id.landing_page_live_btn);
        btn_live.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
        		Intent i = new Intent(LandingPageActivity.this, MetroShareActivity.class);
        		i.putExtra("live_slide", true);
                LandingPageActivity.this.startActivity(i);
                // Finishing means Back from MetroShareActivity does not return here, unlike the
                // settings button below, which leaves this screen on the stack.
                LandingPageActivity.this.finish();
            }
        });
        
        View btn_settings = (View) findViewById(R.id.landing_page_set_btn);
        btn_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Intent i = new Intent(LandingPageActivity.this, SettingsPage.class);
            	LandingPageActivity.this.startActivity(i);
            }
        });

		// Each section handler records mode and starts the other four slides at once; the tapped
		// button waits for onAnimationEnd. The handlers rely on the trans_* animations that
		// onWindowFocusChanged builds.
		btn_music.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mode = 1;
				btn_replay.startAnimation(trans_replay);
				btn_life.startAnimation(trans_life);
				btn_talent.startAnimation(trans_talent);
				btn_news.startAnimation(trans_news);
			}
		});
		btn_replay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mode = 2;
				btn_life.startAnimation(trans_life);
				btn_talent.startAnimation(trans_talent);
				btn_news.startAnimation(trans_news);
				btn_music.startAnimation(trans_music);
				
			}
		});
		btn_life.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mode = 3;
				btn_talent.startAnimation(trans_talent);
				btn_news.startAnimation(trans_news);
				btn_music.startAnimation(trans_music);
				btn_replay.startAnimation(trans_replay);
			}
		});
		btn_talent.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mode = 4;
				btn_news.startAnimation(trans_news);
				btn_music.startAnimation(trans_music);
				btn_replay.startAnimation(trans_replay);
				btn_life.startAnimation(trans_life);
			}
		});
		btn_news.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mode = 5;
				btn_music.startAnimation(trans_music);
				btn_replay.startAnimation(trans_replay);
				btn_life.startAnimation(trans_life);
				btn_talent.startAnimation(trans_talent);
			}
		});
		
		// doInBackground ignores its params. The task shows a progress dialog, runs the login and
		// weather requests off the UI thread, then applies the results on the UI thread.
		GetLoginAsyncTask startsession = new GetLoginAsyncTask();
		startsession.execute(new Object[]{null});	
		
	}
	
	//builds the slide-out animations once the buttons have their screen positions
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Runs on every focus gain, e.g. on return from settings, so the fade-in replays and the
		// animations are rebuilt from the current positions.
		if (hasFocus) {			
			fivestartAnimation();
			Display display = getWindowManager().getDefaultDisplay(); 
			int screen_width = display.getWidth();
			int screen_height = display.getHeight();
			btn_music.getLocationOnScreen(btn_music_location);
			btn_replay.getLocationOnScreen(btn_replay_location);
			btn_talent.getLocationOnScreen(btn_talent_location);
			btn_life.getLocationOnScreen(btn_life_location);
			btn_news.getLocationOnScreen(btn_news_location);
			
			// Moves up from 5 px below the start until the button clears the screen top: a button
			// at y 300 and 100 high travels to -400, ending with its top at -100.
			trans_music = new TranslateAnimation(0.0f, 0.0f, 5.0f, -(btn_music_location[1] + btn_music.getHeight()));
		    trans_music.setDuration(500);
			trans_music.setAnimationListener(this);
			
			// Slides right from -5 by screen_width - x + width: with width 480, x 240 and a button
			// width of 200 it moves 440, so its left edge ends at 680, past the right edge.
			trans_replay = new TranslateAnimation(-5.0f, 
					screen_width - btn_replay_location[0] 
							+ btn_replay.getWidth(), 
					0.0f, 0.0f);
			trans_replay.setDuration(500);
			trans_replay.setAnimationListener(this);
			
			// Diagonal to the lower right, combining replay's x offset with talent's y offset.
			trans_life = new TranslateAnimation(-4.0f, screen_width - btn_life_location[0] 
					+ btn_life.getWidth(), -4.0f, 
					screen_height - btn_life_location[1] + btn_life.getHeight());
			trans_life.setDuration(500);
			trans_life.setAnimationListener(this);
			
			// Diagonal to the lower left. The x end of -(x + width) puts the button's right edge
			// at screen x 0.
			trans_talent = new TranslateAnimation(4.0f, -(btn_talent_location[0] + 
					btn_talent.getWidth()),-5.0f, 
					screen_height - btn_talent_location[1] + btn_talent.getHeight());
			trans_talent.setDuration(500);
			trans_talent.setAnimationListener(this);
			
			// Slides left off screen by the same x offset as talent.
			trans_news = new TranslateAnimation(5.0f, -(btn_news_location[0] + 
					btn_news.getWidth()),0.0f, 0.0f);
			trans_news.setDuration(500);
			trans_news.setAnimationListener(this);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with activityOnStopped in onStop. On every resume the monitor receives both popup
		// codes from Constants.
		LorveraActivityMonitor.getInstance(this).activityOnResumed(this,Constants.POPUP_CODE,Constants.POPUP_X2_CODE);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		LorveraActivityMonitor.getInstance(this).activityOnStopped(this);
	}
	
	private class GetLoginAsyncTask extends AsyncTask<Object, Object, Object> {
		
		/**
		 * pd is created in onPreExecute and dismissed in onPostExecute. status stays null when no
		 * login is tried or when the request throws before returning.
		 */
		ProgressDialog pd;
		String status = null;
		String error_code;

		@Override
		protected Object doInBackground(Object... values) {
			
			SharedPreferences share = getSharedPreferences("MetroShare", MODE_PRIVATE);
			// Login only runs when a value is stored under this key. Otherwise status stays null
			// and onPostExecute leaves the stored login data alone.
			if(share.getString("bqhsnir", "").length()!=0){
			
				GetLoginXMLHandler loginsession = new GetLoginXMLHandler();
				try {
					RC4_Transformer_Self self_trans = new RC4_Transformer_Self();
					// The value under the second key is decoded with RC4_Transformer_Self,
					// re-encoded with RC4_Transformer and sent along with the first key's value.
					String encry_passwd = RC4_Transformer.contentEncrypt(self_trans.contentDecrypt(share.getString("jphumrsqf", "")));
					loginsession.GetLoginXMLGetHandler(share.getString("bqhsnir", ""), encry_passwd);
					status = loginsession.getStatus();
					error_code = loginsession.getError();
					days_997 = loginsession.getDays997();
					days_104 = loginsession.getDays104();
					days_1044= loginsession.getDays1044();					
				} catch (UnsupportedEncodingException e) {
					// Failures are only printed, and the day fields then keep their empty
					// defaults.
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				} 	
			}

			// The weather fetch runs whether or not login ran. On an encoding failure,
			// temperature, humidity and url keep their earlier values.
			GetWeatherXMLHandler weatherupdate = new GetWeatherXMLHandler();
			try {
				weatherupdate.GetWeatherXMLGetHandler();
				temperature = weatherupdate.getTemperature();
				humidity = weatherupdate.getHumidity();
				url = weatherupdate.getUrl();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			return null;
			
		}
		
		/**
		 * Declared after doInBackground but set when the task is constructed, so they are empty
		 * strings if login never ran.
		 */
		String days_997 = "";
		String days_104 = "";
		String days_1044 = "";
		
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// Dismissed first, whatever the outcome.
			pd.dismiss();
			
			// There are three outcomes. null keeps the stored data. Any status other than SUCCESS
			// clears all five stored values. SUCCESS writes back the two stored values with the
			// three day counts just returned.
			if (status!=null && !status.equals("SUCCESS")) {
				Utils.writeLoginData(LandingPageActivity.this,"", "", "","","");
			} else if (status != null) {
				SharedPreferences share = getSharedPreferences("MetroShare", MODE_PRIVATE);
				Utils.writeLoginData(LandingPageActivity.this,share.getString("bqhsnir", ""), share.getString("jphumrsqf", ""), days_997, days_104, days_1044);
			}
			
			// Builds the label text, e.g. temperature 28 and humidity 80% give "28", a newline,
			// then "80%". A null temperature leaves a newline followed by the humidity.
			String tempIconStr;
			if (temperature == null) {
				tempIconStr = "";
			} else {
				tempIconStr = temperature;
			}
			if(humidity != null){
				tempIconStr = tempIconStr + '\n' + humidity;
			}
			temperatureIcon.setText(tempIconStr);
			
		}

		@Override
		protected void onPreExecute() {			
			super.onPreExecute();
			pd = ProgressDialog.show(LandingPageActivity.this, null, "請稍候", true);
			
		}
	}
	
	//fades the five buttons in one after another
	public void fivestartAnimation(){
			// Makes every button visible again, including any that onAnimationEnd set to GONE,
			// then hides them with a zero-length fade before the real fades.
			btn_music.setVisibility(View.VISIBLE);
			btn_replay.setVisibility(View.VISIBLE);
			btn_life.setVisibility(View.VISIBLE);
			btn_talent.setVisibility(View.VISIBLE);
			btn_news.setVisibility(View.VISIBLE);
			
			//no display
			Animation am_start = new AlphaAnimation(0.0f,0.0f);
			am_start.setDuration(0); 
			am_start.setFillAfter(true);
			
			btn_news.startAnimation(am_start);
			btn_talent.startAnimation(am_start);
			btn_life.startAnimation(am_start);
			btn_replay.startAnimation(am_start);
			btn_music.startAnimation(am_start);
			
			// All five fades start together. Durations 400 ms apart, from 400 for music to 2000
			// for news, make music reach full opacity first and news last.
			Animation am1 = new AlphaAnimation(0.0f, 1.0f);
			Animation am2 = new AlphaAnimation(0.0f, 1.0f);
			Animation am3 = new AlphaAnimation(0.0f, 1.0f);
			Animation am4 = new AlphaAnimation(0.0f, 1.0f);
			Animation am5 = new AlphaAnimation(0.0f, 1.0f);
            
			am1.setFillAfter(true);
			am1.setDuration(2000);
			am2.setFillAfter(true);
			am2.setDuration(1600);
			am3.setFillAfter(true);
			am3.setDuration(1200);
			am4.setFillAfter(true);
			am4.setDuration(800);
			am5.setFillAfter(true);
			am5.setDuration(400);
			
			btn_news.startAnimation(am1);
			btn_talent.startAnimation(am2);
			btn_life.startAnimation(am3);
			btn_replay.startAnimation(am4);
			btn_music.startAnimation(am5);
			
	}

	/**
	 * Each ending hides its own button. When the tapped button's slide ends, its section opens;
	 * when the slide chained just before it ends, the tapped button's slide starts. For mode 1:
	 * news ends and starts music, then music ends and opens mode 2.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		if (animation.equals(trans_music)){
			btn_music.setVisibility(View.GONE);
			if(mode == 1){
	        	Intent i = new Intent(this, MetroShareActivity.class);
	            i.putExtra("mode", 2);
	            // comScoreStart is set on every section launch from this screen, and finish
	            // removes this screen from the stack.
	            i.putExtra("comScoreStart", true);
	            startActivity(i);
	            finish();
	        } else if (mode == 2) {
	        	// Replay's own slide waits for music's slide, one of the four started by the
	        	// replay handler, to finish.
	        	btn_replay.startAnimation(trans_replay);
	        }
		}
		
		else if (animation.equals(trans_replay)){
			btn_replay.setVisibility(View.GONE);
			if(mode == 2){
	        	Intent i = new Intent(this, MetroShareActivity.class);
	            i.putExtra("mode", 5);
	            i.putExtra("comScoreStart", true);
	            startActivity(i);
	            finish();
	        } else if (mode == 3) {
	        	btn_life.startAnimation(trans_life);
	        }
		}

		else if (animation.equals(trans_life)){
			btn_life.setVisibility(View.GONE);
			if(mode == 3){
	        	Intent i = new Intent(this, MetroShareActivity.class);
	            i.putExtra("mode", 3);
	            i.putExtra("comScoreStart", true);
	            startActivity(i);
	            finish();
	        } else if (mode == 4) {
	        	btn_talent.startAnimation(trans_talent);
	        }
		}
		
		else if (animation.equals(trans_talent)){
			btn_talent.setVisibility(View.GONE);
			if(mode == 4){
	        	Intent i = new Intent(this, MetroShareActivity.class);
	            i.putExtra("mode", 4);
	            i.putExtra("comScoreStart", true);
	            startActivity(i);
	            finish();
	        } else if (mode == 5) {
	        	btn_news.startAnimation(trans_news);
	        } 
		}
		
		else if (animation.equals(trans_news)){
			btn_news.setVisibility(View.GONE);
			if(mode == 5){
	        	Intent i = new Intent(this, MetroShareActivity.class);
	            i.putExtra("mode", 1);
	            i.putExtra("comScoreStart", true);
	            startActivity(i);
	            finish();
	        } else if (mode == 1) {
	        	btn_music.startAnimation(trans_music);
	        }
		}
}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
	@Override
	public void onAnimationStart(Animation animation) {
	}
		//push message
		private void handleMessage() {
			// alert and type are fixed here. type picks the section, and the same text serves as
			// ticker, body and broadcast msg.
			String alert = "試野";
			String type = "NEWS";
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		    int icon = R.drawable.appicon_leftmusic;        // icon from resources
		    CharSequence tickerText = alert;              // ticker-text
		    long when = System.currentTimeMillis();         // notification time
		    CharSequence contentTitle = "示範電台";  // message title
		    CharSequence contentText = alert;      // message text

		    // initializes the Notification, using the configurations above
		    Notification notification = new Notification(icon, tickerText, when);
		    
		    Intent commIntent = new Intent();
		    
			// Looks for MetroShareActivity first as the base activity of any running task, then as
			// a top activity. getRunningTasks returns at most 999 tasks.
			ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(999);
			boolean activity_exist = false;
			for (ActivityManager.RunningTaskInfo tmpTask:taskInfo){
				Log.i("Activities : ", tmpTask.baseActivity.getClassName());
				if(tmpTask.baseActivity.getClassName().equals("com.raltavik.MetroShare.MetroShareActivity"))
					activity_exist = true;

			}
			if(!activity_exist)
				for (ActivityManager.RunningTaskInfo tmpTask:taskInfo){
					Log.i("Activities : ", tmpTask.topActivity.getClassName());
					if(tmpTask.topActivity.getClassName().equals("com.raltavik.MetroShare.MetroShareActivity"))
						activity_exist = true;
				}

			// The broadcast is only sent when that screen is running. The mapping is NEWS 1, MUSIC
			// 2, SHARE 3, TALENT 4, ARCHIVE 5, and LIVE 6 with live_slide; any other type sends no
			// mode.
			if(activity_exist){	
				commIntent.setAction(Constants.PUSH_BROADCAST_NAME);
				if(type.equals("NEWS"))
					commIntent.putExtra("mode", 1);
				if(type.equals("SHARE"))
					commIntent.putExtra("mode", 3);
				if(type.equals("TALENT"))
					commIntent.putExtra("mode", 4);			
				if(type.equals("MUSIC"))
					commIntent.putExtra("mode", 2);	
				if(type.equals("ARCHIVE"))
					commIntent.putExtra("mode", 5);	
				if(type.equals("LIVE")){ 
					commIntent.putExtra("mode", 6);
					commIntent.putExtra("live_slide", true);
				}
				commIntent.putExtra("msg", contentText);		
				commIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);		
				sendBroadcast(commIntent);}

		    // The tap intent is always built. BROWSER replaces it with a view intent on the url
		    // field, and LIVE sets only live_slide, with no mode.
		    Intent notificationIntent = new Intent(this, MetroShareActivity.class);
		    
		    if(type.equals("BROWSER")){
		    	notificationIntent = new Intent(Intent.ACTION_VIEW);//launch browser
				notificationIntent.setData(Uri.parse(url));
		    }
		    
		    if(type.equals("NEWS"))
				notificationIntent.putExtra("mode", 1);
			if(type.equals("SHARE"))
				notificationIntent.putExtra("mode", 3);
			if(type.equals("TALENT"))
				notificationIntent.putExtra("mode", 4);			
			if(type.equals("MUSIC"))
				notificationIntent.putExtra("mode", 2);	
			if(type.equals("ARCHIVE"))
				notificationIntent.putExtra("mode", 5);	
			if(type.equals("LIVE")) 
				notificationIntent.putExtra("live_slide", true);			

			// CLEAR_TOP with SINGLE_TOP reuses a MetroShareActivity already on the stack instead
			// of stacking a new one.
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
			notificationIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			notificationIntent.addFlags(Intent.FLAG_EXCLUDE_STOPPED_PACKAGES);
			
			notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			notificationIntent.addCategory(Intent.ACTION_MAIN);		
			// FLAG_CANCEL_CURRENT with request code 0 cancels any earlier pending intent, so the
			// new extras are the ones delivered.
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

		    notification.setLatestEventInfo(this, contentTitle, contentText, contentIntent);

		    // The fixed id makes each new notification replace the previous one instead of adding
		    // another.
		    mNotificationManager.notify(R.string.notification_text, notification);
		    
		}
		
}

/*
 * Settings screen that shows the member login state, Facebook and Twitter login toggles, the app
 * version and buttons that open web pages in InAppWebView. onCreate inflates the layout, paints
 * each bar and button with Utils.NewGradient and wires the click handlers. onResume reads the
 * stored member name from the "MetroShare" preferences and asks FacebookController and
 * TwitterController for their login state, then sets each button's caption and color. Every login
 * and logout handler ends by running onResume again, and the member button's handler reads its own
 * caption to choose between login and logout.
 */
package com.raltavik.MetroShare;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import twitter4j.auth.AccessToken;

/**
 * The fields hold the views that onResume restyles after each login change; member_login_btn_txt
 * is the same view as member_login_btn, cast to TextView.
 */
public class SettingsPage extends Activity {
	TextView userName;
	View mainView;
	View member_login_btn,twitter_login_btn, fb_login_btn,weibo_login_btn;
	/**
	 * Assigned only in onResume, which the activity lifecycle runs after onCreate and before any
	 * click, so the member button handler can read it without a null check.
	 */
	TextView member_login_btn_txt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = LayoutInflater.from(this);
		mainView = inflater.inflate(R.layout.settings, null);
		
		mainView.setBackgroundDrawable(Utils.NewGradient(
				Constants.tabbar_content_bg_start_color, Constants.tabbar_content_bg_end_color, 
				16775659, 0));
		
		setContentView(mainView);

		View member_reg_btn		= this.findViewById(R.id.member_reg);
		member_reg_btn.setBackgroundDrawable(Utils.NewGradient(
				Constants.settings_titlebar_start_color,Constants.settings_titlebar_end_color,
				Constants.title_bar_stroke_color_code, Constants.title_bar_gradient_corners));
		
		member_reg_btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// InAppWebView receives the page address under the "url" extra key; the about and
				// terms buttons below use the same key.
				Intent viewIntent = new Intent(SettingsPage.this, InAppWebView.class);
				viewIntent.putExtra("url","https://member.radio-portal.example/mobileRegistration.aspx");
		    	startActivity(viewIntent);
			};
		});
		
		// The four login bars and the version bar all get a white fill with a grey stroke, while
		// headers and buttons use the Constants colors.
		View member_bar = this.findViewById(R.id.member_login_bar);
		member_bar.setBackgroundDrawable(Utils.NewGradient(
				Color.WHITE,Color.WHITE,0xFFB0B0B0, 0));
		
		View fb_bar = this.findViewById(R.id.facebook_login_bar);
		fb_bar.setBackgroundDrawable(Utils.NewGradient(
				Color.WHITE,Color.WHITE,0xFFB0B0B0, 0));
		
		View twitter_bar = this.findViewById(R.id.twitter_login_bar);
		twitter_bar.setBackgroundDrawable(Utils.NewGradient(
				Color.WHITE,Color.WHITE,0xFFB0B0B0, 0));
		
		View weibo_bar = this.findViewById(R.id.weibo_login_bar);
		weibo_bar.setBackgroundDrawable(Utils.NewGradient(
				Color.WHITE,Color.WHITE,0xFFB0B0B0, 0));
		
		View memberLoginHeader = this.findViewById(R.id.member_login);
		memberLoginHeader.setBackgroundDrawable(Utils.NewGradient(
				Constants.settings_titlebar_start_color, Constants.settings_titlebar_end_color, 
				Constants.title_bar_stroke_color_code, Constants.title_bar_gradient_corners));
		
		View socialLoginHeader = this.findViewById(R.id.social_login);
		socialLoginHeader.setBackgroundDrawable(Utils.NewGradient(
				Constants.settings_titlebar_start_color, Constants.settings_titlebar_end_color, 
				Constants.title_bar_stroke_color_code, Constants.title_bar_gradient_corners));
		
		View ver_bar = this.findViewById(R.id.app_version_bar);
		ver_bar.setBackgroundDrawable(Utils.NewGradient(
				Color.WHITE,Color.WHITE,0xFFB0B0B0, 0));
		
		TextView app_vercode = (TextView)this.findViewById(R.id.app_version_code);
		// Starts empty so that if the package lookup fails the label still shows, just with
		// nothing after the prefix.
		String versionName = "";
		try {
			PackageInfo pinfo;
			pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		app_vercode.setText("版本﹕ "+versionName);
		
		this.userName = (TextView)this.findViewById(R.id.member_username);
		this.member_login_btn = this.findViewById(R.id.member_login_btn);
		member_login_btn.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// the button caption tells whether a member is currently logged in
				if(member_login_btn_txt.getText().toString().equals("  登出  ")){
					// Logout writes five empty values through Utils.writeLoginData, then reruns
					// onResume so the caption and color are rebuilt from the stored preferences
					// rather than set here.
					Utils.writeLoginData(SettingsPage.this, "", "", "", "", "");
					onResume();
				}
				else{
					// Login itself happens in LoginPageActivity; when the user comes back to this
					// screen the normal onResume refreshes the caption.
					Intent i = new Intent(SettingsPage.this,LoginPageActivity.class);
					startActivity(i);
				}
			}
		});
		
		this.fb_login_btn  = this.findViewById(R.id.facebook_login_btn);
		// The social buttons start with the logout color; onResume replaces it with the
		// state-specific color before the screen is shown.
		fb_login_btn.setBackgroundDrawable(Utils.NewGradient(
				Constants.settings_btn_logout_color, Constants.settings_btn_logout_color, 
				Constants.title_bar_stroke_color_code, Constants.title_bar_gradient_corners));
		fb_login_btn.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// Logout runs on a background thread behind a modal progress dialog: onPreExecute
				// shows it on the UI thread, doInBackground calls FacebookController.logout, and
				// onPostExecute dismisses it and refreshes the buttons.
				if (FacebookController.isLoggedIn(SettingsPage.this)) {
					new AsyncTask<Object, Object, Object>() {
						// Created in onPreExecute, which runs before doInBackground, so it is
						// non-null by the time onPostExecute dismisses it.
						ProgressDialog pd;
						@Override
						protected Object doInBackground(Object... arg0) {
							FacebookController.logout(SettingsPage.this);
							return null;
						}

						@Override
						protected void onPostExecute(Object result) {
							super.onPostExecute(result);
							pd.dismiss();
							SettingsPage.this.onResume();
						}

						@Override
						protected void onPreExecute() {
							super.onPreExecute();
							pd = ProgressDialog.show(SettingsPage.this, null, "請稍候",
									true);
						}
					}.execute(new Object[]{null});
				} else {
					// Every outcome of the login dialog, including errors and cancel, reruns
					// onResume so the button shows whatever state the controller reports
					// afterwards.
					FacebookController.login(SettingsPage.this,
							new Facebook.DialogListener() {
								@Override
								public void onComplete(Bundle values) {
									SettingsPage.this.onResume();

								}
								@Override
								public void onFacebookError(FacebookError e) {
									SettingsPage.this.onResume();

								}
								@Override
								public void onError(DialogError e) {
									SettingsPage.this.onResume();

								}
								@Override
								public void onCancel() {
									SettingsPage.this.onResume();

								}
							});
				}
			};
		});
		
		this.twitter_login_btn  = this.findViewById(R.id.twitter_login_btn);
		twitter_login_btn.setBackgroundDrawable(Utils.NewGradient(
				Constants.settings_btn_logout_color, Constants.settings_btn_logout_color, 
				Constants.title_bar_stroke_color_code, Constants.title_bar_gradient_corners));
		twitter_login_btn.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// Same background logout flow as the Facebook button, with TwitterController in
				// place of FacebookController.
				if (TwitterController.isLoggedIn(SettingsPage.this)) {
					new AsyncTask<Object, Object, Object>() {
						ProgressDialog pd;
						@Override
						protected Object doInBackground(Object... arg0) {
							TwitterController.logout(SettingsPage.this);
							return null;
						}

						@Override
						protected void onPostExecute(Object result) {
							super.onPostExecute(result);
							pd.dismiss();
							SettingsPage.this.onResume();
						}
						
						@Override
						protected void onPreExecute() {
							super.onPreExecute();
							pd = ProgressDialog.show(SettingsPage.this, null, "請稍候",
									true);
						}
					}.execute(new Object[]{null});
				} else {
					// Both callbacks, failed and logged in, just refresh the buttons; the access
					// token is not used here.
					TwitterController.login(SettingsPage.this,
							new TwitterController.LoginCallback() {
								@Override
								public void loginFailed() {
									SettingsPage.this.onResume();
								}
									
								
								@Override
								public void loggedIn(AccessToken accessToken) {
									SettingsPage.this.onResume();
								}
							});
				}
			};
		});
		
		this.weibo_login_btn  = this.findViewById(R.id.weibo_login_btn);
		weibo_login_btn.setBackgroundDrawable(Utils.NewGradient(
				Constants.settings_btn_logout_color, Constants.settings_btn_logout_color, 
				Constants.title_bar_stroke_color_code, Constants.title_bar_gradient_corners));
		weibo_login_btn.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
			};
		});
		
		
		View back_btn = this.findViewById(R.id.settings_back);
		back_btn.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// Goes through the normal back handling, the same as the system back key.
				onBackPressed();
			};
		});
		
		View about_btn = this.findViewById(R.id.settings_aboutus);
		about_btn.setBackgroundDrawable(Utils.NewGradient(
				Constants.settings_titlebar_start_color,Constants.settings_titlebar_end_color,
				Constants.title_bar_stroke_color_code, Constants.title_bar_gradient_corners));
		
		about_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Utils.ac_neilson_code is called with a page label before the page opens; the
				// terms button passes "Disclaimer" the same way.
				Utils.ac_neilson_code("AboutUs",SettingsPage.this);
				Intent i = new Intent(SettingsPage.this, InAppWebView.class);
				i.putExtra("url", "http://www.radio-portal.example/General/mobile/about_us.html");
				startActivity(i);
			}
		});
		
		View tc_btn = this.findViewById(R.id.settings_tc);
		tc_btn.setBackgroundDrawable(Utils.NewGradient(
				Constants.settings_titlebar_start_color,Constants.settings_titlebar_end_color,
				Constants.title_bar_stroke_color_code, Constants.title_bar_gradient_corners));
		
		tc_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.ac_neilson_code("Disclaimer",SettingsPage.this);
				Intent i = new Intent(SettingsPage.this, InAppWebView.class);
				i.putExtra("url", "http://www.radio-portal.example/General/mobile/tnc.html");
				startActivity(i);
			}
		});
				
	}
	/**
	 * Runs on every return to the screen and is also called directly by the login handlers; it
	 * restyles the member, Facebook and Twitter buttons from stored state.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		SharedPreferences share = getSharedPreferences("MetroShare", MODE_PRIVATE);
	
		// The click handler compares this caption against the logout text, so the captions set
		// below must match that string exactly, padding spaces included.
		this.member_login_btn_txt = (TextView)this.member_login_btn;
		// An empty or absent "bqhsnir" value counts as logged out; any non-empty value is shown as
		// the user name.
		if(share.getString("bqhsnir", "").length()==0){
			member_login_btn_txt.setText("  登入  ");
			member_login_btn.setBackgroundDrawable(Utils.NewGradient(
					Constants.settings_btn_login_color,Constants.settings_btn_login_color,
					Constants.title_bar_stroke_color_code, Constants.title_bar_gradient_corners));
			
			
			this.userName.setText("未登入");
		}else{
			member_login_btn_txt.setText("  登出  ");
			member_login_btn.setBackgroundDrawable(Utils.NewGradient(
					Constants.settings_btn_logout_color,Constants.settings_btn_logout_color,
					Constants.title_bar_stroke_color_code, Constants.title_bar_gradient_corners));
			
			this.userName.setText(share.getString("bqhsnir", ""));
		}
		
		
		// These buttons use the same padded captions as the member button, but their handlers ask
		// the controllers for state instead of reading the caption.
		if (FacebookController.isLoggedIn(this)) {
			((TextView) fb_login_btn).setText("  登出  ");
			fb_login_btn.setBackgroundDrawable(Utils.NewGradient(
					Constants.settings_btn_logout_color,Constants.settings_btn_logout_color,
					Constants.title_bar_stroke_color_code, Constants.title_bar_gradient_corners));
		} else {
			((TextView) fb_login_btn).setText("  登入  ");
			fb_login_btn.setBackgroundDrawable(Utils.NewGradient(
					Constants.settings_btn_login_color,Constants.settings_btn_login_color,
					Constants.title_bar_stroke_color_code, Constants.title_bar_gradient_corners));
		}
		
		
		if (TwitterController.isLoggedIn(this)) {
			((TextView) twitter_login_btn).setText("  登出  ");
			twitter_login_btn.setBackgroundDrawable(Utils.NewGradient(
					Constants.settings_btn_logout_color,Constants.settings_btn_logout_color,
					Constants.title_bar_stroke_color_code, Constants.title_bar_gradient_corners));
		} else {
			((TextView) twitter_login_btn).setText("  登入  ");
			twitter_login_btn.setBackgroundDrawable(Utils.NewGradient(
					Constants.settings_btn_login_color,Constants.settings_btn_login_color,
					Constants.title_bar_stroke_color_code, Constants.title_bar_gradient_corners));
		}
	}
}

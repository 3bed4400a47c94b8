/*
 * Runs the member login screen. The user enters a name and password, and the login button starts
 * GetLoginAsyncTask, which sends them through GetLoginXMLHandler off the main thread. The
 * background task writes the activity fields status, error_code, survey_status and survey_link,
 * and onPostExecute reads them back on the main thread. On success with a pending survey, the
 * survey page opens; otherwise the credentials are stored with Utils.writeLoginData and the
 * activity finishes with RESULT_OK. A registration button opens an in-app web page.
 */
package com.raltavik.MetroShare;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;

public class LoginPageActivity extends Activity {
	
	String t_username;
	String t_password;
	
	View mainView;
	
	
	EditText username_txt;
	EditText password_txt;
	View login_btn;
	
	String status;
	String error_code;
	String survey_status;
	String survey_link;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		
		// Inflated with a null parent so mainView can receive its gradient background before it
		// becomes the content view.
		mainView =  LayoutInflater.from(LoginPageActivity.this).inflate(R.layout.loginpage, null);
		
		mainView.setBackgroundDrawable(Utils.NewGradient(Constants.tabbar_content_bg_start_color,
				Constants.tabbar_content_bg_end_color,16775659,
				0.0F));
		
		setContentView(mainView);
		
		View memberLoginHeader = findViewById(R.id.member_login);
		memberLoginHeader.setBackgroundDrawable(Utils.NewGradient(Constants.settings_titlebar_start_color,
				Constants.settings_titlebar_end_color,Constants.title_bar_stroke_color_code,
				Constants.title_bar_gradient_corners));
		
		View member_bar = findViewById(R.id.member_login_bar);
		member_bar.setBackgroundDrawable(Utils.NewGradient(Color.WHITE,Color.WHITE,0xFFB0B0B0,0f));
		
		username_txt = (EditText) mainView.findViewById(R.id.member_username_txtBox);
		password_txt = (EditText) mainView.findViewById(R.id.member_password_txtBox);

		login_btn = (View) mainView.findViewById(R.id.login_btn);		
        //setup login button
        login_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Cleared before each attempt, so a request that fails early cannot pick up an
				// earlier attempt's SUCCESS or error code.
				status = "";
				error_code = "";
				// The text is read here on the main thread; the task later uses these fields and
				// never touches the EditTexts.
				t_username = username_txt.getEditableText().toString();
				t_password = password_txt.getEditableText().toString();
    			
    			GetLoginAsyncTask loginsession = new GetLoginAsyncTask();
    			loginsession.execute(new Object[]{null});    			
	
			}
		});
        
        View back_btn = (View) mainView.findViewById(R.id.settings_back);        	
    	back_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				onBackPressed();
				
			}
		});
    	
    	View reg_btn = (View) mainView.findViewById(R.id.reg_btn);        	
    	reg_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
		    	Intent viewIntent = new  Intent (LoginPageActivity.this, InAppWebView.class);
		    	viewIntent.putExtra("url", "https://member.broadcaster.example/mobileRegistration.aspx");
		    	    			
				startActivity(viewIntent);
	
			}
		});
        
        
	}
	
	private class GetLoginAsyncTask extends AsyncTask<Object, Object, Object>{
	    		
		ProgressDialog pd;
		/**
		 * The archive day counts stay empty strings if the request throws before they are read
		 * back.
		 */
		String days_997 = "";
		String days_104 = "";
		String days_1044 = "";
		
		@Override
		protected Object doInBackground(Object... arg0) {
			
			GetLoginXMLHandler loginsession = new GetLoginXMLHandler();
			String encry_passwd;
			
			// Every exception is caught and printed. A failure before status is read leaves it as
			// "", so onPostExecute takes the failure branch, and with error_code also "" it shows
			// the generic failure toast.
			try {
				
				// The password sent to the server goes through RC4_Transformer, while the copy
				// stored locally on success goes through RC4_Transformer_Self.
				encry_passwd = RC4_Transformer.contentEncrypt(t_password);
				loginsession.GetLoginXMLGetHandler(t_username, encry_passwd);						
				
				status = loginsession.getStatus();
				error_code = loginsession.getError();
				days_997 = loginsession.getDays997();
				days_104 = loginsession.getDays104();
				days_1044 = loginsession.getDays1044();
				
				survey_status = loginsession.getSurveyStatus();
				survey_link = loginsession.getSurveyLink();
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}			
			
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);		
			
			pd.dismiss();				

			// SUCCESS with survey_status NOT_DONE opens the survey without saving the login or
			// finishing the activity. If survey_link is empty in that case, nothing happens at
			// all.
			if (status != null && status.equals("SUCCESS")){
				if ( survey_status != null && survey_status.equals("NOT_DONE")){
					if (survey_link != null && survey_link.length() != 0){
						
						Intent surveyIntent = new Intent(LoginPageActivity.this, InAppWebView.class);
						surveyIntent.putExtra("url", survey_link);
												
						startActivity(surveyIntent);
					}
				}else{
					Toast.makeText(LoginPageActivity.this, "登入成功", Toast.LENGTH_SHORT).show();
					try {
						String encrypt_passwd = RC4_Transformer_Self.contentEncrypt(t_password);
						// A failure while encrypting or storing is only printed; the activity
						// still returns RESULT_OK.
						Utils.writeLoginData(LoginPageActivity.this, t_username, encrypt_passwd, days_997, days_104, days_1044);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					// setResult must come before onBackPressed, which finishes the activity and
					// delivers the result to the caller.
					setResult(RESULT_OK);
					onBackPressed();					
				}
			}else{	
				// Shows the server's error code when one is present, otherwise a generic failure
				// message.
				if(error_code != null && error_code.length() != 0){
					Toast.makeText(LoginPageActivity.this, "登入失敗，原因為﹕" + error_code, Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(LoginPageActivity.this, "登入失敗", Toast.LENGTH_SHORT).show();
				}
				
			}			
    		
    		
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// The indeterminate dialog is created before doInBackground starts, so pd is already
			// set when onPostExecute dismisses it.
			pd = ProgressDialog.show(LoginPageActivity.this, "提示", "登入中，請稍候", true);
			
		}
    	
    	
    }
}

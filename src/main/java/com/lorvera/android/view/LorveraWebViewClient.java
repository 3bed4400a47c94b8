/*
 * Routes WebView navigation for ad pages, so each requested URL either stays in the view or is
 * handed to another app. isLoadInNewIntent checks URL suffixes from the new-intent list first,
 * then prefixes from the direct-load list, and otherwise sends the URL out. URLs matching the
 * androidHandleList prefixes get a confirmation dialog on the active activity before an
 * ACTION_VIEW intent starts. Other outgoing URLs open at once as a browsable view intent. Finished
 * pages, except data URLs, are recorded in UrlRecorder.
 */
package com.lorvera.android.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorvera.android.constant.Constant;
import com.lorvera.android.logcontroller.LogController;
import com.lorvera.android.staticclass.LorveraActivityMonitor;
import com.lorvera.android.staticclass.UrlRecorder;

public class LorveraWebViewClient extends WebViewClient {
	
	private String[] directLoadList = Constant.directLoadList;
	private String[] newIntentLoadList = Constant.newIntentLoadList;
	
	protected Context context;
		
	
	public LorveraWebViewClient(Context context){
		this.context = context;
	}
	
	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		// URLs beginning with "data", such as pages given to loadData, are not passed to
		// UrlRecorder.
		if( !url.startsWith("data") ){
			UrlRecorder.setLoadedUrl( url );
		}
		super.onPageFinished(view, url);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		LogController.debug("[LorveraWebViewClient] loadingUrl( url = ["+url+"] )");
		
		// Returning true tells the WebView the URL was handled outside it; otherwise the URL is
		// loaded into the same view and false is returned.
		boolean openedExternally = false;
		if(this.isLoadInNewIntent( url )){
			newWebViewIntent( url );
			openedExternally = true;
		}else{
			view.loadUrl(url);
		} 
		return openedExternally;
	}
	
	/**
	 * A suffix match in newIntentLoadList wins over a prefix match in directLoadList, and a URL
	 * matching neither list also goes to a new intent.
	 */
	protected boolean isLoadInNewIntent( String url ){
		boolean loadInNewIntent = true;				
		
		for( int i=0; i<this.newIntentLoadList.length; i++){
			String currentKeyword = this.newIntentLoadList[i];
			if( url.endsWith( currentKeyword ) ){
				return loadInNewIntent;
			}
		}

		for( int i=0; i<this.directLoadList.length; i++){
			String currentKeyword = this.directLoadList[i];
			if( url.startsWith( currentKeyword ) ){
				return false ;
			}
		} 
		
		return loadInNewIntent;
	}
	
	
		
	
	protected void newWebViewIntent(String url){
		LogController.debug( "[LorveraWebViewClient] newWebViewIntent( url = ["+url+"] )" );
		LogController.debug( "[LorveraWebViewClient] newWebViewIntent(): context = ["+context+"]" );

		String dialogMessageKey = null;
		
		try {			
			// Dialog texts come from the app's manifest meta-data; a failed lookup throws and is
			// caught below, so nothing opens.
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo( context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;			
			
			if(url != null){
				boolean isMatchUrl = false;
				int androidHandleListIndex = 0;
				
				// On a match the loop breaks with androidHandleListIndex at the matching entry;
				// without one it ends at the list length and isMatchUrl stays false.
				for( ; androidHandleListIndex<Constant.androidHandleList.length ; androidHandleListIndex++ ){
					String currentKeyword = Constant.androidHandleList[ androidHandleListIndex ];
					if( url.trim().startsWith( currentKeyword ) ){
						isMatchUrl = true;
						break;
					}
				} 
				
				if( isMatchUrl ){
					String dialogMessage = null;
					String dialogPositiveBtnLabel = null;
					String dialogNegativeBtnLabel = null;
					
					
					// Indexes 0, 1 and 2 select the telephone, SMS and market message keys; any
					// later index leaves the key null, so the built-in texts are used.
					switch (androidHandleListIndex) {
					case 0:
						dialogMessageKey = "lorvera_alert_tel_message";
						break;
					case 1:
						dialogMessageKey = "lorvera_alert_sms_message";
						break;
					case 2:
						dialogMessageKey = "lorvera_alert_market_message";
						break;
					}	
					
					if( dialogMessageKey != null && bundle != null ){
						dialogMessage = bundle.getString( dialogMessageKey );		
						dialogPositiveBtnLabel = bundle.getString( "lorvera_alert_positive_button_text" );
						dialogNegativeBtnLabel = bundle.getString( "lorvera_alert_negative_button_text" );
					}
					
					// A missing or blank meta-data value falls back to the built-in text; the same
					// rule applies to both button labels below.
					if( dialogMessage != null ){
						if( dialogMessage.trim().length() == 0 ){
							dialogMessage = this.getDefaultDialogMessage(androidHandleListIndex);
						}
					}else{
						dialogMessage = this.getDefaultDialogMessage(androidHandleListIndex);
					}
					
					if( dialogPositiveBtnLabel != null ){
						if( dialogPositiveBtnLabel.trim().length() == 0 ){
							dialogPositiveBtnLabel = this.getDefaultDialogPositiveBtnLabel();
						}
					}else{
						dialogPositiveBtnLabel = this.getDefaultDialogPositiveBtnLabel();
					}
					
					if( dialogNegativeBtnLabel != null ){
						if( dialogNegativeBtnLabel.trim().length() == 0 ){
							dialogNegativeBtnLabel = this.getDefaultDialogNegativeBtnLabel();
						}
					}else{
						dialogNegativeBtnLabel = this.getDefaultDialogNegativeBtnLabel();
					}
					
					final Activity activeActivity = LorveraActivityMonitor.getInstance( null ).getActiveActivity();
					
					// With no active activity, or one that is finishing, no dialog is built and
					// the URL is not opened.
					if( activeActivity != null && !activeActivity.isFinishing() ){
						AlertDialog.Builder builder = new AlertDialog.Builder( activeActivity );				
						builder.setMessage( dialogMessage );
						builder.setPositiveButton( dialogPositiveBtnLabel , new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
								try{
									// The intent starts only on confirm; a missing handler app is
									// logged rather than thrown.
									Uri uri = Uri.parse(url);									 
									Intent it = new Intent( Intent.ACTION_VIEW, uri);									
									
									activeActivity.startActivity( it );  
								}catch(ActivityNotFoundException e2){
									LogController.error( "[LorveraWebViewClient] newWebViewIntent()", e2 );
								}
								
							}
						} );
						
						builder.setNegativeButton( dialogNegativeBtnLabel , null );
						builder.create().show();
					}
					
					
				}else{						
					Uri uri = Uri.parse(url);
					Intent it = new Intent( Intent.ACTION_VIEW, uri );
					// These URLs open immediately from the stored context; clearing component and
					// selector leaves the target to intent resolution.
					it.addCategory( Intent.CATEGORY_BROWSABLE );
					it.setComponent( null );
					it.setSelector( null );
					
					context.startActivity( it );							
				}										
			}
		}catch(Exception e){
			// Any failure here is logged and swallowed, so shouldOverrideUrlLoading still returns
			// true.
			LogController.error( "[LorveraWebViewClient] newWebViewIntent()", e );
		}  				
	}
	
	/**
	 * Uses the same indexes as newWebViewIntent; an index outside 0 to 2 keeps the initial dial
	 * text.
	 */
	private String getDefaultDialogMessage( int identify ){
		String defaultDialogMessage = "Confirm to open Dial Box?.";
		
		switch (identify) {
		case 0:
			defaultDialogMessage = "Confirm to open Dial Box?";
			break;
		case 1:
			defaultDialogMessage = "Confirm to open SMS Box?";
			break;
		case 2:
			defaultDialogMessage = "Confirm to open Play Store?";
			break;
		}
		
		return defaultDialogMessage;
	}
	
	private String getDefaultDialogPositiveBtnLabel(){
		return "Confirm";
	}
	
	private String getDefaultDialogNegativeBtnLabel(){
		return "Cancel";
	}

	 
}

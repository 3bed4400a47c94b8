/*
 * Wraps the Facebook SDK for login, logout, session checks and wall posting, keeping the access
 * token and its expiry in a private "Facebook" preferences file. Every public method builds a
 * fresh Facebook object from Constants.facebook_appID. All of them except the wall post first load
 * the stored token and expiry into it, so session state lives only in preferences and in no shared
 * field. login writes the token back after a successful dialog, logout clears the file, and
 * isLoggedIn reads it back.
 */
package com.raltavik.MetroShare;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.IOException;
import java.net.MalformedURLException;

public class FacebookController {

	/**
	 * The single permission requested on every authorize call in login.
	 */
	private static final String[] PERMISSION = new String[] {"publish_stream"};
	
	/**
	 * Preference keys: login writes both under these names and restoreFacebookSession reads them,
	 * so renaming one without the other loses the stored session.
	 */
	private static final String FB_TOKEN_TAG = "FacebookToken";
    private static final String FB_EXPIRES_TAG = "FacebookExpires";
    
    /**
     * Copies the saved token and expiry onto the given instance and returns the preferences so
     * callers can edit the same file; with nothing saved the token is null and the expiry 0.
     */
    private static SharedPreferences restoreFacebookSession(Context context, Facebook facebook) {
        
        SharedPreferences fbPreferences = context.getSharedPreferences("Facebook", Context.MODE_PRIVATE);
	    
        facebook.setAccessToken(fbPreferences.getString(FB_TOKEN_TAG, null));
        facebook.setAccessExpires(fbPreferences.getLong(FB_EXPIRES_TAG, 0));
        
        return fbPreferences;
    }
    
    /**
     * A new instance on every call, so no token or expiry carries over between methods unless
     * restoreFacebookSession loads it.
     */
    private static Facebook getFacebookInstance(){
    	
    	return new Facebook( Constants.facebook_appID );
    	
    }
    
    public static boolean isLoggedIn(Context context) {
        
    	Facebook mFacebook = getFacebookInstance();
    	
    	//抓取資料
    	restoreFacebookSession(context, mFacebook);
    	
    	//是否還在有效的期限內
    	return mFacebook.isSessionValid();
    }
    
    /**
     * Clears the stored session before calling the SDK logout, so even if that call throws, the
     * next isLoggedIn finds no token; failures are only printed.
     */
    public static void logout(Activity activity) {
        
    	Facebook mFacebook = getFacebookInstance();
    	//restore session if one exists
        
    	SharedPreferences fbPreferences = restoreFacebookSession(activity, mFacebook);
        
        //clear out old auth tokens
        SharedPreferences.Editor editor = fbPreferences.edit();
        // clear removes every key in the Facebook preferences file, not just the two token keys.
        editor.clear();
        editor.commit();

        try {
        	mFacebook.logout(activity);
        } catch (MalformedURLException e) {
        	e.printStackTrace();

        } catch (IOException e) {
        	e.printStackTrace();
        }       
    }
    
    /**
     * Authorizes and relays every outcome to the caller's listener. Only on success are the new
     * token and expiry saved, and that happens before the caller's onComplete runs, so isLoggedIn
     * already sees the session from inside it.
     */
    public static void login(final  Activity activity, final Facebook.DialogListener dialogListener) {
		
    	final Facebook mFacebook = getFacebookInstance();
    	
    	//restore session if one exists
        final SharedPreferences fbPreferences = restoreFacebookSession(activity, mFacebook);
    	
    	mFacebook.authorize(activity, PERMISSION, Facebook.FORCE_DIALOG_AUTH, new Facebook.DialogListener() {
            
            @Override
            public void onComplete(Bundle values) {
                
                //store tokens
                SharedPreferences.Editor editor = fbPreferences.edit();
                // Token and expiry are read back from mFacebook, the instance authorize ran on,
                // rather than from values.
                editor.putString(FB_TOKEN_TAG, mFacebook.getAccessToken());
                editor.putLong(FB_EXPIRES_TAG, mFacebook.getAccessExpires());
                editor.commit();
                
                dialogListener.onComplete(values);
			}
            
            @Override
            public void onFacebookError(FacebookError e) {
                
                dialogListener.onFacebookError(e);
			}
            
            @Override
            public void onError(DialogError e) {
                
                dialogListener.onError(e);
			}
            
            @Override
            public void onCancel() {
                
                dialogListener.onCancel();
			}
		});
	}
    
    /**
     * Opens the SDK feed dialog prefilled with title, content, link and an optional picture,
     * without loading any stored session. Errors and cancel are ignored, and a toast appears only
     * when the dialog returns more than one value.
     */
    public static void postNewsLetterToWall( final Activity activity, String t_Title, String t_Content, String t_Link, String t_thumbnail){
    	
    	final Bundle simpleBundle = new Bundle();
    	
		simpleBundle.putString("name", t_Title);
		simpleBundle.putString("caption", t_Content );
		simpleBundle.putString("message", "請閱讀");
		simpleBundle.putString("link", t_Link);
		// An empty thumbnail leaves picture out entirely; a null thumbnail throws here, before any
		// dialog opens.
		if (t_thumbnail.length() != 0)
			simpleBundle.putString("picture", t_thumbnail);
		
		
		final Facebook facebook = getFacebookInstance();
		
		facebook.dialog(activity, "feed", simpleBundle, new Facebook.DialogListener() {

			@Override
			public void onFacebookError(FacebookError e) {
			}

			@Override
			public void onError(DialogError e) {
			}

			@Override
			public void onComplete(Bundle values) {
				// more than one value means the post was actually published
				if(values.size() > 1){
					
					// Posting through runOnUiThread keeps the Toast on the activity's UI thread
					// whichever thread delivers onComplete.
					activity.runOnUiThread( new Runnable(){
						public void run() {
							Toast.makeText(activity,  activity.getString(R.string.posting_item_done), Toast.LENGTH_LONG).show();
						}
					} );
				}
				
			}

			@Override
			public void onCancel() {
			}
        });
       
    }
}

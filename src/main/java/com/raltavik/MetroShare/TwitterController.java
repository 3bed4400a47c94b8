/*
 * Signs a user in to Twitter through OAuthHelper and posts status text with twitter4j. The access
 * token and secret are kept in the private preferences file "Twitter". login builds the signpost
 * consumer and provider from Constants, and its result callback stores the pair before telling the
 * caller. isLoggedIn needs both keys, and share reads them back into a twitter4j configuration,
 * posts on a new thread and reports through a toast on the UI thread. logout clears the whole
 * file, so both keys go together.
 */
package com.raltavik.MetroShare;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Twitter sign-in through OAuthHelper (signpost), the access token kept in the preferences
 * "Twitter", and status updates through twitter4j.
 */
public class TwitterController {

	private static final String TW_TOKEN_TAG = "TwitterToken";
	private static final String TW_SECRET_TAG = "TwitterTokenSecret";

	public interface LoginCallback {
		void loginFailed();

		void loggedIn(AccessToken accessToken);
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences("Twitter", Context.MODE_PRIVATE);
	}

	public static boolean isLoggedIn(Context context) {
		SharedPreferences twPreferences = getPreferences(context);
		// A pair with one key missing counts as logged out, so share would start a new login.
		return twPreferences.getString(TW_TOKEN_TAG, null) != null
				&& twPreferences.getString(TW_SECRET_TAG, null) != null;
	}

	/** Forgets the stored token; no UI work, so it may run on any thread. */
	public static void logout(Activity activity) {
		// clear drops every key in this preferences file, and commit writes it synchronously.
		getPreferences(activity).edit().clear().commit();
	}

	/**
	 * Shows the authorization page; on success the token is stored and loggedIn is called, on a
	 * failed token request or exchange loginFailed is called (both on the UI thread).
	 */
	public static void login(final Activity activity, final LoginCallback callback) {
		final CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer(
				Constants.TWITTER_CONSUMER_KEY, Constants.TWITTER_CONSUMER_SECRET);
		CommonsHttpOAuthProvider provider = new CommonsHttpOAuthProvider(
				Constants.TWITTER_REQUEST_TOKEN_URL, Constants.TWITTER_ACCESS_TOKEN_URL,
				Constants.TWITTER_AUTHORIZE_URL);
		OAuthHelper helper = new OAuthHelper(activity, consumer, provider, Constants.TWITTER_CALLBACK_URL);
		helper.setResultCallBack(new OAuthHelper.ResultCallBack() {
			@Override
			public void onResult(String token, String tokenSecret) {
				// Stored before loggedIn runs, so a callback that calls share, as share's own
				// does, finds isLoggedIn true and does not go back into login.
				getPreferences(activity).edit().putString(TW_TOKEN_TAG, token)
						.putString(TW_SECRET_TAG, tokenSecret).commit();
				callback.loggedIn(new AccessToken(token, tokenSecret));
			}

			@Override
			public void onError() {
				// called on OAuthHelper's worker thread, or on the UI thread when the request token fails
				activity.runOnUiThread(new Runnable() {
					public void run() {
						callback.loginFailed();
					}
				});
			}

			@Override
			public void onShow() {
			}
		});
		helper.prepareAndShow();
	}

	/** Tweets the text (logging in first when there is no token) and toasts the result. */
	public static void share(final Activity activity, final String text) {
		if (!isLoggedIn(activity)) {
			// After a successful login, share calls itself once with the same text, and this time
			// the post goes out. A failed login ends with no toast at all.
			login(activity, new LoginCallback() {
				public void loginFailed() {
				}

				public void loggedIn(AccessToken accessToken) {
					share(activity, text);
				}
			});
			return;
		}
		SharedPreferences twPreferences = getPreferences(activity);
		final ConfigurationBuilder cb = new ConfigurationBuilder()
				.setOAuthConsumerKey(Constants.TWITTER_CONSUMER_KEY)
				.setOAuthConsumerSecret(Constants.TWITTER_CONSUMER_SECRET)
				.setOAuthAccessToken(twPreferences.getString(TW_TOKEN_TAG, null))
				.setOAuthAccessTokenSecret(twPreferences.getString(TW_SECRET_TAG, null))
				.setRestBaseURL(Constants.TWITTER_REST_BASE_URL);
		// updateStatus is a network call, so it runs on a plain thread. That thread has no Looper
		// for a Toast, so the result is posted back with runOnUiThread.
		new Thread() {
			@Override
			public void run() {
				boolean posted = false;
				try {
					new TwitterFactory(cb.build()).getInstance().updateStatus(text);
					// Set only if updateStatus returned without throwing; any exception leaves it
					// false, and the literal failure text is shown instead of the string resource.
					posted = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Copied into a final local so the inner Runnable can read it.
				final boolean done = posted;
				activity.runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(activity, done ? activity.getString(R.string.posting_item_done) : "分享失敗",
								Toast.LENGTH_LONG).show();
					}
				});
			}
		}.start();
	}
}

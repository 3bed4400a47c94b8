/*
 * Runs the app's Twitter code inside Robolectric against the local server that
 * StandInServerProcess.ensureRunning starts. The first test lets TwitterController.login open its
 * WebView, then fetches the authorize page itself with redirects off. It hands the 302 Location to
 * the WebView client so the verifier reaches the app, and later looks for the shared text in the
 * server log. The second test only checks the error path of OAuthHelper. Both tests poll with
 * short sleeps and idle the main looper each round, so that results posted to it are delivered.
 */
package com.raltavik.MetroShare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import twitter4j.auth.AccessToken;

/** Twitter sign-in through OAuthHelper against the stand-in, a tweet with the kept token, and logout. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TwitterControllerTest.LoadingWebView.class)
public class TwitterControllerTest {

	/** Remembers the WebView that was given a page to load. */
	@Implements(WebView.class)
	public static class LoadingWebView extends ShadowWebView {
		/**
		 * Volatile because loadUrl can run off the test thread while the test polls this field
		 * until it is non-null.
		 */
		static volatile WebView last;
		@RealObject WebView real;

		@Implementation
		@Override
		protected void loadUrl(String url) {
			super.loadUrl(url);
			// Set after the shadow's own loadUrl, so getLastLoadedUrl already holds the page by
			// the time the test sees this WebView.
			last = real;
		}
	}

	/**
	 * Polls at most 200 times at 50 ms, about ten seconds, idling the main looper each round so
	 * callbacks posted to it can set the flag; fails the test if the flag is still false.
	 */
	private void waitFor(boolean[] flag) throws InterruptedException {
		for (int i = 0; i < 200 && !flag[0]; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(flag[0]);
	}

	@Test
	public void loginKeepsTokenThatSharesThenLogoutForgetsIt() throws Exception {
		StandInServerProcess.ensureRunning();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Single-element arrays, so the anonymous callbacks can set the flags.
		final boolean[] loggedIn = { false }, loaded = { false };
		TwitterController.login(activity, new TwitterController.LoginCallback() {
			public void loginFailed() {
			}

			public void loggedIn(AccessToken accessToken) {
				loggedIn[0] = accessToken.getToken() != null;
			}
		});
		// Same ten-second bound as waitFor, but waits until login has given a WebView a page to
		// load.
		for (int i = 0; i < 200 && LoadingWebView.last == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// the user agrees on the authorize page, which redirects to the callback URL
		WebView web = LoadingWebView.last;
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		// Redirects are off so the 302 and its Location header, the callback URL with oauth_token
		// and oauth_verifier, can be read instead of followed.
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		// True means the client handles the callback URL itself; login must then trade the
		// verifier for the access token that loggedIn receives.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.getHeaderField("Location")));
		waitFor(loggedIn);
		assertTrue(TwitterController.isLoggedIn(activity));

		// nanoTime makes the text unique, so the log check below matches only this run's tweet;
		// the non-ASCII part exercises encoding of the status.
		String text = "新歌 " + System.nanoTime();
		TwitterController.share(activity, text);
		for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(activity.getString(R.string.posting_item_done), ShadowToast.getTextOfLatestToast());
		assertTrue(StandInServerProcess.log().contains("tweet: " + text));

		TwitterController.logout(activity);
		assertFalse(TwitterController.isLoggedIn(activity));
	}

	@Test
	public void refusedRequestTokenClosesTheLoadingDialogAndTellsTheCaller() throws Exception {
		StandInServerProcess.ensureRunning();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// the provider answers the request token with an error (an address it does not serve)
		OAuthHelper helper = new OAuthHelper(activity, new CommonsHttpOAuthConsumer(Constants.TWITTER_CONSUMER_KEY, Constants.TWITTER_CONSUMER_SECRET),
				new CommonsHttpOAuthProvider(Constants.TWITTER_REQUEST_TOKEN_URL + "_gone", Constants.TWITTER_ACCESS_TOKEN_URL, Constants.TWITTER_AUTHORIZE_URL),
				Constants.TWITTER_CALLBACK_URL);
		final boolean[] failed = { false };
		helper.setResultCallBack(new OAuthHelper.ResultCallBack() {
			public void onResult(String token, String tokenSecret) {
			}

			public void onError() {
				failed[0] = true;
			}

			public void onShow() {
			}
		});
		helper.prepareAndShow();
		waitFor(failed);
		// The loading dialog must be dismissed on the error path too, not only after success.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}

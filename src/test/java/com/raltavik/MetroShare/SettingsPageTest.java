/*
 * Drives SettingsPage against the server that StandInServerProcess runs. The member row starts
 * LoginPageActivity, the login is saved to SharedPreferences, and Settings shows it once it
 * resumes. The Facebook and Twitter rows use one button each, whose label changes between logging
 * in and logging out. Twitter's sign-in runs in a WebView caught by
 * TwitterControllerTest.LoadingWebView, and the test finishes it by handing the authorize page's
 * redirect to the WebViewClient.
 */
package com.raltavik.MetroShare;

import static com.raltavik.MetroShare.LoginPageActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Settings rows of the member, Facebook and Twitter, and its pages. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TwitterControllerTest.LoadingWebView.class)
public class SettingsPageTest {

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Log in through the login page, which keeps the login and returns; Settings shows the name; logout clears it. */
	@Test
	public void memberLogsInFromSettingsAndOut() throws Exception {
		StandInServerProcess.ensureRunning();
		// setup runs create, start and resume, so the rows show the saved state at once.
		ActivityController<SettingsPage> settings = Robolectric.buildActivity(SettingsPage.class).setup();
		SettingsPage s = settings.get();
		assertEquals("未登入", text(s, R.id.member_username));
		assertEquals("版本﹕ 1.0", text(s, R.id.app_version_code));

		s.findViewById(R.id.member_login_btn).performClick();
		Intent open = shadowOf(s).getNextStartedActivity();
		// The login page is built from the intent that Settings started, so it gets the same
		// extras the real launch would.
		LoginPageActivity page = LoginPageActivityTest.login(Robolectric.buildActivity(LoginPageActivity.class, open).setup().get(), "metrofan", "radio123");
		// The login answer arrives asynchronously, and the page finishes only after it succeeds.
		until(page::isFinishing);
		assertEquals("登入成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
		SharedPreferences saved = s.getSharedPreferences("MetroShare", 0);
		// The password is stored encrypted with RC4_Transformer_Self, and decrypting the saved
		// value gives back the password that was typed.
		assertEquals("radio123", new RC4_Transformer_Self().contentDecrypt(saved.getString("jphumrsqf", "")));
		assertEquals("84", saved.getString("997", ""));

		// Settings shows the name only after a pause and resume, so the saved login is read again
		// when the page resumes.
		settings.pause().resume();
		assertEquals("metrofan", text(s, R.id.member_username));
		// While a member is logged in, the same button logs out.
		s.findViewById(R.id.member_login_btn).performClick();
		assertEquals("未登入", text(s, R.id.member_username));
		// Logging out leaves an empty string under this key; it does not remove the key.
		assertEquals("", saved.getString("bqhsnir", null));

		s.findViewById(R.id.settings_aboutus).performClick();
		assertEquals("http://www.radio-portal.example/General/mobile/about_us.html", shadowOf(s).getNextStartedActivity().getStringExtra("url"));
	}

	/** The Facebook and Twitter rows log in at the stand-ins, then show logged in, and log out. */
	@Test
	public void facebookAndTwitterRowsLogInAndOut() throws Exception {
		StandInServerProcess.ensureRunning();
		SettingsPage s = Robolectric.buildActivity(SettingsPage.class).setup().get();
		s.findViewById(R.id.facebook_login_btn).performClick();
		// The labels are padded with spaces. The change comes after an asynchronous login, so the
		// test waits for it.
		until(() -> text(s, R.id.facebook_login_btn).equals("  登出  "));
		s.findViewById(R.id.facebook_login_btn).performClick();
		until(() -> text(s, R.id.facebook_login_btn).equals("  登入  "));
		assertFalse(FacebookController.isLoggedIn(s));

		// Clearing last means the wait below can only see the WebView of this sign-in.
		TwitterControllerTest.LoadingWebView.last = null;
		s.findViewById(R.id.twitter_login_btn).performClick();
		until(() -> TwitterControllerTest.LoadingWebView.last != null);
		// the stand-in's authorize page, as the user agrees, redirects to the callback URL
		WebView web = TwitterControllerTest.LoadingWebView.last;
		HttpURLConnection authorize = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		// The redirect is not followed, so the callback URL in its Location header can be given to
		// the WebViewClient.
		authorize.setInstanceFollowRedirects(false);
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, authorize.getHeaderField("Location")));
		until(() -> text(s, R.id.twitter_login_btn).equals("  登出  "));
		// Every dialog shown so far is checked, not only the latest one.
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertFalse(d.isShowing()); // the sign-in dialog has closed
		s.findViewById(R.id.twitter_login_btn).performClick();
		until(() -> text(s, R.id.twitter_login_btn).equals("  登入  "));
	}
}

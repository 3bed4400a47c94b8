/*
 * Tests LoginPageActivity against the server started by StandInServerProcess. A wrong password
 * must show the server's reason and store nothing. A user whose survey is unfinished must be sent
 * to the survey in InAppWebView first, and can log in once the survey's done redirect has closed
 * that page. The static helpers until, login and savedUser are reused by the other test classes
 * for polling and for logging in.
 */
package com.raltavik.MetroShare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The member login page's refused login and its survey step (a right login from Settings is in SettingsPageTest). */
@RunWith(RobolectricTestRunner.class)
public class LoginPageActivityTest {

	/** Lets background work and the main looper run until done holds (at most 15 s). */
	static void until(BooleanSupplier done) throws InterruptedException {
		// At most 300 rounds of 50 ms of real sleep, about 15 s. Each round runs the main looper,
		// so results posted from background threads get handled.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// A final check makes a timeout fail the test instead of returning quietly.
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Only fills in the fields and clicks. Callers wait for the outcome themselves, because the
	 * login runs in the background.
	 */
	static LoginPageActivity login(LoginPageActivity page, String user, String password) {
		((EditText) page.findViewById(R.id.member_username_txtBox)).setText(user);
		((EditText) page.findViewById(R.id.member_password_txtBox)).setText(password);
		page.findViewById(R.id.login_btn).performClick();
		return page;
	}

	static String savedUser(LoginPageActivity page) {
		// The saved user is stored under the key "bqhsnir" in the "MetroShare" preferences. An
		// empty result means nobody is saved.
		return page.getSharedPreferences("MetroShare", 0).getString("bqhsnir", "");
	}

	@Test
	public void wrongPasswordShowsTheServersErrorAndKeepsNothing() throws Exception {
		StandInServerProcess.ensureRunning();
		LoginPageActivity page = login(Robolectric.buildActivity(LoginPageActivity.class).setup().get(), "metrofan", "wrong");
		// The login reports its failure as a toast, so the test waits for the first toast.
		until(() -> ShadowToast.getLatestToast() != null);
		assertEquals("登入失敗，原因為﹕密碼錯誤", ShadowToast.getTextOfLatestToast());
		assertFalse(page.isFinishing());
		assertEquals("", savedUser(page));
	}

	@Test
	public void unfinishedSurveyComesFirstAndItsEndBringsTheUserBack() throws Exception {
		StandInServerProcess.ensureRunning();
		// The request is sent before the login, so the login finds the survey not done and takes
		// the survey path.
		new URL("http://www.radio.example/standin/survey?uid=newbie").openStream().close(); // the survey not done yet
		LoginPageActivity page = login(Robolectric.buildActivity(LoginPageActivity.class).setup().get(), "newbie", "hello789");
		// peek waits for the launch without consuming it, so the next line can still take it.
		until(() -> shadowOf(page).peekNextStartedActivity() != null);
		Intent survey = shadowOf(page).getNextStartedActivity();
		assertEquals(InAppWebView.class.getName(), survey.getComponent().getClassName());
		assertFalse(page.isFinishing());
		assertEquals("", savedUser(page));

		// the user completes the survey: its page's done link redirects to survey://done, which closes the page
		InAppWebView web = Robolectric.buildActivity(InAppWebView.class, survey).setup().get();
		// "&done=1" is appended, so the survey link must already carry a query string.
		HttpURLConnection done = (HttpURLConnection) new URL(survey.getStringExtra("url") + "&done=1").openConnection();
		// Redirects are not followed, so the Location header can be read and handed to the web
		// view's client.
		done.setInstanceFollowRedirects(false);
		WebView view = web.findViewById(R.id.inapp_webview_contentView);
		// The redirect target is fed to the page's WebViewClient as if the web view had navigated
		// there, and that alone must finish the page.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, done.getHeaderField("Location"));
		assertTrue(web.isFinishing());

		// The same page logs in again, and now the login finishes the page and saves the user.
		login(page, "newbie", "hello789");
		until(page::isFinishing);
		assertEquals("newbie", savedUser(page));
	}
}

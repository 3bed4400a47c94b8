/*
 * Checks the relogin the landing page performs at start from a login stored with
 * Utils.writeLoginData. With the right password, the values the server returns appear under keys
 * "997", "104" and "1044", the user stays under "bqhsnir", and a C2DM registration service is
 * started. With a changed password the server refuses, and the saved user and values are cleared.
 */
package com.raltavik.MetroShare;

import static com.raltavik.MetroShare.LoginPageActivityTest.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The landing page logs in again with the saved login. */
@RunWith(RobolectricTestRunner.class)
public class LandingPageActivityTest {

	@Test
	public void reloginKeepsTheArchiveDaysAndARefusedOneClearsTheLogin() throws Exception {
		StandInServerProcess.ensureRunning();
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences saved = app.getSharedPreferences("MetroShare", 0);
		// The three values are written empty, so any value read back afterwards must have come
		// from the relogin. The password is stored in the form RC4_Transformer_Self.contentEncrypt
		// gives.
		Utils.writeLoginData(app, "metrofan", RC4_Transformer_Self.contentEncrypt("radio123"), "", "", "");
		Robolectric.buildActivity(LandingPageActivity.class).setup();
		// The relogin runs in the background, so the test polls until its result has been written.
		until(() -> saved.getString("997", "").equals("84"));
		assertEquals("60", saved.getString("104", ""));
		assertEquals("30", saved.getString("1044", ""));
		assertEquals("metrofan", saved.getString("bqhsnir", ""));
		// It asks C2DM to register, naming the sender
		Intent register = shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals(Constants.C2DM_EMAIL, register.getStringExtra("sender"));

		// This time the three values are non-empty, so the test can see them being cleared, and
		// the stored password no longer matches the account.
		Utils.writeLoginData(app, "metrofan", RC4_Transformer_Self.contentEncrypt("changed"), "84", "60", "30");
		Robolectric.buildActivity(LandingPageActivity.class).setup();
		until(() -> saved.getString("bqhsnir", "").isEmpty());
		// The default of null means the key must still be present and hold an empty string, rather
		// than having been removed.
		assertEquals("", saved.getString("997", null));
	}
}

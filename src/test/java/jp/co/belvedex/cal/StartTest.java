/*
 * Checks a first launch without a logged-in user: the splash screen starts the login screen. The
 * login screen is then built from that very intent and must show the user id, password and login
 * views.
 */
package jp.co.belvedex.cal;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.belvedex.cal.activities.LoginActivity;
import jp.co.belvedex.cal.activities.SplashActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void newUserStartsAtLogin() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The intent the splash screen started during setup; its component names the next screen.
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		assertNotNull(login.findViewById(R.id.login_cell_userid));
		assertNotNull(login.findViewById(R.id.login_cell_password));
		assertNotNull(login.findViewById(R.id.login_button_login));
	}
}

/*
 * Checks the sign-in screen. A first launch shows blank fields; an empty password sends no
 * request; a wrong password shows the server's own message. A successful sign-in stores phone and
 * password, so a new sign-in screen comes up filled in, with a clear link that blanks both and
 * then hides itself.
 */
package com.taltevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.view.View;

import com.taltevo.activity.LoginActivity;
import com.taltevo.context.AppContext;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Sign in. */
public class LoginTest extends AppTest {
	@Test
	public void launcherShowsTheSignInFields() {
		// The application object must be AppContext, since signed-in state is read from it as
		// AppContext.getCurrentUser.
		assertTrue(RuntimeEnvironment.getApplication() instanceof AppContext);
		View login = view(Robolectric.buildActivity(LoginActivity.class).setup().get());
		assertEquals("", text(login, R.id.et_phone));
		assertEquals("", text(login, R.id.et_password));
		assertEquals("登录", text(login, R.id.bt_login));
	}

	@Test
	public void emptyPasswordSendsNothingAndWrongPasswordShowsTheServersMessage() throws Exception {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		View login = view(activity);
		type(login, R.id.et_phone, "13800000001");
		// With only a phone typed, the button stays clickable after settle and no activity is
		// started, which shows that no request was made.
		click(login, R.id.bt_login);
		settle();
		assertTrue("no request holds the button", login.findViewById(R.id.bt_login).isClickable());
		assertNull(shadowOf(activity).getNextStartedActivity());

		type(login, R.id.et_password, "wrong1");
		click(login, R.id.bt_login);
		// A wrong password waits for the toast carrying the server's error text; no screen is
		// started and the sign-in screen stays open.
		waitForToast("手机号或密码错误");
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void signInRemembersPhoneAndPasswordAndClearEmptiesThem() throws Exception {
		signIn("13800000002", "123456");
		assertEquals("李客服", AppContext.getCurrentUser().getRealname());
		// The FLAG_ALLOW_BACKUP bit must be zero, so the stored phone and password are not copied
		// into device backups.
		assertEquals("saved sign-in is left out of backups", 0,
				RuntimeEnvironment.getApplication().getApplicationInfo().flags & ApplicationInfo.FLAG_ALLOW_BACKUP);

		// A freshly built sign-in screen loads the values saved by the sign-in above.
		View login = view(Robolectric.buildActivity(LoginActivity.class).setup().get());
		assertEquals("13800000002", text(login, R.id.et_phone));
		assertEquals("123456", text(login, R.id.et_password));
		// The clear link shows only while saved values are present; tapping it empties both fields
		// and hides the link again.
		assertTrue(shown(login, R.id.tv_clear));
		click(login, R.id.tv_clear);
		assertEquals("", text(login, R.id.et_phone));
		assertEquals("", text(login, R.id.et_password));
		assertFalse(shown(login, R.id.tv_clear));
	}
}

package com.taltevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;

import com.taltevo.activity.LoginActivity;
import com.taltevo.activity.MainActivity;
import com.taltevo.context.AppContext;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LoginTest extends AppTest {
	@Test
	public void launcherShowsTheSignInFields() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof AppContext);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("", ((EditText) login.findViewById(R.id.et_phone)).getText().toString());
		assertEquals("登录", ((Button) login.findViewById(R.id.bt_login)).getText().toString());
	}

	@Test
	public void signInOpensHome() throws Exception {
		MainActivity main = signIn("13800000001", "123456");
		assertEquals("王经理", AppContext.getUser_2().getRealname());
	}
}

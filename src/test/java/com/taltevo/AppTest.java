package com.taltevo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.taltevo.activity.LoginActivity;
import com.taltevo.activity.MainActivity;
import com.taltevo.context.AppContext;
import com.taltevo.server.OfficeServer;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Base of the app's tests: the office server stand-in runs in this JVM on the port of the
 * server_url setting, loaded anew from the shipped seed before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static final File SEED = new File("stubs/server/seed.json");
	static OfficeServer server;

	@Before
	public void startServer() throws Exception {
		if (server == null) {
			server = OfficeServer.start(URI.create(AppContext.URL).getPort(), SEED);
		}
		server.load(new String(Files.readAllBytes(SEED.toPath()), StandardCharsets.UTF_8));
	}

	/** Lets the main looper run until condition holds, failing after ten seconds. */
	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static void click(Activity activity, int id) {
		assertTrue(activity.findViewById(id).performClick());
	}

	/** The screen that activity opened last, started as the app starts it. */
	static <T extends Activity> T next(Activity activity, Class<T> type) throws InterruptedException {
		Intent[] intent = new Intent[1];
		waitFor("a started " + type.getSimpleName(), () -> (intent[0] = shadowOf(activity).getNextStartedActivity()) != null);
		assertTrue(intent[0].getComponent().getClassName().equals(type.getName()));
		return Robolectric.buildActivity(type, intent[0]).setup().get();
	}

	/** Signs in on the sign-in screen and returns the home screen it opens. */
	static MainActivity signIn(String phone, String password) throws InterruptedException {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.et_phone, phone);
		type(login, R.id.et_password, password);
		click(login, R.id.bt_login);
		return next(login, MainActivity.class);
	}

	static boolean shown(View view) {
		return view.getVisibility() == View.VISIBLE;
	}
}

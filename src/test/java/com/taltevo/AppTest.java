package com.taltevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.taltevo.activity.LoginActivity;
import com.taltevo.activity.MainActivity;
import com.taltevo.context.AppContext;
import com.taltevo.server.OfficeServer;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Base of the app's tests: the office server stand-in runs in this JVM on the port of the
 * server_url setting, loaded anew from the shipped seed before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static final File SEED = new File("stubs/server/seed.json");
	static OfficeServer server;
	/** The intent that next() started its screen with. */
	static Intent lastIntent;

	@Before
	public void startServer() throws Exception {
		if (server == null) {
			// Uses the port of AppContext.URL, so the app's requests reach it unchanged.
			server = OfficeServer.start(URI.create(AppContext.URL).getPort(), SEED);
		}
		// Reloaded before every test, so rows a test added or changed do not carry into the next.
		server.load(new String(Files.readAllBytes(SEED.toPath()), StandardCharsets.UTF_8));
	}

	/** Lets the main looper (and its clock) run until condition holds, failing after ten seconds. */
	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Runs the main-thread work posted so far, including request callbacks, and moves the
			// looper clock 100 ms per round.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.getAsBoolean()) {
				return;
			}
			// Bounded by wall time, not by the looper clock that idleFor moves ahead.
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			// Gives the request threads real time to run between rounds.
			Thread.sleep(20);
		}
	}

	static void waitForToast(String text) throws InterruptedException {
		waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	static void type(View parent, int id, String text) {
		((EditText) parent.findViewById(id)).setText(text);
	}

	static void click(View parent, int id) {
		assertTrue(parent.findViewById(id).performClick());
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static boolean shown(View parent, int id) {
		return parent.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** The screen that activity opened last, started with its intent. */
	static <T extends Activity> T next(Activity activity, Class<T> type) throws InterruptedException {
		// getNextStartedActivity removes the intent it returns, so each started screen is found
		// once; the intent stays in lastIntent for checks on its extras.
		waitFor("a started " + type.getSimpleName(), () -> (lastIntent = shadowOf(activity).getNextStartedActivity()) != null);
		assertEquals(type.getName(), lastIntent.getComponent().getClassName());
		// The starting activity does not launch it; the screen is built here from the intent and
		// taken through create, start and resume.
		return Robolectric.buildActivity(type, lastIntent).setup().get();
	}

	/** Signs in on the sign-in screen and returns the home screen it opens. */
	static MainActivity signIn(String phone, String password) throws InterruptedException {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login.getWindow().getDecorView(), R.id.et_phone, phone);
		type(login.getWindow().getDecorView(), R.id.et_password, password);
		click(login.getWindow().getDecorView(), R.id.bt_login);
		return next(login, MainActivity.class);
	}

	static MainActivity signIn() throws InterruptedException {
		return signIn("13800000001", "123456");
	}

	static View view(Activity activity) {
		return activity.getWindow().getDecorView();
	}

	/** The list's row at position, as its adapter draws it. */
	static View row(ListView list, int position) {
		// A null convertView makes the adapter build a new row from the current data instead of
		// reusing one.
		return list.getAdapter().getView(position, null, list);
	}

	static int rows(ListView list) {
		return list.getAdapter().getCount();
	}

	/** Lets the requests under way reach the server and their answers arrive. */
	static void settle() throws InterruptedException {
		// Real time for request threads to reach the server and answer, then one looper run to
		// deliver the callbacks.
		Thread.sleep(250);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Waits until the list has count rows, and still has them once the answers under way arrived. */
	static void waitForRows(ListView list, int count) throws InterruptedException {
		BooleanSupplier hasRows = () -> list.getAdapter() != null && list.getAdapter().getCount() == count;
		waitFor(count + " rows", hasRows);
		// Checked again after settling, so a late answer that changes the count fails the wait
		// instead of going unseen.
		settle();
		waitFor(count + " rows", hasRows);
	}

	/** A finger pulls the layout down from its top, once its last refresh has ended. */
	static void pull(View layout) throws InterruptedException {
		// Waits first, so this pull starts a new refresh rather than landing in one still under
		// way.
		waitFor("the last refresh to end", () -> !loading(layout));
		long time = SystemClock.uptimeMillis();
		// Down at y 10, then moves to 150 and 300 over 150 ms before lifting: a 290-pixel drag
		// downward.
		layout.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 10, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, 10, 150, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_MOVE, 10, 300, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(time, time + 150, MotionEvent.ACTION_UP, 10, 300, 0));
	}

	/** Whether the pull-to-refresh layout shows its loading view. */
	static boolean loading(View layout) {
		// Relies on the layout's second child being its loading view.
		return ((android.view.ViewGroup) layout).getChildAt(1).getVisibility() == View.VISIBLE;
	}

	/** Stops the server stand-in, so that requests fail; the next test starts it again. */
	static void stopServer() throws InterruptedException {
		// Lets answers still under way arrive first, so they do not turn into failures.
		settle();
		server.stop();
		server = null;
	}

	/** A pull while the server is down shows the failure and ends the refresh. */
	static void pullFails(View layout) throws InterruptedException {
		stopServer();
		pull(layout);
		waitForToast("连接异常，稍后重试");
		waitFor("the refresh to end", () -> !loading(layout));
	}

	/** The ids of the JSON array that the app saved under key, joined with commas. */
	static String savedIds(String key) throws Exception {
		JSONArray saved = new JSONArray(RuntimeEnvironment.getApplication()
				.getSharedPreferences("userInfo", 0).getString(key, ""));
		StringBuilder ids = new StringBuilder();
		for (int i = 0; i < saved.length(); i++) {
			// Saved ids 3, 2 and 1 give "3,2,1".
			ids.append(i == 0 ? "" : ",").append(saved.getJSONObject(i).getString("id"));
		}
		return ids.toString();
	}

	/** Adds rows with ids from to to (inclusive) to a server table, each made by row. */
	static void addRows(String table, int from, int to, RowMaker row) throws Exception {
		// Settles first so requests under way do not overlap the change to the table.
		settle();
		synchronized (server) {
			List<JSONObject> rows = server.rows(table);
			for (int id = from; id <= to; id++) {
				// id is put last, so it replaces any id the maker set; from 5 to 25 adds 21 rows.
				rows.add(row.make(id).put("id", id));
			}
		}
	}

	interface RowMaker {
		JSONObject make(int id) throws Exception;
	}

	static JSONObject serverRow(String table, int id) {
		for (JSONObject row : server.rows(table)) {
			// optInt gives 0 for a missing or non-numeric id; null is returned when no row
			// matches.
			if (row.optInt("id") == id) {
				return row;
			}
		}
		return null;
	}
}

/*
 * Drives the signed-in home screen through Robolectric. It checks the tile counts built from the
 * seeded server rows, and that a pull re-reads them. It checks which tiles a manager's role string
 * unlocks, the warning on the first back press, and the popup "more" menu with its change-password
 * form and sign-out. Each test starts from a fresh signIn, so rows a test adds to the server show
 * up once the screen asks the server again.
 */
package com.taltevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.taltevo.activity.ChangePasswordActivity;
import com.taltevo.activity.LoginActivity;
import com.taltevo.activity.MainActivity;
import com.taltevo.activity.NoticeActivity;
import com.taltevo.activity.OwnerActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Home screen, its "more" menu, change password. */
public class HomeTest extends AppTest {
	/**
	 * The hex digest that manager row 1 on the server keeps as its passwd until a change is
	 * accepted; every rejected attempt below is checked against it.
	 */
	private static final String MD5_123456 = "e10adc3949ba59abbe56e057f20f883e";

	@Test
	public void homeShowsCountsRefreshesOnPullAndOpensTiles() throws Exception {
		MainActivity main = signIn();
		View home = view(main);
		// Counts arrive in an asynchronous reply, so the test polls for the notice tile first and
		// then reads the other tiles without waiting.
		waitFor("counts", () -> text(home, R.id.notice_info).equals("共 3 条"));
		assertEquals("共 2 条", text(home, R.id.service_info));
		// The community tile shows two lines, resolved count then unresolved count, joined by a
		// newline.
		assertEquals("已解决 1 条\n未解决 3 条", text(home, R.id.comm_info));
		assertEquals("共 3 条", text(home, R.id.advice_info));
		assertEquals("共 3 人", text(home, R.id.manager_info));
		assertEquals("共 3 人", text(home, R.id.owner_info));

		// Adds notice row 4 on the server so the pull has a change to show: the notice count moves
		// from 3 to 4.
		addRows("notices", 4, 4, id -> new JSONObject().put("admin_user_id", 1).put("title", "t").put("content", "c"));
		View refresh = home.findViewById(R.id.jelly_refresh_home);
		pull(refresh);
		// Checked right after pull and before the reply is handled, so the loading indicator must
		// appear at once, not when data comes back.
		assertTrue(loading(refresh));
		waitFor("new count", () -> text(home, R.id.notice_info).equals("共 4 条"));
		waitFor("loading view hidden", () -> !loading(refresh));

		// Each tile tap starts its own list screen; next checks the started intent against the
		// expected activity class.
		click(home, R.id.notice_click_layout);
		next(main, NoticeActivity.class);
		click(home, R.id.owner_click_layout);
		next(main, OwnerActivity.class);
	}

	@Test
	public void tilesShowByRole() throws Exception {
		// The default signIn account sees all six tiles.
		View all = view(signIn());
		for (int id : new int[] {R.id.notice_click_layout, R.id.service_click_layout, R.id.comm_click_layout,
				R.id.advice_click_layout, R.id.manager_click_layout, R.id.owner_click_layout}) {
			assertTrue(shown(all, id));
		}
		// With role "1,2" only the notice and service tiles show and the other four stay hidden.
		View some = view(signIn("13800000002", "123456")); // role "1,2"
		assertTrue(shown(some, R.id.notice_click_layout));
		assertTrue(shown(some, R.id.service_click_layout));
		assertFalse(shown(some, R.id.comm_click_layout));
		assertFalse(shown(some, R.id.advice_click_layout));
		assertFalse(shown(some, R.id.manager_click_layout));
		assertFalse(shown(some, R.id.owner_click_layout));
		// Changing the server row's role to "3,5" and signing in again gives a different set
		// (comm, manager and owner shown, notice hidden), so the role is read again at each
		// sign-in.
		serverRow("managers", 2).put("role", "3,5");
		View others = view(signIn("13800000002", "123456"));
		assertFalse(shown(others, R.id.notice_click_layout));
		assertTrue(shown(others, R.id.comm_click_layout));
		assertTrue(shown(others, R.id.manager_click_layout));
		assertTrue(shown(others, R.id.owner_click_layout));
	}

	@Test
	public void firstBackOnlyWarns() throws Exception {
		MainActivity main = signIn();
		// The first back press returns false, shows a toast asking for a second press and leaves
		// the activity running.
		assertFalse(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
	}

	/**
	 * Taps the avatar icon and returns the newest popup's content; asserting isShowing makes sure
	 * the lookup found the popup just opened.
	 */
	private static View openMore(MainActivity main) {
		click(view(main), R.id.iv_my);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return popup.getContentView();
	}

	@Test
	public void moreMenuShowsPhoneOpensChangePasswordAndSignsOut() throws Exception {
		MainActivity main = signIn();
		View more = openMore(main);
		// The popup shows the signed-in account's phone number.
		assertEquals("13800000001", text(more, R.id.tv_phone));
		click(more, R.id.tv_password);
		next(main, ChangePasswordActivity.class);

		// Signing out starts LoginActivity and finishes the home screen. The saved PASSWORD
		// preference is an empty string: the lookup's default is null, so a removed key would fail
		// this check.
		click(openMore(main), R.id.tv_logout);
		next(main, LoginActivity.class);
		assertTrue(main.isFinishing());
		assertEquals("", RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", Context.MODE_PRIVATE)
				.getString("PASSWORD", null));
	}

	@Test
	public void changePasswordChecksInOrderThenChangesItOnTheServer() throws Exception {
		MainActivity main = signIn();
		click(openMore(main), R.id.tv_password);
		ChangePasswordActivity change = next(main, ChangePasswordActivity.class);
		View form = view(change);
		// Each row holds the old password, the new password, the repeat and the expected toast.
		// Each row passes every check before the one it fails, so the rows pin the order: old
		// password, then length 6 to 16 (3 and 17 characters are rejected), then both new fields
		// equal, then new differs from old.
		String[][] tries = {
				{"654321", "abcdef", "abcdef", "旧密码输入错误"},
				{"123456", "abc", "abc", "密码长度为6-16"},
				{"123456", "abcdefghijklmnopq", "abcdefghijklmnopq", "密码长度为6-16"},
				{"123456", "abcdef", "abcdeg", "两次密码不一致"},
				{"123456", "123456", "123456", "新密码不能与旧密码相同"}};
		for (String[] attempt : tries) {
			type(form, R.id.et_org_password, attempt[0]);
			type(form, R.id.et_new_password, attempt[1]);
			type(form, R.id.et_new_password2, attempt[2]);
			click(form, R.id.bt_confirm_change);
			assertEquals(attempt[3], ShadowToast.getTextOfLatestToast());
			// After every rejected attempt the server's stored hash is unchanged, so no request
			// went out.
			assertEquals(MD5_123456, serverRow("managers", 1).getString("passwd"));
		}
		// The old-password field still holds the correct value from the last attempt, so only the
		// two new fields are retyped.
		type(form, R.id.et_new_password, "abcdef");
		type(form, R.id.et_new_password2, "abcdef");
		click(form, R.id.bt_confirm_change);
		// A successful change sends the user back to sign-in, finishes the form, and leaves the
		// server holding a hash different from MD5_123456.
		next(change, LoginActivity.class);
		assertEquals("e8d034891255c3290cfb2a369f7cf5a2", serverRow("managers", 1).getString("passwd"));
		assertTrue(change.isFinishing());
	}
}

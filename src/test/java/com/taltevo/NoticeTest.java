/*
 * Covers the notice list: opening one into its detail screen, and deleting one from the long-press
 * sheet. It checks paging with a load-more footer, and a pull that puts newer notices on top.
 * Publishing a notice must show it at once and must not duplicate it after the next pull.
 * addNotices seeds notices published by manager 2, so their rows carry that manager's name.
 */
package com.taltevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import com.taltevo.activity.AddNoticeActivity;
import com.taltevo.activity.MainActivity;
import com.taltevo.activity.NoticeActivity;
import com.taltevo.activity.NoticeDetailsActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Notices, publishing a notice. */
public class NoticeTest extends AppTest {

	private static NoticeActivity openNotices() throws Exception {
		MainActivity main = signIn();
		click(view(main), R.id.notice_click_layout);
		return next(main, NoticeActivity.class);
	}

	private static ListView list(Activity activity) {
		return (ListView) activity.findViewById(R.id.problem_list);
	}

	private static void addNotices(int from, int to) throws Exception {
		addRows("notices", from, to, id -> new JSONObject().put("admin_user_id", 2).put("title", "通知" + id)
				.put("content", "内容" + id).put("create_time", "2026-12-11 10:00:00"));
	}

	@Test
	public void listOpensANoticeAndLongPressDeletesOne() throws Exception {
		NoticeActivity notices = openNotices();
		ListView list = list(notices);
		waitForRows(list, 3);
		View first = row(list, 0);
		// A row title joins the title, the create time in brackets and the publisher's name, with
		// two spaces between parts.
		assertEquals("消防演练  [2026-12-10 15:30:00]  [发布人: 王经理]", text(first, R.id.tv_title));
		click(first, R.id.notice_click_layout);
		View details = view(next(notices, NoticeDetailsActivity.class));
		assertEquals("消防演练", text(details, R.id.tv_title));
		assertEquals("下周三下午在中心广场进行消防演练。", text(details, R.id.tv_text));
		assertEquals("发布人：王经理", text(details, R.id.tv_publisher));

		// A long press is handled and opens a sheet. In that sheet the processing option is hidden
		// and the processed option is relabelled delete.
		assertTrue(row(list, 1).findViewById(R.id.notice_click_layout).performLongClick());
		Dialog sheet = ShadowDialog.getLatestDialog();
		assertFalse(shown(sheet.getWindow().getDecorView(), R.id.tv_processing));
		assertEquals("删除", text(sheet.getWindow().getDecorView(), R.id.tv_processed));
		click(sheet.getWindow().getDecorView(), R.id.tv_processed);
		// Deleting removes server row 2, drops the list to two rows and closes the sheet; the
		// third notice moves up to index 1.
		waitForToast("删除成功");
		assertEquals(2, rows(list));
		assertNull(serverRow("notices", 2));
		assertFalse(sheet.isShowing());
		assertTrue(text(row(list, 1), R.id.tv_title).startsWith("停水通知  ["));
	}

	@Test
	public void fullPageEndsWithMoreRowThatLoadsOlderAndPullAddsNewerOnTop() throws Exception {
		// With 25 notices the first page shows 20 plus a "load more" footer at index 20. Loading
		// more adds the last 5, so seeded notice 1 lands at index 24 and the footer reads last
		// page.
		addNotices(4, 25);
		NoticeActivity notices = openNotices();
		ListView list = list(notices);
		waitForRows(list, 21);
		View more = row(list, 20);
		assertEquals("点击加载更多", text(more, R.id.tv_more));
		click(more, R.id.tv_more);
		waitForRows(list, 26);
		assertEquals("停水通知", ((com.taltevo.entity.Problem) list.getAdapter().getItem(24)).getTitle());
		assertEquals("最后一页啦", text(row(list, 25), R.id.tv_more));

		// The pull puts notices 27 and 26 on top of the previous first page, giving 22 notices
		// plus a footer. The footer goes back to "load more", and the older page's rows are gone.
		addNotices(26, 27);
		pull(notices.findViewById(R.id.jelly_refresh_problem));
		waitForRows(list, 23);
		assertTrue(text(row(list, 0), R.id.tv_title).startsWith("通知27  "));
		assertTrue(text(row(list, 1), R.id.tv_title).startsWith("通知26  "));
		assertTrue(text(row(list, 2), R.id.tv_title).startsWith("通知25  "));
		assertEquals("点击加载更多", text(row(list, 22), R.id.tv_more));
		String saved = savedIds("NOTICE");
		// The saved id list runs from 27 down to 8, the newest twenty.
		assertTrue(saved, saved.startsWith("27,26,25,24,") && saved.endsWith(",9,8"));
	}

	@Test
	public void publishedNoticeShowsOnTopAndStaysThereAfterAPull() throws Exception {
		NoticeActivity notices = openNotices();
		ListView list = list(notices);
		waitForRows(list, 3);
		click(view(notices), R.id.tv_right);
		AddNoticeActivity add = next(notices, AddNoticeActivity.class);
		View form = view(add);
		// Title is checked before content; neither rejected tap adds a server row.
		click(form, R.id.bt_publish);
		assertEquals("请输入公告标题", ShadowToast.getTextOfLatestToast());
		type(form, R.id.et_notice_title, "电梯保养");
		click(form, R.id.bt_publish);
		assertEquals("请输入公告内容", ShadowToast.getTextOfLatestToast());
		assertEquals(3, server.rows("notices").size());
		type(form, R.id.et_notice_content, "周五上午保养电梯。");
		click(form, R.id.bt_publish);
		waitFor("published", add::isFinishing);
		assertEquals("电梯保养", serverRow("notices", 4).getString("title"));

		// Delivering the add screen's result to the list inserts the new notice at index 0 with
		// the signed-in account as publisher, before any reload.
		shadowOf(notices).receiveResult(lastIntent, Activity.RESULT_OK, shadowOf(add).getResultIntent());
		assertEquals(4, rows(list));
		assertTrue(text(row(list, 0), R.id.tv_title).startsWith("电梯保养  ["));
		assertTrue(text(row(list, 0), R.id.tv_title).endsWith("[发布人: 王经理]"));

		pull(notices.findViewById(R.id.jelly_refresh_problem));
		// Waits until index 0 holds server id 4. The pull's copy replaces the one built locally,
		// and the list keeps 4 rows with no duplicate.
		waitFor("the pull's reply", () -> "4".equals(((com.taltevo.entity.Problem) list.getAdapter().getItem(0)).getId()));
		assertEquals(4, rows(list));
		assertTrue(text(row(list, 0), R.id.tv_title).startsWith("电梯保养  ["));
		assertTrue(text(row(list, 1), R.id.tv_title).startsWith("消防演练  ["));
	}
}

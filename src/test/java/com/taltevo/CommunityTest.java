/*
 * Tests the community-problem screens through their views. Each test signs in, opens the problem
 * list through openProblems and taps rows, sheets and buttons. It then checks what the screens
 * show and which rows the office server holds. The four seed problems fix the row positions named
 * by the constants. Tests that need longer lists add server rows first, so page sizes and ids can
 * be traced from the seed.
 */
package com.taltevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.taltevo.activity.CommunityProActivity;
import com.taltevo.activity.CommunityProDetailsActivity;
import com.taltevo.activity.CommunityProHandledDetailsActivity;
import com.taltevo.activity.HandledActivity;
import com.taltevo.activity.MainActivity;
import com.taltevo.activity.ReasonActivity;
import com.taltevo.adapter.CommunityProAdapter;
import com.taltevo.view.ImageLoadingDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Community problems, their status changes, their details and comments. */
public class CommunityTest extends AppTest {
	// The seed's problems, newest first: 4 cannot be handled, 3 handled (both pictures), 2 dealing, 1 waiting.
	private static final int CANNOT = 0, HANDLED = 1, DEALING = 2, WAITING = 3;

	/**
	 * Signs in anew and opens the list from the home screen, returning only once the four seed
	 * problems are drawn, so callers can read rows by the position constants.
	 */
	private static CommunityProActivity openProblems() throws Exception {
		MainActivity main = signIn();
		click(view(main), R.id.comm_click_layout);
		CommunityProActivity problems = next(main, CommunityProActivity.class);
		waitForRows(list(problems), 4);
		return problems;
	}

	private static ListView list(Activity activity) {
		return (ListView) activity.findViewById(R.id.problem_list);
	}

	/**
	 * Tapping a row's body opens its action sheet and the latest dialog's views are returned, so
	 * each call must come right after the tap it belongs to.
	 */
	private static View sheet(ListView list, int position) {
		click(row(list, position), R.id.linear_problem);
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	@Test
	public void listShowsStatusTimesAndCommentsPullsLoadsMoreAndEnlargesAPicture() throws Exception {
		CommunityProActivity problems = openProblems();
		ListView list = list(problems);
		View waiting = row(list, WAITING);
		assertEquals("发布人:张三", text(waiting, R.id.tv_publisher));
		assertEquals("待处理", text(waiting, R.id.tv_status));
		assertTrue(text(waiting, R.id.tv_status_time).startsWith("已用时："));
		assertEquals("2", text(waiting, R.id.tv_comment_count));
		assertTrue(shown(waiting, R.id.iv_image));
		// A different row is drawn between drawing the waiting row and tapping it, which checks
		// that the details intent carries the tapped row's own elapsed time and not that of the
		// last row drawn.
		row(list, CANNOT);
		click(waiting, R.id.tv_text);
		next(problems, CommunityProDetailsActivity.class);
		assertEquals("its own time", text(waiting, R.id.tv_status_time), lastIntent.getStringExtra("handled_time"));
		click(waiting, R.id.iv_image);
		Dialog enlarged = ShadowDialog.getLatestDialog();
		assertTrue(enlarged instanceof ImageLoadingDialog && enlarged.isShowing());

		// The 21 added problems plus the 4 seed ones make 25. The first page shows 20 of them,
		// newest first, and a load-more row, so 21 rows. Loading more adds the remaining 5 and a
		// last-page row, giving 26, with seed problem 1 at position 24.
		addRows("questions", 5, 25, id -> new JSONObject().put("user_id", 2).put("text", "问题" + id)
				.put("image", "").put("status", 1).put("reason", "").put("done_image", "").put("done_time", "")
				.put("create_time", "2026-12-11 10:00:00"));
		pull(problems.findViewById(R.id.jelly_refresh_problem));
		waitForRows(list, 21);
		assertEquals("问题25", text(row(list, 0), R.id.tv_text));
		assertEquals("点击加载更多", text(row(list, 20), R.id.tv_more));
		click(row(list, 20), R.id.tv_more);
		waitForRows(list, 26);
		assertEquals("3栋门口路灯不亮。", text(row(list, 24), R.id.tv_text));
		assertEquals("最后一页啦", text(row(list, 25), R.id.tv_more));
		// The test ends with the server stopped, so a pull must show the connection toast and stop
		// its loading view.
		pullFails(problems.findViewById(R.id.jelly_refresh_problem));
	}

	@Test
	public void badgesTimesAndActionSheetsFollowTheStatus() throws Exception {
		ListView list = list(openProblems());
		View cannot = row(list, CANNOT);
		assertEquals("暂时无法处理", text(cannot, R.id.tv_status));
		assertEquals("理由：场地不足，暂无法增加", text(cannot, R.id.tv_reason));
		assertTrue(shown(cannot, R.id.mData_reason));
		assertEquals("总用时：2天", text(cannot, R.id.tv_status_time));
		View handled = row(list, HANDLED);
		assertEquals("已处理", text(handled, R.id.tv_status));
		assertTrue(shown(handled, R.id.iv_image_new));
		assertEquals("总用时：1天", text(handled, R.id.tv_status_time));
		assertEquals("正在处理", text(row(list, DEALING), R.id.tv_status));
		assertFalse(shown(row(list, DEALING), R.id.mData_reason));

		// Each sheet is checked for the entries its status offers: waiting can start or refuse,
		// dealing and refused can be marked handled, and handled opens its details.
		View sheet = sheet(list, WAITING);
		assertNotNull(sheet.findViewById(R.id.tv_processing));
		assertNotNull(sheet.findViewById(R.id.tv_processed_dont));
		sheet = sheet(list, DEALING);
		assertNull(sheet.findViewById(R.id.tv_processing));
		assertNotNull(sheet.findViewById(R.id.tv_processed));
		sheet = sheet(list, HANDLED);
		assertNull(sheet.findViewById(R.id.tv_processed));
		assertNotNull(sheet.findViewById(R.id.tv_processed_details));
		sheet = sheet(list, CANNOT);
		assertNull(sheet.findViewById(R.id.tv_processing));
		assertNotNull(sheet.findViewById(R.id.tv_processed));
	}

	@Test
	public void daysBetweenCutsToWholeDaysHoursOrMinutes() {
		// Each pair of times must give the same text from all three daysBetween methods. Under an
		// hour counts minutes. Under a day counts whole hours, cut down: 1 h 30 min gives 1 hour
		// and 23 h 59 min gives 23 hours. Beyond a day counts whole days: 2 days 5 hours gives 2
		// days.
		String[][] cases = {{"2026-12-01 10:00:00", "2026-12-01 10:59:00", "59分钟"},
				{"2026-12-01 10:00:00", "2026-12-01 11:30:00", "1小时"},
				{"2026-12-01 10:00:00", "2026-12-02 09:59:00", "23小时"},
				{"2026-12-01 10:00:00", "2026-12-03 15:00:00", "2天"}};
		for (String[] c : cases) {
			assertEquals(c[2], CommunityProAdapter.daysBetween(c[0], c[1]));
			assertEquals(c[2], CommunityProDetailsActivity.daysBetween(c[0], c[1]));
			assertEquals(c[2], CommunityProHandledDetailsActivity.daysBetween(c[0], c[1]));
		}
	}

	@Test
	public void startDealingMarkHandledAndCannotHandleWithAReason() throws Exception {
		CommunityProActivity problems = openProblems();
		ListView list = list(problems);
		click(sheet(list, WAITING), R.id.tv_processing);
		waitFor("dealing", () -> text(row(list, WAITING), R.id.tv_status).equals("正在处理"));
		// Each step here checks both the redrawn row and the status stored on the server.
		assertEquals(2, serverRow("questions", 1).getInt("status"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		click(sheet(list, WAITING), R.id.tv_processed);
		HandledActivity handled = next(problems, HandledActivity.class);
		assertEquals("1", lastIntent.getStringExtra("qid"));
		click(view(handled), R.id.bt_commit);
		waitForToast("处理成功");
		assertTrue(handled.isFinishing());
		assertEquals(3, serverRow("questions", 1).getInt("status"));
		assertFalse(serverRow("questions", 1).getString("done_time").isEmpty());

		// Question 2 is set back to waiting before the list is reopened, so its sheet is the
		// waiting one, which holds the cannot-be-handled entry.
		serverRow("questions", 2).put("status", 1);
		CommunityProActivity again = openProblems();
		click(sheet(list(again), DEALING), R.id.tv_processed_dont);
		ReasonActivity reason = next(again, ReasonActivity.class);
		type(view(reason), R.id.et_text, "需要业委会同意");
		click(view(reason), R.id.bt_commit);
		waitFor("closed", reason::isFinishing);
		assertEquals(4, serverRow("questions", 2).getInt("status"));
		assertEquals("需要业委会同意", serverRow("questions", 2).getString("reason"));
	}

	@Test
	public void detailsShowCommentsPostOneAndLoadOlderOnes() throws Exception {
		// Comments 3 to 23 join the seed's two on problem 1, making 23 in all. The first page
		// shows 20 and a load-more row. Loading more adds the last 3 and a last-page row to make
		// 24, with the oldest seed comment at position 22.
		addRows("comments", 3, 23, id -> new JSONObject().put("question_id", 1).put("user_type", "2")
				.put("user_id", 2).put("content", "评论" + id).put("create_time", "2026-12-11 22:00:00"));
		CommunityProActivity problems = openProblems();
		click(row(list(problems), WAITING), R.id.tv_text);
		CommunityProDetailsActivity details = next(problems, CommunityProDetailsActivity.class);
		View screen = view(details);
		assertEquals("3栋门口路灯不亮。", text(screen, R.id.tv_text));
		assertEquals("待处理", text(screen, R.id.tv_status));
		ListView comments = (ListView) screen.findViewById(R.id.listview_commnet);
		waitForRows(comments, 21);
		assertEquals("评论23", text(row(comments, 0), R.id.tv_getComment));
		assertEquals("李四", text(row(comments, 0), R.id.tv_nickname));
		assertEquals("点击加载更多", text(row(comments, 20), R.id.tv_more));
		click(row(comments, 20), R.id.tv_more);
		waitForRows(comments, 24);
		assertEquals("晚上走路很不方便。", text(row(comments, 22), R.id.tv_getComment));
		assertEquals("最后一页啦", text(row(comments, 23), R.id.tv_more));

		View send = screen.findViewById(R.id.bt_send);
		// An empty reply is refused with a toast and must leave the send button usable.
		click(screen, R.id.bt_send);
		waitForToast("评论内容不能为空");
		assertTrue(send.isEnabled() && send.isClickable());
		type(screen, R.id.et_replytext, "明早处理。");
		click(screen, R.id.bt_send);
		waitFor("the new comment", () -> text(row(comments, 0), R.id.tv_getComment).equals("明早处理。"));
		assertEquals("王经理", text(row(comments, 0), R.id.tv_nickname));
		// The new comment gets id 24, after the 23 stored. It carries user_id and user_type "1"
		// for the signed-in staff member, unlike the added comments.
		JSONObject posted = serverRow("comments", 24);
		assertEquals("1", posted.getString("user_id"));
		assertEquals("1", posted.getString("user_type"));
		assertEquals("", text(screen, R.id.et_replytext));
		assertTrue(send.isEnabled() && send.isClickable());
	}

	@Test
	public void handledDetailsShowBothPicturesAndTakeAComment() throws Exception {
		CommunityProActivity problems = openProblems();
		// Tapping the comment count of the handled row opens the handled-problem details for
		// question 3. That question has no comments yet, so the first posted one is comment 3 and
		// the only row.
		click(row(list(problems), HANDLED), R.id.tv_comment_count);
		CommunityProHandledDetailsActivity details = next(problems, CommunityProHandledDetailsActivity.class);
		View screen = view(details);
		assertEquals("已处理", text(screen, R.id.tv_status));
		assertTrue(shown(screen, R.id.iv_image_new));
		type(screen, R.id.et_replytext, "已修复，请查看。");
		click(screen, R.id.bt_send);
		ListView comments = (ListView) screen.findViewById(R.id.listview_commnet);
		waitForRows(comments, 1);
		assertEquals("已修复，请查看。", text(row(comments, 0), R.id.tv_getComment));
		assertEquals("3", serverRow("comments", 3).getString("question_id"));

		// A second details screen opens on another problem; back on the first, a comment still
		// goes to the first one.
		Robolectric.buildActivity(CommunityProHandledDetailsActivity.class,
				new Intent(lastIntent).putExtra("question_id", "4")).setup();
		settle();
		type(screen, R.id.et_replytext, "再次确认。");
		click(screen, R.id.bt_send);
		waitForRows(comments, 2);
		// Comment 4 still names question 3, so each details screen keeps its own question id
		// instead of taking the latest screen's.
		assertEquals("3", serverRow("comments", 4).getString("question_id"));
	}
}

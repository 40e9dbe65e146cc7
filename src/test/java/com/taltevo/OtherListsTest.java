/*
 * Covers the owners' suggestion list and the lift-problem list, which page and refresh like the
 * other lists. It also covers the photo-view screen. Each list test seeds 25 rows to force a
 * 20-row first page with a footer, loads the older 5, and checks that a pull keeps newer rows on
 * top.
 */
package com.taltevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.bm.library.PhotoView;
import com.taltevo.activity.CommunityAdviceActivity;
import com.taltevo.activity.LiftProActivity;
import com.taltevo.activity.MainActivity;
import com.taltevo.activity.TestActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Owners' suggestions, lift problems, the photo view screen. */
public class OtherListsTest extends AppTest {

	@Test
	public void suggestionsShowCategoryPullAndLoadMore() throws Exception {
		MainActivity main = signIn();
		click(view(main), R.id.advice_click_layout);
		CommunityAdviceActivity advice = next(main, CommunityAdviceActivity.class);
		ListView list = (ListView) advice.findViewById(R.id.problem_list);
		waitForRows(list, 3);
		View first = row(list, 0);
		// A suggestion row shows its category in the building-number view and the owner's nickname
		// after the publisher label; the status view is hidden.
		assertEquals("小区活动", text(first, R.id.tv_buliding_no));
		assertEquals("发布人:王五", text(first, R.id.tv_publisher));
		assertEquals("春节可以组织业主联欢会。", text(first, R.id.tv_text));
		assertFalse(shown(first, R.id.tv_status));

		addRows("suggestions", 4, 25, id -> new JSONObject().put("user_id", 1).put("category", "安全管理")
				.put("text", "建议" + id).put("create_time", "2026-12-11 10:00:00"));
		pull(advice.findViewById(R.id.jelly_refresh_problem));
		// The pull reloads from the top, so the newest suggestion, 25, is at index 0 and the
		// footer at index 20.
		waitForRows(list, 21);
		assertEquals("建议25", text(row(list, 0), R.id.tv_text));
		click(row(list, 20), R.id.tv_more);
		waitForRows(list, 26);
		assertEquals("建议在中心广场多种些树。", text(row(list, 24), R.id.tv_text));
		assertEquals("最后一页啦", text(row(list, 25), R.id.tv_more));
		pullFails(advice.findViewById(R.id.jelly_refresh_problem));
	}

	@Test
	public void liftProblemsLoadOlderOnTheMoreRowAndPullNewerOnTop() throws Exception {
		signIn();
		// The lift list is built straight from an explicit intent instead of a tile; signIn runs
		// first so a user is signed in before the screen loads.
		ListView shortList = (ListView) Robolectric.buildActivity(LiftProActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), LiftProActivity.class)).setup().get()
				.findViewById(R.id.problem_list);
		// Only two lift problems are seeded, fewer than a page.
		waitForRows(shortList, 2);
		assertEquals("电梯按钮失灵。", text(row(shortList, 1), R.id.tv_text_service));

		RowMaker lift = id -> new JSONObject().put("building_no", "2栋").put("lift_no", "1号梯").put("nickname", "张三")
				.put("text", "电梯问题" + id).put("image", "").put("status", 1).put("create_time", "2026-12-11 10:00:00");
		addRows("lift_questions", 3, 25, lift);
		LiftProActivity lifts = Robolectric.buildActivity(LiftProActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), LiftProActivity.class)).setup().get();
		ListView list = (ListView) lifts.findViewById(R.id.problem_list);
		// A second screen built after adding rows 3 to 25 loads a 20-row first page plus footer.
		waitForRows(list, 21);
		assertEquals("电梯问题25", text(row(list, 0), R.id.tv_text_service));
		click(row(list, 20), R.id.tv_more);
		waitForRows(list, 26);
		assertEquals("电梯运行有异响。", text(row(list, 23), R.id.tv_text_service));
		// Index 23 holds a seeded problem that has an image, so its image view is shown.
		assertTrue(shown(row(list, 23), R.id.iv_image_service));
		assertEquals("最后一页啦", text(row(list, 25), R.id.tv_more));

		addRows("lift_questions", 26, 26, lift);
		pull(lifts.findViewById(R.id.jelly_refresh_problem));
		// After one newer row the list holds 21 problems plus footer, with 26 above 25. The saved
		// ids run 26 down to 7, the newest twenty.
		waitForRows(list, 22);
		assertEquals("电梯问题26", text(row(list, 0), R.id.tv_text_service));
		assertEquals("电梯问题25", text(row(list, 1), R.id.tv_text_service));
		String saved = savedIds("LIFT_PRO");
		assertTrue(saved, saved.startsWith("26,25,24,") && saved.endsWith(",8,7"));
	}

	@Test
	public void photoViewScreenShowsAPhoto() {
		// TestActivity's view with id test must be a PhotoView that already has a drawable and is
		// visible.
		TestActivity photo = Robolectric.buildActivity(TestActivity.class).setup().get();
		ImageView view = (ImageView) photo.findViewById(R.id.test);
		assertTrue(view instanceof PhotoView);
		assertNotNull(view.getDrawable());
		assertTrue(view.isShown());
	}
}

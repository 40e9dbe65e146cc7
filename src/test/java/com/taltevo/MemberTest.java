/*
 * Covers the staff-member and owner lists reached from the home tiles. Both lists disable and
 * restore a row after a confirm dialog, add newer rows on top on a pull, and load older rows
 * through a footer row in pages of 20. It also covers the add-member form's checks in order and
 * the edit form's role boxes. The helpers open a list from a signed-in home screen, press the
 * positive button of the latest alert dialog, and seed extra manager rows on the server.
 */
package com.taltevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.taltevo.activity.AddMemberActivity;
import com.taltevo.activity.EditMemberActivity;
import com.taltevo.activity.MainActivity;
import com.taltevo.activity.MangerActivity;
import com.taltevo.activity.OwnerActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Staff members, adding and editing one, owners. */
public class MemberTest extends AppTest {

	/**
	 * Signs in with the default account, taps the given home tile and returns the activity that
	 * next builds from the started intent.
	 */
	private static <T extends Activity> T open(int tile, Class<T> type) throws Exception {
		MainActivity main = signIn();
		click(view(main), tile);
		return next(main, type);
	}

	/**
	 * The dialog title joins the action and the row's name, so checking it shows which row the
	 * confirm applies to before pressing the positive button.
	 */
	private static void confirm(String title) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, org.robolectric.Shadows.shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private static void addManagers(int from, int to) throws Exception {
		// Phone suffix 10 + id keeps each seeded phone distinct; role "4" and status 1 make each
		// row an active member with a single role.
		addRows("managers", from, to, id -> new JSONObject().put("phone", "137000000" + (10 + id)).put("passwd", "x")
				.put("realname", "成员" + id).put("headimg", "").put("role", "4").put("status", 1));
	}

	@Test
	public void staffListDeletesRestoresAndOpensAMemberToEdit() throws Exception {
		MangerActivity managers = open(R.id.manager_click_layout, MangerActivity.class);
		ListView list = (ListView) managers.findViewById(R.id.member_list);
		waitForRows(list, 3);
		View li = row(list, 1);
		assertEquals("李客服", text(li, R.id.tv_nickname));
		// For staff rows the building-number view holds the role labels joined by a space: role
		// "1,2" gives two labels.
		assertEquals("公告 电梯问题", text(li, R.id.tv_building_no));
		assertEquals("删除", text(li, R.id.bt_delete));
		click(li, R.id.bt_delete);
		confirm("确认删除:李客服");
		// Confirming flips the button to restore and sets the server row's status from 1 to 2.
		waitFor("disabled", () -> text(row(list, 1), R.id.bt_delete).equals("恢复"));
		assertEquals(2, serverRow("managers", 2).getInt("status"));
		// The list is newest first, so row 0 is server row 3, which is seeded disabled and shows
		// restore; restoring sets its status back to 1.
		assertEquals("恢复", text(row(list, 0), R.id.bt_delete));
		click(row(list, 0), R.id.bt_delete);
		confirm("确认恢复:赵师傅");
		waitFor("restored", () -> text(row(list, 0), R.id.bt_delete).equals("删除"));
		assertEquals(1, serverRow("managers", 3).getInt("status"));

		click(row(list, 1), R.id.member_click_layout);
		next(managers, EditMemberActivity.class);
		// Opening a member passes its id and raw role string to the edit screen as string extras.
		assertEquals("2", lastIntent.getStringExtra("id"));
		assertEquals("1,2", lastIntent.getStringExtra("role"));
	}

	@Test
	public void staffPullPutsNewerOnTopAndMoreRowLoadsOlder() throws Exception {
		MangerActivity managers = open(R.id.manager_click_layout, MangerActivity.class);
		ListView list = (ListView) managers.findViewById(R.id.member_list);
		waitForRows(list, 3);
		addManagers(4, 4);
		View refresh = managers.findViewById(R.id.jelly_refresh_member);
		pull(refresh);
		waitForRows(list, 4);
		// The new member 4 appears at index 0; its single role "4" shows as one label.
		assertEquals("成员4", text(row(list, 0), R.id.tv_nickname));
		assertEquals("建议", text(row(list, 0), R.id.tv_building_no));
		assertEquals("赵师傅", text(row(list, 1), R.id.tv_nickname));
		// The saved id list for MANAGER follows the list order, newest first.
		assertEquals("4,3,2,1", savedIds("MANAGER"));

		// Server now has 25 staff. A pull shows the first page of 20 (ids 25 to 6) plus a footer
		// row, 21 in all. The footer loads ids 5 to 1 at indexes 20 to 24, and the footer moves to
		// index 25 with the last-page text.
		addManagers(5, 25);
		pull(refresh);
		waitForRows(list, 21);
		assertEquals("成员25", text(row(list, 0), R.id.tv_nickname));
		click(row(list, 20), R.id.tv_more);
		waitForRows(list, 26);
		assertEquals("成员5", text(row(list, 20), R.id.tv_nickname));
		assertEquals("王经理", text(row(list, 24), R.id.tv_nickname));
		assertEquals("最后一页啦", text(row(list, 25), R.id.tv_more));
	}

	@Test
	public void addMemberChecksInOrderThenAddsWithTheLastSixDigitsAsPassword() throws Exception {
		MangerActivity managers = open(R.id.manager_click_layout, MangerActivity.class);
		click(view(managers), R.id.tv_right);
		AddMemberActivity add = next(managers, AddMemberActivity.class);
		View form = view(add);
		// The lift box is hidden in this form, yet checking it below still adds its role digit.
		assertFalse(shown(form, R.id.cb_lift_pro_check));
		// The checks run in order: phone first, then a name of at least two characters ("周" alone
		// is rejected), then at least one role box.
		click(form, R.id.bt_confirm);
		assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
		type(form, R.id.et_phone, "13612345678");
		click(form, R.id.bt_confirm);
		assertEquals("请输入用户姓名", ShadowToast.getTextOfLatestToast());
		type(form, R.id.et_realname, "周");
		click(form, R.id.bt_confirm);
		assertEquals("请输入用户姓名", ShadowToast.getTextOfLatestToast());
		type(form, R.id.et_realname, "周工");
		click(form, R.id.bt_confirm);
		assertEquals("请至少选择一项权限", ShadowToast.getTextOfLatestToast());
		// No rejected tap reached the server: it still holds the three seeded staff.
		assertEquals(3, server.rows("managers").size());
		((CheckBox) form.findViewById(R.id.cb_notice_manager)).setChecked(true);
		((CheckBox) form.findViewById(R.id.cb_lift_pro_check)).setChecked(true);
		((CheckBox) form.findViewById(R.id.cb_comm_pro_check)).setChecked(true);
		click(form, R.id.bt_confirm);
		waitForToast("添加成功");
		assertTrue(add.isFinishing());
		JSONObject added = serverRow("managers", 4);
		assertEquals("13612345678", added.getString("phone"));
		assertEquals("周工", added.getString("realname"));
		assertEquals("1,2,3", added.getString("role"));
		// The password sent is the hash of the phone's last six digits: 13612345678 gives 345678.
		assertEquals("5b181339ed519dc477b8dd005585e612", added.getString("passwd")); // MD5 of "345678"
	}

	@Test
	public void editMemberShowsItsRolesAndSavesNewOnes() throws Exception {
		MangerActivity managers = open(R.id.manager_click_layout, MangerActivity.class);
		ListView list = (ListView) managers.findViewById(R.id.member_list);
		waitForRows(list, 3);
		click(row(list, 1), R.id.member_click_layout);
		EditMemberActivity edit = next(managers, EditMemberActivity.class);
		View form = view(edit);
		assertEquals("13800000002", text(form, R.id.tv_phone));
		// The boxes follow role-digit order 1 to 5, so a member with "1,2" opens with only the
		// first two checked.
		int[] boxes = {R.id.cb_notice_manager, R.id.cb_lift_pro_check, R.id.cb_comm_pro_check, R.id.cb_anvice_check, R.id.cb_user_control};
		boolean[] checked = {true, true, false, false, false};
		for (int i = 0; i < boxes.length; i++) {
			assertEquals(checked[i], ((CheckBox) form.findViewById(boxes[i])).isChecked());
			((CheckBox) form.findViewById(boxes[i])).setChecked(false);
		}
		// With every box unchecked, save is rejected before any request.
		click(form, R.id.bt_save);
		assertEquals("请至少选择一项权限", ShadowToast.getTextOfLatestToast());
		((CheckBox) form.findViewById(R.id.cb_comm_pro_check)).setChecked(true);
		((CheckBox) form.findViewById(R.id.cb_user_control)).setChecked(true);
		click(form, R.id.bt_save);
		waitForToast("修改成功");
		assertTrue(edit.isFinishing());
		// Checking the third and fifth boxes saves role "3,5" to the server row.
		assertEquals("3,5", serverRow("managers", 2).getString("role"));
	}

	@Test
	public void ownersBanRestorePullAndLoadMore() throws Exception {
		OwnerActivity owners = open(R.id.owner_click_layout, OwnerActivity.class);
		ListView list = (ListView) owners.findViewById(R.id.owner_list);
		waitForRows(list, 3);
		View li = row(list, 1);
		assertEquals("李四", text(li, R.id.tv_nickname));
		// Owner rows show building and house number joined by a space, and their disable button
		// reads ban instead of delete.
		assertEquals("5栋 802", text(li, R.id.tv_building_no));
		assertEquals("封号", text(li, R.id.bt_delete));
		click(li, R.id.bt_delete);
		confirm("确认封号:李四");
		waitFor("banned", () -> text(row(list, 1), R.id.bt_delete).equals("恢复"));
		// The same status values apply to owners: 2 after a ban, 1 after a restore.
		assertEquals(2, serverRow("users", 2).getInt("status"));
		click(row(list, 0), R.id.bt_delete);
		confirm("确认恢复:王五");
		waitFor("restored", () -> text(row(list, 0), R.id.bt_delete).equals("封号"));
		assertEquals(1, serverRow("users", 3).getInt("status"));

		// Phone suffix 1000 + id keeps the seeded owners' phones distinct.
		RowMaker owner = id -> new JSONObject().put("phone", "1390000" + (1000 + id)).put("nickname", "业主" + id)
				.put("headimg", "").put("building_no", id + "栋").put("house_no", "101").put("status", 1);
		addRows("users", 4, 4, owner);
		View refresh = owners.findViewById(R.id.jelly_refresh_owner);
		pull(refresh);
		waitForRows(list, 4);
		assertEquals("业主4", text(row(list, 0), R.id.tv_nickname));
		assertEquals("4,3,2,1", savedIds("OWNER"));
		addRows("users", 5, 25, owner);
		pull(refresh);
		// As with staff, 25 owners give a page of 20 plus a footer; loading more adds 5, and
		// seeded owner 1 ends at index 24.
		waitForRows(list, 21);
		click(row(list, 20), R.id.tv_more);
		waitForRows(list, 26);
		assertEquals("张三", text(row(list, 24), R.id.tv_nickname));
		assertEquals("最后一页啦", text(row(list, 25), R.id.tv_more));
	}
}

/*
 * Covers the service list and its detail screen with delete after a confirm dialog. It also covers
 * publishing a service as text alone, with an album photo, or with a camera photo. The camera path
 * needs a runtime permission and must survive the screen being recreated. picture writes a small
 * JPEG used as both album and camera output; MediaScan answers the media provider call made for a
 * camera file. The last test pins calculateInSampleSize.
 */
package com.taltevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import com.taltevo.activity.MainActivity;
import com.taltevo.activity.PubServiceActivity;
import com.taltevo.activity.ServiceActivity;
import com.taltevo.activity.ServiceDetailsActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Services, publishing a service, service details and delete. */
public class ServiceTest extends AppTest {

	private static ServiceActivity openServices() throws Exception {
		MainActivity main = signIn();
		click(view(main), R.id.service_click_layout);
		return next(main, ServiceActivity.class);
	}

	private static ListView list(Activity activity) {
		return (ListView) activity.findViewById(R.id.service_list);
	}

	@Test
	public void listPullsLoadsMoreAndOpensAService() throws Exception {
		ServiceActivity services = openServices();
		ListView list = list(services);
		waitForRows(list, 2);
		View first = row(list, 0);
		assertEquals("快递代收点已设在1栋大堂。", text(first, R.id.tv_text_service));
		// The first seeded service has an image and the second has none; the image view's
		// visibility follows that.
		assertTrue(shown(first, R.id.iv_image_service));
		assertFalse(shown(row(list, 1), R.id.iv_image_service));

		addRows("services", 3, 25, id -> new JSONObject().put("user_id", 1).put("text", "服务" + id)
				.put("image", "").put("status", 1).put("create_time", "2026-12-11 10:00:00"));
		pull(services.findViewById(R.id.jelly_refresh_problem));
		waitForRows(list, 21);
		// The 23 added services have empty images. The pull puts 25 first, and the page holds 20
		// rows plus a footer.
		assertEquals("服务25", text(row(list, 0), R.id.tv_text_service));
		click(row(list, 20), R.id.tv_more);
		waitForRows(list, 26);
		assertEquals("提供家电维修上门服务，电话联系物业前台。", text(row(list, 24), R.id.tv_text_service));
		assertEquals("最后一页啦", text(row(list, 25), R.id.tv_more));

		// After loading more, indexes 0 to 22 are ids 25 to 3, so index 23 is seeded service 2,
		// the one with an image; its id goes to the detail screen as a string extra.
		click(row(list, 23), R.id.service_click_layout);
		View details = view(next(services, ServiceDetailsActivity.class));
		assertEquals("快递代收点已设在1栋大堂。", text(details, R.id.tv_text_service));
		assertTrue(shown(details, R.id.iv_image_service));
		assertEquals("2", lastIntent.getStringExtra("id"));
		pullFails(services.findViewById(R.id.jelly_refresh_problem));
	}

	@Test
	public void detailsDeleteOnlyAfterConfirming() throws Exception {
		ServiceActivity services = openServices();
		waitForRows(list(services), 2);
		click(row(list(services), 1), R.id.service_click_layout);
		ServiceDetailsActivity details = next(services, ServiceDetailsActivity.class);
		assertFalse(shown(view(details), R.id.iv_image_service));
		click(view(details), R.id.bt_delete);
		// The confirm dialog may appear after a short delay, so the test polls for it.
		waitFor("the confirm dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog cancel = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认删除此条吗？", shadowOf(cancel).getTitle().toString());
		// Cancelling sends nothing: the server row remains and the detail screen stays open.
		cancel.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		settle();
		assertNotNull(serverRow("services", 1));
		assertFalse(details.isFinishing());

		click(view(details), R.id.bt_delete);
		// A new dialog is awaited by identity, so the cancelled one is not pressed again.
		waitFor("a new confirm dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != cancel);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForToast("删除成功");
		assertTrue(details.isFinishing());
		assertNull(serverRow("services", 1));
	}

	/**
	 * Creates the parent folders, then writes a 40 by 30 solid blue bitmap as a JPEG at quality
	 * 90. The 40 pixel width is what the upload check reads back.
	 */
	private static File picture(File file) throws Exception {
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	@Test
	public void publishTextOnlyAndNothingWhenEmpty() throws Exception {
		ServiceActivity services = openServices();
		waitForRows(list(services), 2);
		click(view(services), R.id.tv_right);
		PubServiceActivity publish = next(services, PubServiceActivity.class);
		// Publishing with empty text does nothing: after settle the screen is still open.
		click(view(publish), R.id.bt_publish);
		settle();
		assertFalse(publish.isFinishing());
		type(view(publish), R.id.et_text, "周末免费磨刀。");
		click(view(publish), R.id.bt_publish);
		waitFor("published", publish::isFinishing);
		assertEquals("周末免费磨刀。", serverRow("services", 3).getString("text"));
		// A text-only service is stored with an empty image string.
		assertEquals("", serverRow("services", 3).getString("image"));
		// Returning the publish result puts the new service at index 0 of the list.
		shadowOf(services).receiveResult(lastIntent, Activity.RESULT_OK, shadowOf(publish).getResultIntent());
		assertEquals("周末免费磨刀。", text(row(list(services), 0), R.id.tv_text_service));
	}

	@Test
	public void publishAPhotoFromTheAlbumSendsItAsAFile() throws Exception {
		ServiceActivity services = openServices();
		click(view(services), R.id.tv_right);
		PubServiceActivity publish = next(services, PubServiceActivity.class);
		click(view(publish), R.id.bt_image);
		// The image chooser dialog's second item is the album; it starts an ACTION_PICK request
		// for a result.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(publish).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File photo = picture(new File(RuntimeEnvironment.getApplication().getCacheDir(), "album.jpg"));
		// Returning a file Uri shows the preview and hides the add-image button.
		shadowOf(publish).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		assertTrue(shown(view(publish), R.id.image));
		assertFalse(shown(view(publish), R.id.bt_image));

		click(view(publish), R.id.bt_publish);
		waitFor("published", publish::isFinishing);
		String image = serverRow("services", 3).getString("image");
		// The server stores the upload under upload/ with a .jpg name. Reading it back from
		// AppContext.URL and decoding gives width 40, so the file's bytes were sent.
		assertTrue(image, image.startsWith("upload/") && image.endsWith(".jpg"));
		try (InputStream in = new URL(com.taltevo.context.AppContext.URL + image).openStream()) {
			Bitmap sent = BitmapFactory.decodeStream(in);
			assertEquals(40, sent.getWidth());
		}
	}

	/** The media provider's file scan, which a camera request for a file goes through: it answers with that file. */
	public static class MediaScan extends ContentProvider {
		/**
		 * Returns a Bundle whose EXTRA_STREAM is a file Uri for the path given in arg.
		 */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		/**
		 * The other provider operations answer null or zero.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void cameraPhotoIsShownAfterThePermissionIsGranted() throws Exception {
		// MediaScan is registered under the media authority before the screen asks for a camera
		// file.
		Robolectric.setupContentProvider(MediaScan.class, "media");
		ServiceActivity services = openServices();
		click(view(services), R.id.tv_right);
		PubServiceActivity publish = next(services, PubServiceActivity.class);
		click(view(publish), R.id.bt_image);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Without the CAMERA permission, choosing the camera item starts a permission request, not
		// the camera.
		assertEquals("the permission is asked for, not the camera", "android.content.pm.action.REQUEST_PERMISSIONS",
				shadowOf(publish).getNextStartedActivityForResult().intent.getAction());

		shadowOf(publish).grantPermissions(Manifest.permission.CAMERA);
		click(view(publish), R.id.bt_image);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = shadowOf(publish).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// After the grant, the camera intent carries an EXTRA_OUTPUT Uri whose parent folder
		// already exists.
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertTrue("the camera's folder is there", new File(output.getPath()).getParentFile().isDirectory());
		picture(new File(output.getPath()));
		// The camera result comes back with null data, so the screen must read the photo from the
		// output Uri it chose itself.
		shadowOf(publish).receiveResult(camera, Activity.RESULT_OK, null);
		assertTrue(shown(view(publish), R.id.image));
		assertFalse(shown(view(publish), R.id.bt_image));

		// The screen is destroyed while the camera is open, and made again from its saved state.
		Bundle state = new Bundle();
		// The activity is saved and rebuilt from that state, then given the same camera result.
		// The new screen still shows the photo, so the output path must live in the saved state.
		InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(publish, state);
		PubServiceActivity again = Robolectric.buildActivity(PubServiceActivity.class).setup(state).get();
		shadowOf(again).receiveResult(camera, Activity.RESULT_OK, null);
		assertTrue(shown(view(again), R.id.image));
	}

	@Test
	public void inSampleSizeKeepsBothSidesAtLeastTheRequestedSize() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Each case is width, height and expected sample for a 480 by 800 request: the largest
		// sample keeping both sides at or above the request, at least 1. For 3000 by 4000, 5 gives
		// 600 by 800, while 6 would make the height 666. 4800 by 900 gives 1 because 900 / 800 is
		// below 2, and images smaller than the request also give 1.
		int[][] cases = {{3000, 4000, 5}, {400, 700, 1}, {480, 800, 1}, {960, 1600, 2}, {4800, 900, 1}};
		for (int[] c : cases) {
			options.outWidth = c[0];
			options.outHeight = c[1];
			assertEquals(c[0] + "x" + c[1], c[2], PubServiceActivity.calculateInSampleSize(options, 480, 800));
		}
	}
}

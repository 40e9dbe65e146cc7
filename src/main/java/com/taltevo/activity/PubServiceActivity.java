/*
 * Lets the user write a service post made of text and an optional picture, and uploads it to the
 * server. A picture comes from the gallery or from the camera. A gallery picture is decoded at
 * reduced size and recompressed into the image_compress folder, while the camera writes straight
 * into that folder, so in both cases targetpath names the file that is shown and uploaded. onClick
 * opens the choosers, onActivityResult and onRequestPermissionsResult complete them, and
 * publishService sends the form. filePath and targetpath are shared across these callbacks and
 * kept in the saved instance state, so a recreated activity can still finish a pending camera
 * result.
 */
package com.taltevo.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.taltevo.R;
import com.taltevo.activity.base.BaseActivity;
import com.taltevo.context.AppContext;
import com.taltevo.util.BitmapHelper;
import com.taltevo.view.DrawableHorizontalButton;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的——服务————发布页面
 *
 */
public class PubServiceActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Serves as the camera permission request code. Because REQUEST_CODE_CAPTURE_CAMEIA also holds
	 * 1, the camera result is handled under this same case in onActivityResult.
	 */
	private static final int TAKE_PHOTO_REQUEST_CODE = 1;
	private TextView tv_title_name, tv_back;
	private Bitmap bitmap;
	private DrawableHorizontalButton bt_image;
	private EditText et_text;
	private AlertDialog.Builder builder;
	private Dialog dialog;
	private Context context;
	private Button bt_publish;
	/**
	 * Timestamp file name ending in .jpg, shared by the original path and the compressed path.
	 */
	private String mPictureFile = "";
	/**
	 * Path of the chosen image: the gallery file, or for the camera a path in the original-photo
	 * folder that is only logged.
	 */
	private String filePath = "";
	/**
	 * Path of the compressed file that is displayed and uploaded; when it is empty or the file is
	 * missing, the post has no picture.
	 */
	private String targetpath = "";
	// 拍照选择图片 相册选择图片的code
	private final int REQUEST_CODE_PICK_IMAGE = 0;
	private ImageView image;
	private final int REQUEST_CODE_CAPTURE_CAMEIA = 1;
	private final String TAG = "add linquan test ------ ";
	/**
	 * One endpoint serves every request; the t body parameter selects the server action.
	 */
	private String Url = AppContext.URL + "index.php";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pub_service);
		// Kept so the dialog listeners can pass this activity to the permission helpers.
		context = this;
		tv_title_name = (TextView) findViewById(R.id.tv_title_name);
		tv_title_name.setText("发布服务");
		tv_back = (TextView) findViewById(R.id.tv_back);
		tv_back.setVisibility(View.VISIBLE);
		tv_back.setOnClickListener(this);
		bt_image = (DrawableHorizontalButton) findViewById(R.id.bt_image);
		bt_image.setOnClickListener(this);
		bt_publish = (Button) findViewById(R.id.bt_publish);
		bt_publish.setOnClickListener(this);
		et_text = (EditText) findViewById(R.id.et_text);
		image = (ImageView) findViewById(R.id.image);
		image.setOnClickListener(this);
	}



	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_back:
			// Hides the soft keyboard before the page closes.
			hintKbTwo();
			this.finish();

			break;
		case R.id.bt_image: // 选择或者拍摄图片

			builder = new AlertDialog.Builder(this);
			builder.setItems(new String[] { "拍照", "从手机相册选择" },
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Item 0 takes a photo and item 1 picks from the album, matching the
							// order of the items array.
							if (whichButton == 0) {
								/***
								 * 判断是否大于API23
								 */
								if (Build.VERSION.SDK_INT >= 23) {
									//如果没有权限申请权限
									if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED) {
										// When permission is missing, only the request is made; the
										// camera opens from onRequestPermissionsResult once the
										// permission is granted.
										ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.CAMERA}, TAKE_PHOTO_REQUEST_CODE);
									}else{
										getImageFromCamera();
									}                   
								}else {
									// Below API 23 the camera permission is granted at install
									// time, so no runtime check is made.
									getImageFromCamera();
								}
								
							} else if (whichButton == 1) {

								getImageFromAlbum();
							}
						}
					});

			dialog = builder.create();
			// Removes the dialog title so only the item list shows; this must happen before
			// show().
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.show();

			break;
		case R.id.bt_publish:// 发布
			// Publishing is skipped only when the text is empty and no compressed picture exists,
			// so either one is enough; for example, empty text with a picture still posts.
			if (et_text.getText().toString().equals("")&&!new File(targetpath).exists()) {
				return;
			}
			// Stays disabled while the request runs; every callback path in publishService makes
			// it clickable again.
			bt_publish.setClickable(false);
			publishService();
			break;
		case R.id.image:

			builder = new AlertDialog.Builder(this);
			builder.setItems(new String[] { "删除", "更换", "拍照" },
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Delete (0) and retake (2) both clear the paths and swap the preview
							// back to the add button; retake then opens the camera directly.
							if (whichButton == 0 || whichButton == 2) {
								filePath = "";
								targetpath = "";
								image.setImageBitmap(null);
								image.setVisibility(View.GONE);
								bt_image.setVisibility(View.VISIBLE);
								if (whichButton == 2) {// 选择的是拍照
									getImageFromCamera();
								}
							} else if (whichButton == 1) {// 从相册中选择
								// Replace keeps the current paths until a new album pick
								// overwrites them in onActivityResult.
								getImageFromAlbum();
							}
						}
					});
			dialog = builder.create();
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.show();
			break;
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
									final Intent data) {

		final String LOGTAG = "takePhoto";
		super.onActivityResult(requestCode, resultCode, data);
		System.out.println("resultCode:" + resultCode + ",requestCode:"
				+ requestCode);
		switch (requestCode) {
			
				case REQUEST_CODE_PICK_IMAGE:
	
			if (resultCode == RESULT_OK) {
	
				// 解析返回图片的上下文
				if (data != null) {
					Uri uri = data.getData();
					// A URI with an authority is resolved to a file path through MediaStore's DATA
					// column; a URI without one is used as a plain path.
					if (!TextUtils.isEmpty(uri.getAuthority())) {
						// 查询选择图片
						Cursor cursor = getContentResolver().query(uri,
								new String[] { MediaStore.Images.Media.DATA }, null,
								null, null);
						// 返回 没找到选择图片
						if (null == cursor) {
							Toast.makeText(this, "图片没找到", Toast.LENGTH_SHORT).show();
							return;
						}
						// 光标移动至开头 获取图片路径
						cursor.moveToFirst();
						filePath = cursor.getString(cursor
								.getColumnIndex(MediaStore.Images.Media.DATA));
						cursor.close();
					} else {
						filePath = uri.getPath();
					}
	
					// The file name is a timestamp on the 24-hour clock, so only picks within the
					// same second give the same name.
					mPictureFile = DateFormat.format("yyyyMMddHHmmss",
							Calendar.getInstance(Locale.CHINA))
							+ ".jpg";
					// The compressed copy goes to image_compress as com_ plus the timestamp name,
					// written as JPEG at quality 90.
					targetpath = getPhotoPath_Compress() + "com_" + mPictureFile;
					compressImage_Bitmap(filePath, targetpath, 90);
	
					// The preview is loaded back from the compressed file rather than the
					// original, so what is shown is what gets uploaded.
					bitmap = BitmapHelper.getImage(targetpath);
					image.setImageBitmap(bitmap);
					image.setVisibility(View.VISIBLE);
					bt_image.setVisibility(View.GONE);
					BitmapHelper.savePic(bitmap, targetpath);
	
	
				}else{
					Toast.makeText(this, "图片没找到", Toast.LENGTH_SHORT).show();
					return;
				}
			}
			break;

				case TAKE_PHOTO_REQUEST_CODE:
	
			// The camera wrote to the targetpath set in getImageFromCamera, or restored from the
			// saved state after a recreation; filePath is only logged here.
			if (resultCode == RESULT_OK) {
				// 解析返回图片的上下文
				Log.e(LOGTAG, filePath);
				BitmapHelper.savePic(BitmapHelper.getImage(targetpath), targetpath);
				image.setImageBitmap(BitmapHelper.getImage(targetpath));
				image.setVisibility(View.VISIBLE);
				bt_image.setVisibility(View.GONE);
	
			}
			break;
		}
	}

	private void publishService() {
		RequestParams params = new RequestParams();
		params.addBodyParameter("t", "pubService");
		// user_id comes from the logged-in user held by AppContext.
		params.addBodyParameter("user_id", AppContext.getCurrentUser().getAdmin_userID());
		System.out.println("AppContext.getUser().getAdmin_userID()---->"
				+ AppContext.getCurrentUser().getAdmin_userID());
		params.addBodyParameter("text", et_text.getText().toString());
		// The picture is sent as a file part only when the compressed file exists; otherwise img
		// is an empty string.
		if (new File(targetpath).exists()) {
			params.addBodyParameter("img", new File(targetpath), "image/jpg");

		} else {
			params.addBodyParameter("img", "");
		}
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.send(HttpRequest.HttpMethod.POST, Url, params,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {

						try {

							System.out.println(TAG + responseInfo.result);
							JSONObject jsonObject = new JSONObject(responseInfo.result);
							int messagecode = jsonObject.getInt("message_code");
							String messageinfo = jsonObject
									.getString("message_info");
							// Code 0 keeps the user on this page with the server's message, so the
							// form can be edited and sent again.
							if (messagecode == 0) {
								Toast.makeText(PubServiceActivity.this,
										messageinfo, Toast.LENGTH_SHORT).show();
								bt_publish.setClickable(true);

							} else {

								// Any other code counts as done: the text and picture path go back
								// to the caller with RESULT_OK, and the page closes.
								Toast.makeText(PubServiceActivity.this,
										messageinfo, Toast.LENGTH_SHORT).show();
								Intent intent = new Intent();
								intent.putExtra("text", et_text.getText()
										.toString());
								intent.putExtra("img", targetpath);
								PubServiceActivity.this.setResult(RESULT_OK,
										intent);
								bt_publish.setClickable(true);
								PubServiceActivity.this.finish();
							}

						} catch (JSONException e) {
							// Malformed JSON only re-enables the button and shows no message.
							bt_publish.setClickable(true);
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// On a network failure the button is re-enabled and a generic retry
						// message is shown.
						bt_publish.setClickable(true);
						Toast.makeText(PubServiceActivity.this, "连接异常，稍后重试",
								Toast.LENGTH_SHORT).show();
					}
				});

	}

	// 压缩图片成Bitmap
	public static Bitmap compressImage_Bitmap(String filePath,
											  String targetPath, int quality) {
		// Decodes a reduced-size bitmap and writes it to targetPath as JPEG at the given quality,
		// from 0 to 100, replacing any existing file.
		Bitmap bm = getSmallBitmap(filePath);

		File outputFile = new File(targetPath);
		try {
			// A new file needs its parent folders; an existing one is deleted so the fresh write
			// replaces it.
			if (!outputFile.exists()) {
				outputFile.getParentFile().mkdirs();

			} else {
				outputFile.delete();
			}
			// The stream is closed once written; any failure while opening or writing is silently
			// ignored and the bitmap is still returned.
			FileOutputStream out = new FileOutputStream(outputFile);
			bm.compress(Bitmap.CompressFormat.JPEG, quality, out);
			out.close();
		} catch (Exception e) {

		}
		return bm;
	}

	public static Bitmap getSmallBitmap(String filePath) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// This first decode only reads the image size into outWidth and outHeight, without
		// allocating pixels.
		options.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(filePath, options);

		// A fixed 480 by 800 target, not read from the real display.
		int screenWidth = 480;// 屏幕宽和高
		int screenHeight = 800;
		options.inSampleSize = calculateInSampleSize(options, screenWidth,
				screenHeight);
		// Turned off so the second decode returns pixels, with each side divided by inSampleSize.
		options.inJustDecodeBounds = false;

		return BitmapFactory.decodeFile(filePath, options);
	}

	// 动态计算InSampleSize，前提设置InJustDecodeBounds为true
	public static int calculateInSampleSize(BitmapFactory.Options options,
											int reqWidth, int reqHeight) {
		// 原始图片的宽高
		final int height = options.outHeight;
		final int width = options.outWidth;
		// Stays 1, meaning no downsampling, when the image fits within both limits.
		int inSampleSize = 1;

		// For example, 1920 wide by 2560 high against 480 by 800 gives heightRatio round(3.2) = 3
		// and widthRatio round(4.0) = 4, so 3 is returned.
		if (height > reqHeight || width > reqWidth) {

			// 计算高宽比和宽高比
			final int heightRatio = Math.round((float) height
					/ (float) reqHeight);
			// A side well under its limit can round to 0; for example, height 300 gives
			// round(0.375) = 0, and BitmapFactory treats values below 1 as 1.
			final int widthRatio = Math.round((float) width / (float) reqWidth);

			// Choose the smallest ratio as inSampleSize value, this will
			// guarantee
			// a final image with both dimensions larger than or equal to the
			// requested height and width.
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}

		return inSampleSize;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		// 即使内存不足，activity被销毁了，也能保留filePath里的图片路径
		outState.putString("filePath", this.filePath);
		outState.putString("targetpath", this.targetpath);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// 获取地址
		if (TextUtils.isEmpty(this.filePath)) {
			// A recreated activity starts with empty fields, so the saved values are used; a field
			// that already has a value is kept.
			this.filePath = savedInstanceState.getString("filePath");
		}
		// The camera writes to targetpath, so its result needs the path after a recreation too.
		if (TextUtils.isEmpty(this.targetpath)) {
			this.targetpath = savedInstanceState.getString("targetpath");
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first result is checked, since only the camera permission is requested; a
		// denial leaves the camera closed and shows no message.
		if (requestCode == TAKE_PHOTO_REQUEST_CODE && grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			getImageFromCamera();
		}
	}

	/**
	 * 从相册中获取图片
	 */
	protected void getImageFromAlbum() {
		Intent pickIntent = new Intent(Intent.ACTION_PICK);
		pickIntent.setType("image/*");
		PubServiceActivity.this.startActivityForResult(pickIntent,
				REQUEST_CODE_PICK_IMAGE);
	}

	/**
	 * 从相机获取图片
	 */
	protected void getImageFromCamera() {
		// 调用相机
		Intent captureIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);

		// Each shot gets a fresh timestamp name, and both filePath and targetpath are built from
		// it.
		mPictureFile = DateFormat.format("yyyyMMddHHmmss",
				Calendar.getInstance(Locale.CHINA))
				+ ".jpg";
		filePath = getPhotoPath() + mPictureFile;
		targetpath = getPhotoPath_Compress() + "com_" + mPictureFile;
		// The camera does not create the folder it is told to write into.
		new File(getPhotoPath_Compress()).mkdirs();
		// A file URI is passed as EXTRA_OUTPUT, so the camera saves the full picture at
		// targetpath, where onActivityResult reads it.
		Uri imageUri = Uri.fromFile(
				new File(targetpath));
		captureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
				imageUri);
		System.out.println(TAG + targetpath);
		PubServiceActivity.this.startActivityForResult(captureIntent,
				REQUEST_CODE_CAPTURE_CAMEIA);
	}
	/**
	 * 返回原图的存放路径
	 *
	 * @return
	 */
	private String getPhotoPath() {
		return Environment.getExternalStorageDirectory() + "/meilin/image/";
	}

	/**
	 * 返回压缩后图片的存放路径
	 *
	 * @return
	 */
	private String getPhotoPath_Compress() {
		return Environment.getExternalStorageDirectory() + "/meilin/image_compress/";
	}

	/**
	 * 隐藏软键盘
	 */

	private void hintKbTwo() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Hides the keyboard only when the input method is active and a focused view with a window
		// token exists.
		if (imm.isActive() && getCurrentFocus() != null) {
			if (getCurrentFocus().getWindowToken() != null) {
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}

}

/*
 * Shows one community question passed in through Intent extras (publisher, text, status badge,
 * photo and elapsed time) along with the comments under it, and lets the user post a reply.
 * Comments come from the server action getCommentInfoForQuestion.
 * updateCommunityProblemDetailsAuto loads the first page into list_comment and copies it into
 * list_more. The static getMoreCommunityProblemsDetails then appends older pages to list_more,
 * sending the last loaded comment id as min_id. Both methods feed the shared static
 * commentAdapter, where a TYPE_COMM_MORE row at the end of a list serves as the load-more footer.
 * A successful reply through addData reloads the first page.
 */
package com.taltevo.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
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
import com.taltevo.adapter.CommentAdapter;
import com.taltevo.context.AppContext;
import com.taltevo.entity.MyRequestParams;
import com.taltevo.entity.Problem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.imallan.jellyrefresh.JellyRefreshLayout;

public class CommunityProDetailsActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * Row tags set through Problem.setType so a footer row (TYPE_COMM_MORE) can be told apart from
	 * a comment row; the paging failure handler checks the literal 1 for the footer.
	 */
	private static final int TYPE_COMMENT = 0;
	private static final int TYPE_COMM_MORE = 1;
	/**
	 * Static, like context, commentAdapter and the lists below, so the static paging method and
	 * its callbacks can reach them without an instance; each onCreate overwrites them.
	 */
	private static String id;
	private String user_id,publisher,text,create_time,handled_time,status,image,responseInfo,responseInfo_cache;
	private static Context context;
	private TextView tv_back, tv_title_name,tv_publisher,tv_text,tv_create_time,tv_status,tv_status_time,tv_comment_num,tv_reason;
	private ImageView iv_image,iv_image_new,iv_image_color;
	private Button bt_send;
	private EditText et_replytext;
	private ListView listView_comment;
	private String comment_count,max_id, min_id;
	private static String Url = AppContext.URL + "index.php";
	private SharedPreferences sp;
	private String done_image,done_time,reason;
	private static CommentAdapter commentAdapter;
	/**
	 * First page of comments, refilled on every reload; list_more starts as a copy of it and
	 * receives the older pages.
	 */
	private static List<Problem> list_comment = new ArrayList<Problem>();
	/**
	 * Index handed to the paging method; its success callback removes the entry at this index from
	 * a list once that list holds more than 20 rows.
	 */
	private static int position = 0;
	private static List<Problem> list_more = new ArrayList<Problem>();
	private static List<Problem> list_filter = new ArrayList<Problem>();
	private JellyRefreshLayout mJellyLayout;
	public static RelativeLayout comment_layout;
	//Intent传过来的参数
	private Intent intent;
	private String item_type;
	public LinearLayout mData_reason;
	
	
	private static final String TAG = "CommunityProDetailsActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_community_pro_details);
		context = this;
		// The prefs key read here is the one the first-page loader writes the comments JSON array
		// to.
		sp = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		responseInfo = sp.getString("COMM_PRO_Details", "");
		tv_title_name = (TextView) findViewById(R.id.tv_title_name);
		tv_title_name.setText("查看详情");
		tv_back = (TextView) findViewById(R.id.tv_back);
		tv_back.setVisibility(View.VISIBLE);
		tv_back.setOnClickListener(this);
		tv_reason = (TextView) findViewById(R.id.tv_reason);
		mData_reason= (LinearLayout) findViewById(R.id.mData_reason);
		intent = getIntent();
		id = intent.getStringExtra("question_id");
		reason = intent.getStringExtra("reason");
		System.out.println("reason---->" + reason);
		user_id = intent.getStringExtra("user_id");
		
		publisher = intent.getStringExtra("publisher");
		tv_publisher = (TextView) findViewById(R.id.tv_publisher);
		tv_publisher.setText("发布人：" + publisher);
		text = intent.getStringExtra("text");
		tv_text = (TextView) findViewById(R.id.tv_text);
		tv_text.setText(text);
		create_time = intent.getStringExtra("create_time");
		tv_create_time = (TextView) findViewById(R.id.tv_create_time);
		tv_create_time.setText(create_time);
		tv_status_time = (TextView) findViewById(R.id.tv_status_time);
		handled_time = intent.getStringExtra("handled_time");
		status = intent.getStringExtra("status");
		tv_status = (TextView) findViewById(R.id.tv_status);
		tv_status.setVisibility(View.VISIBLE);
		// Status codes pick the badge text and colour: 1 pending (red), 2 in progress (yellow), 3
		// handled (green), 4 cannot be handled for now (grey); only 4 shows the reason row.
		if (status.equals("1")) {
			tv_status.setText(Html
					.fromHtml("<font color='#ffffff'>待处理</font>"));

			Drawable drawable = context.getResources().getDrawable(
					R.drawable.shape_bt_red_child);
			tv_status.setBackground(drawable);
		} else if (status.equals("2")) {
			tv_status.setText(Html
					.fromHtml("<font color='#ffffff'>正在处理</font>"));

			Drawable drawable = context.getResources().getDrawable(
					R.drawable.shape_bt_yellow);
			tv_status.setBackground(drawable);
		} else if (status.equals("3")) {
			tv_status.setText(Html
					.fromHtml("<font color='#ffffff'>已处理</font>"));
			Drawable drawable = context.getResources().getDrawable(
					R.drawable.shape_bt_green_child);
			tv_status.setBackground(drawable);
		} else if (status.equals("4")) {
			tv_status.setText(Html
					.fromHtml("<font color='#ffffff'>暂时不能处理</font>"));
			Drawable drawable = context.getResources().getDrawable(
					R.drawable.shape_bt_grey_child);
			tv_status.setBackground(drawable);
			mData_reason.setVisibility(View.VISIBLE);
			tv_reason.setVisibility(View.VISIBLE);
			tv_reason.setText("理由："+reason);
		}
		image = intent.getStringExtra("image");
		System.out.println("imageNormalTest---->" + image);
		done_image = intent.getStringExtra("done_image");
		System.out.println("done_imageNormalTest---->" + done_image);
		iv_image = (ImageView) findViewById(R.id.iv_image);
		iv_image_new = (ImageView) findViewById(R.id.iv_image_new);
		iv_image_color = (ImageView) findViewById(R.id.iv_image_color);

		// For every status except 3, only the original photo can appear, marked red; an empty or
		// null path hides both image views.
		if (status.equals("1") || status.equals("2") || status.equals("4")) {
			if (image != null && !image.equals("")) {
				iv_image_color.setVisibility(View.VISIBLE);
				iv_image_color.setImageResource(R.drawable.image_red);
				AppContext.imageLoader.displayImage(AppContext.URL + image,
						iv_image, AppContext.options);
			} else {
				iv_image_color.setVisibility(View.GONE);
				iv_image.setVisibility(View.GONE);
			}
		}
		// For a handled question the after-photo wins: with both paths set, the second branch
		// shows done_image with the green marker; image is shown, marked red, only when done_image
		// is empty.
		if (status.equals("3")) {
			if ((image != null && !image.equals(""))
					|| (done_image != null && !done_image.equals(""))) {
				if ((image != null && image.length() > 0 && !image.equals(""))
						&& (done_image == null || done_image.equals(""))) {
					iv_image_color.setVisibility(View.VISIBLE);
					iv_image_color.setImageResource(R.drawable.image_red);
					AppContext.imageLoader.displayImage(AppContext.URL + image,
							iv_image, AppContext.options);
				} else if (done_image != null && done_image.length() > 0
						&& !done_image.equals("")) {
					iv_image_color.setVisibility(View.VISIBLE);
					iv_image_color.setImageResource(R.drawable.image_green);
					AppContext.imageLoader.displayImage(AppContext.URL
							+ done_image, iv_image, AppContext.options);
				}
			} else {
				iv_image_color.setVisibility(View.GONE);
				iv_image.setVisibility(View.GONE);
			}
		}
		bt_send = (Button) findViewById(R.id.bt_send);
		bt_send.setOnClickListener(this);
		et_replytext = (EditText) findViewById(R.id.et_replytext);
		listView_comment = (ListView) findViewById(R.id.listview_commnet);

		// The adapter is bound to list_comment at once, so any rows left in the static list show
		// until the first load replaces them.
		commentAdapter = new CommentAdapter(list_comment, context);
		listView_comment.setAdapter(commentAdapter);

		comment_count = intent.getStringExtra("comments_num");
		tv_comment_num = (TextView) findViewById(R.id.tv_comment_count);
		// The count extra is rendered as HTML, so it may carry markup.
		tv_comment_num.setText(Html.fromHtml(comment_count));

		create_time = intent.getStringExtra("create_time");
		done_time = intent.getStringExtra("done_time");
		// Open questions measure time up to now; the current time is formatted with the same
		// pattern daysBetween parses, so the round trip keeps to seconds.
		if (status.equals("1") || status.equals("2")) {
			SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			Date curDate = new Date(System.currentTimeMillis());
			String str = formatter.format(curDate);
			System.out.println("str--->"+str);
			str = daysBetween(create_time, str);
			if (status.equals("1")) {
				tv_status_time.setText(Html
						.fromHtml("<font color='#FF787D'><b>已用时：" + str
								+ "</b></font>"));
			} else if (status.equals("2")) {
				tv_status_time.setText(Html
						.fromHtml("<font color='#FF8400'><b>已用时：" + str
								+ "</b></font>"));
			}
		}

		// Closed questions measure the fixed span from create_time to done_time.
		if (status.equals("3") || status.equals("4")) {
			String totaltime = daysBetween(create_time, done_time);
			if (status.equals("3")) {
				tv_status_time
						.setText(Html
								.fromHtml("<font color='#50D797'><b>总用时："
										+ totaltime + "</b></font>"));
			} else if (status.equals("4")) {
				tv_status_time
						.setText(Html
								.fromHtml("<font color='#969696'><b>总用时："
										+ totaltime + "</b></font>"));
			}
		}
		// onResume also calls this, so a fresh start sends the first-page request from both.
		updateCommunityProblemDetailsAuto();
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateCommunityProblemDetailsAuto();
	}

	/**
	 * Loads the page of comments older than the last one in list_more and appends it after
	 * removing the old footer. position is stored statically for the callback to use.
	 */
	public static void getMoreCommunityProblemsDetails(int position) {
		CommunityProDetailsActivity.position = position;
		RequestParams params = new RequestParams();
		params.addBodyParameter("t", "getCommentInfoForQuestion");
		params.addBodyParameter("question_id", id);
		// When list_more ends with a footer row, size() - 2 is its last real comment; with 20
		// comments plus footer (21 rows) that is index 19, whose id is sent as min_id.
		if (list_more.size() > 2) {
			params.addBodyParameter("min_id", list_more.get(list_more.size() - 2).getId());
			System.out.println("CommunityProDetailsActivity" + list_more.get(list_more.size() - 2).getId());
		}
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.configDefaultHttpCacheExpiry(0);
		httpUtils.send(HttpRequest.HttpMethod.POST, Url, params,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject jsonObject = new JSONObject(
									responseInfo.result);
							int messagecode = jsonObject.getInt("message_code");
							String messageinfo = jsonObject
									.getString("message_info");
							// A message_code of 0 carries an error text for the user and leaves
							// the lists unchanged.
							if (messagecode == 0) {
								Toast.makeText(context, messageinfo,
										Toast.LENGTH_SHORT).show();
							} else {

								JSONArray jsonArray = jsonObject
										.getJSONArray("data");
								int jsonArray_len = jsonArray.length();
								System.out.println("CommunityProDetailsActivity" + jsonArray_len);
								// With a full first page (20 comments plus footer, 21 rows) and
								// position 20, both lists drop the old footer here before the new
								// rows and a new footer are appended.
								if (list_comment.size() > 20) {
									list_comment.remove(position);
								}
								if(list_more.size() > 20){
									list_more.remove(position);
								}
								
								// Paged rows are tagged TYPE_COMMENT explicitly, while the
								// first-page loader leaves the type as Problem sets it.
								for (int i = 0; i < jsonArray_len; i++) {
									Problem problems = new Problem();
									JSONObject jsonObjectTemp = jsonArray
											.getJSONObject(i);

									problems.setId(jsonObjectTemp
											.getString("id"));
									problems.setQuestion_id(jsonObjectTemp
											.getString("question_id"));
									problems.setUser_id(jsonObjectTemp
											.getString("user_id"));
									problems.setNickname(jsonObjectTemp
											.getString("nick_name"));
									problems.setUser_type(jsonObjectTemp
											.getString("user_type"));
									problems.setHead_image(jsonObjectTemp
											.getString("headimg"));
									problems.setContent(jsonObjectTemp
											.getString("content"));
									problems.setCreate_time(jsonObjectTemp
											.getString("create_time"));
									problems.setType(TYPE_COMMENT);
									list_more.add(problems);
								}

								Problem problems = new Problem();
								problems.setMore_flag(1);
								// Fewer than 20 rows means the server has no older comments; for
								// example, 12 rows set nomore_flag to 1, while exactly 20 leave it
								// 0 so another page can be requested.
								if (jsonArray_len < 20) {
									problems.setNomore_flag(1);
								} else {
									problems.setNomore_flag(0);
								}
								problems.setType(TYPE_COMM_MORE);
								list_more.add(problems);

								// From the first page load on, the adapter shows list_more, so
								// list_comment no longer reflects what is on screen.
								commentAdapter.setData(list_more);
								commentAdapter.notifyDataSetChanged();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException e, String s) {
						// If the list still ends with a footer, its more_flag is set back to 1 and
						// the list redrawn, so the footer stays in place for another attempt.
						if (list_more.get(list_more.size() - 1)
								.getType() == 1) {
							list_more.get(list_more.size() - 1)
									.setMore_flag(1);
							commentAdapter.setData(list_more);
							commentAdapter.notifyDataSetChanged();
						}
						Toast.makeText(context, "连接异常，稍后重试",
								Toast.LENGTH_SHORT).show();
					}
				});
	}

	/**
	 * Fetches the newest page (no min_id) and rebuilds list_comment and list_more from it, then
	 * caches the data array in prefs under COMM_PRO_Details.
	 */
	private void updateCommunityProblemDetailsAuto() {
		RequestParams params = new MyRequestParams();
		params.addBodyParameter("t", "getCommentInfoForQuestion");
		params.addBodyParameter("question_id", id);
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.configDefaultHttpCacheExpiry(0);
		httpUtils.send(HttpRequest.HttpMethod.POST, Url, params,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject jsonObject = new JSONObject(
									responseInfo.result);
							// Holds the whole reply first; once message_code is non-zero it is
							// replaced by just the data array, and that is what gets stored.
							responseInfo_cache = responseInfo.result;
							int messagecode = jsonObject.getInt("message_code");
							String messageinfo = jsonObject
									.getString("message_info");
							if (messagecode == 0) {
								Toast.makeText(context, messageinfo,
										Toast.LENGTH_SHORT).show();
							} else {

								JSONArray jsonArray = jsonObject
										.getJSONArray("data");
								int jsonArray_len = jsonArray.length();
								// Cleared before the loop so a reload replaces the list instead of
								// adding to it; a reply with an error code leaves the old rows in
								// place.
								list_comment.clear();

								responseInfo_cache = jsonArray.toString();
								SharedPreferences.Editor editor = sp.edit();
								editor.putString("COMM_PRO_Details",
										responseInfo_cache);
								editor.commit();

								for (int i = 0; i < jsonArray_len; i++) {
									Problem problems = new Problem();
									JSONObject jsonObjectTemp = jsonArray
											.getJSONObject(i);

									// The first array entry gives max_id, the id of the first row
									// of the newest page.
									if (i == 0) {
										max_id = jsonObjectTemp.getString("id");
									}

									problems.setId(jsonObjectTemp
											.getString("id"));
									problems.setQuestion_id(jsonObjectTemp
											.getString("question_id"));
									problems.setUser_id(jsonObjectTemp
											.getString("user_id"));
									problems.setNickname(jsonObjectTemp
											.getString("nick_name"));
									problems.setUser_type(jsonObjectTemp
											.getString("user_type"));
									problems.setHead_image(jsonObjectTemp
											.getString("headimg"));
									problems.setContent(jsonObjectTemp
											.getString("content"));
									problems.setCreate_time(jsonObjectTemp
											.getString("create_time"));
									list_comment.add(problems);
								}
								// A full page of 20 may have older comments, so it ends with a
								// footer row, as every other list does.
								if (jsonArray_len >= 20) {
									Problem problems = new Problem();
									problems.setMore_flag(1);
									problems.setType(TYPE_COMM_MORE);
									list_comment.add(problems);
								}
								// list_more starts as a copy of the first page. Paging then appends
								// to this copy, not to list_comment.
								list_more.clear();
								list_more.addAll(list_comment);

								commentAdapter.setData(list_comment);
								commentAdapter.notifyDataSetChanged();

							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException e, String s) {
						Toast.makeText(context, "连接异常，稍后重试",
								Toast.LENGTH_SHORT).show();
					}
				});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tv_back) {
			finish();
		} else if (v.getId() == R.id.bt_send) {
			// Disabled until the post request answers; every response path in addData, including a
			// JSON error and a network failure, turns it back on.
			bt_send.setClickable(false);
			addData();
		}
	}

	private void addData() {
		RequestParams params = new MyRequestParams();
		params.addBodyParameter("t", "addCommentForQuestion");
		// Sent as fixed values; the comment text is posted as typed, even when empty.
		params.addBodyParameter("user_type", "1");
		params.addBodyParameter("question_id", id);
		params.addBodyParameter("content", et_replytext.getText().toString());

		HttpUtils httpUtils = new HttpUtils();
		httpUtils.send(HttpRequest.HttpMethod.POST, Url, params,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							System.out.println("CommunityProDetailsActivity" + responseInfo.result);
							JSONObject jsonObject = new JSONObject(
									responseInfo.result);
							int messagecode = jsonObject.getInt("message_code");
							String messageinfo = jsonObject
									.getString("message_info");
							// message_code 0 means the post was rejected: the server message is
							// shown and the send button can be tapped again.
							if (messagecode == 0) {
								Toast.makeText(CommunityProDetailsActivity.this, messageinfo,
										Toast.LENGTH_SHORT).show();
								bt_send.setClickable(true);
							} else {
								// On success the input is cleared and the soft keyboard hidden
								// using the comment layout's window token.
								bt_send.setClickable(true);
								et_replytext.setText("");
								// 隐藏输入框
								comment_layout = (RelativeLayout) findViewById(R.id.comment_layout);
								InputMethodManager imm = (InputMethodManager) comment_layout
										.getContext().getSystemService(
												INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(comment_layout
										.getWindowToken(), 0); // 隐藏键盘

								// Reloading the first page makes the new comment show, and resets
								// list_more to that page.
								updateCommunityProblemDetailsAuto();
							}
						} catch (JSONException e) {
							bt_send.setClickable(true);
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException e, String s) {
						bt_send.setClickable(true);
					}
				});
	}
	
	  /**
	   * Formats the span between two "yyyy-MM-dd HH:mm:ss" strings as whole minutes, hours or
	   * days, truncating toward zero at each step.
	   */
	  public static String daysBetween(String smdate,String bdate)
	  {
	    SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    Calendar cal = Calendar.getInstance();  
	    long time1 = 0 ;
	    long time2 = 0 ;
	    try {
	    	// 转换为标准时间
	        cal.setTime(sdf.parse(smdate));  
	        time1 = cal.getTimeInMillis();  
	        cal.setTime(sdf.parse(bdate));
	        time2 = cal.getTimeInMillis();  
	    } catch (Exception e) {
	        e.printStackTrace();
	    }  
	    // Integer division truncates; for example, 3 days 5 hours gives 3, and 2 hours 30 minutes
	    // gives 0.
	    long between_days = (time2-time1)/(1000*3600*24);
	    smdate = null;
	    // Under one day, hours are used unless that is also 0, in which case minutes are used;
	    // 2h30m gives "2小时", 45 minutes gives "45分钟", 3 days 5 hours gives "3天".
	    if(between_days < 1){
	    	long between_hours = (time2-time1)/(1000*3600);
	    	System.out.println("between_hours--->"+between_hours);
	    	if(between_hours == 0){
	    		smdate = (time2-time1)/(1000*60) + "分钟";
	    	}else{
	    		smdate = (time2-time1)/(1000*3600) + "小时";
	    	}
	    }else{
	    	smdate = String.valueOf(between_days) + "天";
	    }
	    return smdate;
	  }

}

/*
 * Shows one community problem's details from the launching intent's extras, then loads and posts
 * comments for it. onCreate fills the header views, the status label and the elapsed-time text,
 * binds the adapter to list_comment and starts a comment load. onResume starts another load, so
 * the list is fetched when the screen is created and again on each resume. Sending a comment
 * disables the send button until the server answers, and a successful post triggers a fresh load.
 * Each successful load also writes the raw comment array into the "userInfo" preferences under
 * "COMM_PRO".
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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.imallan.jellyrefresh.JellyRefreshLayout;

/**
 * Detail screen for one community problem. It shows the fields passed in the launching intent,
 * loads the comment list from the server, and posts new comments. Each instance keeps its own
 * question id, comment lists and adapter.
 */
public class CommunityProHandledDetailsActivity extends BaseActivity implements View.OnClickListener {
    private TextView tv_back;
    private TextView tv_create_time;
    private TextView tv_title_name;
    private TextView tv_publisher;
    private TextView tv_text;
    private TextView tv_comment_num;
    private TextView tv_status;
    private ImageView iv_image,iv_image_new,iv_image_color;

    private Intent intent;
    private String publisher;
    private String done_time,status;
    private String item_type;
    private String image,done_image;
    private String text;
    private String create_time;
    private String comment_count;
    /**
     * Set during a load to the id of the first element of the returned comment array.
     */
    private String max_id;
    private String min_id;
    private static final int TYPE_COMM_MORE = 1;

    /**
     * Read in onCreate from preferences under "COMM_PRO". It holds the array saved by the last
     * successful load, or "" if none was saved.
     */
    private String responseInfo;
    /**
     * First holds the whole response body, then is replaced by just the data array before that
     * array is written to preferences.
     */
    private String responseInfo_cache;

    private Context context;
    private SharedPreferences sp;
    private JellyRefreshLayout mJellyLayout;

    private EditText et_replytext;
    private Button bt_send;
    private static final int TYPE_COMMENT = 0;

    /**
     * Static, so it is shared by every instance of this screen; it is looked up again after each
     * successful post, just before the keyboard is hidden.
     */
    public static RelativeLayout comment_layout;
    /**
     * Built once, when the class is initialised, from AppContext.URL; both the load and the post
     * requests go to this address.
     */
    private static String Url = AppContext.URL + "index.php";

    /**
     * The question this instance shows; its reloads and comments always use it.
     */
    private String id;
    private static int position = 0;

    private CommentAdapter commentAdapter;
    /**
     * The list is cleared and refilled on every successful load.
     */
    private List<Problem> list_comment = new ArrayList<Problem>();
    /**
     * After each successful load it is cleared and refilled with the same elements as
     * list_comment.
     */
    private List<Problem> list_more = new ArrayList<Problem>();
    /**
     * Static, so its contents outlive any single instance of this screen.
     */
    private static List<Problem> list_filter = new ArrayList<Problem>();
    private static final String TAG = CommunityProHandledDetailsActivity.class.getSimpleName();
    private String handled_time;

    private TextView tv_status_time;
    private ListView listView_comment;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community_pro_details_child);
        context = this;
        sp = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        // The callbacks below declare a parameter with the same name, so inside them responseInfo
        // means the HTTP response, not this field.
        responseInfo = sp.getString("COMM_PRO", "");

        //标题及返回键
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        tv_title_name.setText("查看详情");
        tv_back = (TextView) findViewById(R.id.tv_back);
        tv_back.setVisibility(View.VISIBLE);
        tv_back.setOnClickListener(this);
        //获得列表页传递过来的信息
        intent = getIntent();
        // question_id is the only key sent with both the comment load and the comment post.
        id = intent.getStringExtra("question_id");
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
        // Each status code from "1" to "4" gets its own label and background shape: red, yellow,
        // green and grey. Any other value leaves the view visible with the text and background
        // from the layout.
        if (status.equals("1"))
        {
            tv_status.setText(Html.fromHtml("<font color='#ffffff'>待处理</font>"));
            Drawable drawable = context.getResources().getDrawable(R.drawable.shape_bt_red_child);
            tv_status.setBackground(drawable);
        }
        else if (status.equals("2")){
            tv_status.setText(Html.fromHtml("<font color='#ffffff'>正在处理</font>"));
            Drawable drawable = context.getResources().getDrawable(R.drawable.shape_bt_yellow);
            tv_status.setBackground(drawable);
        }
        else if (status.equals("3")){
            tv_status.setText(Html.fromHtml("<font color='#ffffff'>已处理</font>"));
            Drawable drawable = context.getResources().getDrawable(R.drawable.shape_bt_green_child);
            tv_status.setBackground(drawable);
        }
        else if (status.equals("4"))
        {
            tv_status.setText(Html.fromHtml("<font color='#ffffff'>暂时不能处理</font>"));
            Drawable drawable = context.getResources().getDrawable(R.drawable.shape_bt_grey_child);
            tv_status.setBackground(drawable);
        }
        //设置图片
        image = intent.getStringExtra("image");
        done_image = intent.getStringExtra("done_image");
        System.out.println("done_imageHandled--->" + done_image);
        iv_image = (ImageView) findViewById(R.id.iv_image);
        iv_image_new = (ImageView) findViewById(R.id.iv_image_new);
        iv_image_color = (ImageView) findViewById(R.id.iv_image_color);

        // Both images are shown only when both the original and the done path are non-empty; if
        // either is missing, neither is loaded. The paths are relative and are appended to
        // AppContext.URL.
        if ((image != null && image.length()>0)&&(done_image != null && done_image.length()>0)) {
            AppContext.imageLoader.displayImage(AppContext.URL+image,iv_image,AppContext.options);
            AppContext.imageLoader.displayImage(AppContext.URL+done_image,iv_image_new,AppContext.options);
        }
        //回复评论
        bt_send = (Button) findViewById(R.id.bt_send);
        bt_send.setOnClickListener(this);
        et_replytext = (EditText) findViewById(R.id.et_replytext);
        listView_comment = (ListView) findViewById(R.id.listview_commnet);
        // A new adapter is created for each instance, around its own list.
        commentAdapter = new CommentAdapter(list_comment, context);
        listView_comment.setAdapter(commentAdapter);

        comment_count = intent.getStringExtra("comments_num");
        tv_comment_num = (TextView) findViewById(R.id.tv_comment_count);
        // The count goes through Html.fromHtml, so the extra may carry markup as well as a number.
        tv_comment_num.setText(Html.fromHtml(comment_count));

        create_time = intent.getStringExtra("create_time");
        done_time = intent.getStringExtra("done_time");

        // Elapsed time is shown only for statuses 3 and 4, measured from create_time to done_time.
        // It is green for 3 and grey for 4; for statuses 1 and 2 tv_status_time keeps its layout
        // text.
        if (status.equals("3")||status.equals("4")) {
            String totalTime = daysBetween(create_time, done_time);
            if (status.equals("3")) {
                tv_status_time.setText(Html.fromHtml("<font color='#50D797'><b>总用时：" + totalTime + "</b></font>"));
            } else if (status.equals("4")) {
                tv_status_time.setText(Html.fromHtml("<font color='#969696'><b>总用时：" + totalTime + "</b></font>"));
            }
        }
        // onResume runs right after onCreate, so a newly opened screen sends this request once
        // from here and once from onResume.
        updateCommunityProblemDetailsAuto();

    }
    @Override
    protected void onResume() {
        super.onResume();
        updateCommunityProblemDetailsAuto();

    }

    /**
     * Posts getCommentInfoForQuestion for id. When message_code is non-zero, list_comment is
     * replaced by the parsed data array, list_more is refilled from it, the array is saved to
     * preferences and the adapter is refreshed. When message_code is zero, it only toasts
     * message_info and leaves the list as it was. A JSONException is printed and the adapter is
     * not notified.
     */
    private void updateCommunityProblemDetailsAuto() {
        RequestParams params = new MyRequestParams();
        params.addBodyParameter("t", "getCommentInfoForQuestion");
        params.addBodyParameter("question_id", id);

        HttpUtils httpUtils = new HttpUtils();
        httpUtils.configDefaultHttpCacheExpiry(0);
        httpUtils.send(HttpRequest.HttpMethod.POST, Url, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    responseInfo_cache = responseInfo.result;
                    int messagecode = jsonObject.getInt("message_code");
                    String messageinfo = jsonObject.getString("message_info");

                    if (messagecode == 0) {
                        Toast.makeText(context, messageinfo, Toast.LENGTH_SHORT).show();
                    } else {
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        int jsonArray_len = jsonArray.length();
                        // The clear happens only after the data array has been read, so a response
                        // without "data" leaves the previous comments in place.
                        list_comment.clear();
                        responseInfo_cache = jsonArray.toString();
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString("COMM_PRO", responseInfo_cache);
                        editor.commit();
                        for (int i = 0; i < jsonArray_len; i++) {
                            Problem problems = new Problem();
                            JSONObject jsonObjectTemp = jsonArray.getJSONObject(i);
                            if (i == 0) {
                                max_id = jsonObjectTemp.getString("id");
                            }
                            problems.setId(jsonObjectTemp.getString("id"));
                            problems.setQuestion_id(jsonObjectTemp.getString("question_id"));
                            problems.setUser_id(jsonObjectTemp.getString("user_id"));
                            problems.setNickname(jsonObjectTemp.getString("nick_name"));
                            problems.setUser_type(jsonObjectTemp.getString("user_type"));
                            problems.setHead_image(jsonObjectTemp.getString("headimg"));
                            problems.setContent(jsonObjectTemp.getString("content"));
                            problems.setCreate_time(jsonObjectTemp.getString("create_time"));
                            list_comment.add(problems);
                        }
                        list_more.clear();
                        list_more.addAll(list_comment);
                        // setData receives the same list the adapter was built around;
                        // notifyDataSetChanged then redraws the rows.
                        commentAdapter.setData(list_comment);
                        commentAdapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                // A network failure only toasts; the list and the cached preferences stay as they
                // were.
                Toast.makeText(context, "连接异常，稍后重试", Toast.LENGTH_SHORT).show();
            }
        });
    }
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_back) {
            CommunityProHandledDetailsActivity.this.finish();
        }else if (v.getId()==R.id.bt_send){
            // The button stays unclickable until addData's callback re-enables it on success,
            // failure or JSON error, so a second tap cannot send the same text while the request
            // is running.
            bt_send.setClickable(false);
            addData();
        }
    }

    /**
     * Posts addCommentForQuestion with user_type "1", the question id and the text exactly as
     * typed; nothing here checks for empty text. On a non-zero message_code it clears the input,
     * hides the keyboard and reloads the comments. On a zero code it toasts message_info and keeps
     * the text.
     */
    private void addData() {
        RequestParams params = new MyRequestParams();
        params.addBodyParameter("t", "addCommentForQuestion");
        params.addBodyParameter("user_type", "1");
        params.addBodyParameter("question_id", id);
        params.addBodyParameter("content", et_replytext.getText().toString());
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.POST, Url, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {

                    System.out.println("CommunityProHandledDetailsActivity"+responseInfo.result);
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    int messagecode = jsonObject.getInt("message_code");
                    String messageinfo = jsonObject.getString("message_info");

                    if (messagecode == 0) {
                        Toast.makeText(CommunityProHandledDetailsActivity.this, messageinfo, Toast.LENGTH_SHORT).show();
                        bt_send.setClickable(true);
                    } else {
                        bt_send.setClickable(true);
                        et_replytext.setText("");

                        // The layout's window token is what hideSoftInputFromWindow needs in order
                        // to close the keyboard opened by et_replytext.
                        comment_layout = (RelativeLayout) findViewById(R.id.comment_layout);
                        InputMethodManager imm = (InputMethodManager) comment_layout.getContext()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(comment_layout.getWindowToken(), 0);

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
     * Parses both strings as "yyyy-MM-dd HH:mm:ss" and returns the gap from smdate to bdate in the
     * largest whole unit: days, else hours, else minutes. For example, a 45-minute gap gives
     * "45分钟", 90 minutes gives "1小时", and 50 hours gives "2天". If a parse throws, the exception is
     * printed and any time not yet set stays 0.
     */
    public static String daysBetween(String smdate,String bdate){
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Calendar cal = Calendar.getInstance();
        long time1 = 0;
        long time2 = 0;
        try {
            cal.setTime(sdf.parse(smdate));
            time1 = cal.getTimeInMillis();
            cal.setTime(sdf.parse(bdate));
            time2 = cal.getTimeInMillis();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Integer division truncates, so 36 hours gives 1 day and 47 hours still gives 1.
        long between_days = (time2 - time1) / (1000 * 3600 * 24);

        String returnString = null;
        if (between_days < 1) {
            long between_hours = (time2 - time1) / (1000 * 3600);
            System.out.println("between_hours--->" + between_hours);
            // Less than one full hour, for example a 59-minute gap, falls through to minutes.
            if (between_hours == 0) {
                returnString = (time2 - time1) / (1000 * 60) + "分钟";
            } else {
                returnString = (time2 - time1) / (1000 * 3600) + "小时";
            }

        } else {
            returnString = String.valueOf(between_days) + "天";
        }
        return returnString;
    }
}

/*
 * Shows a list of community problems fetched from the server and pages through them on request.
 * Each request is a POST to index.php with t=getCommunityQuestions, and the JSON reply is parsed
 * into Problem rows for CommunityProAdapter. A full refresh rebuilds list_cache, saves the raw
 * data array under COMM_PRO, copies list_cache into list_more and adds a trailing TYPE_MORE row
 * when the page is full. The static getMoreCommunityProblems appends further pages to list_more,
 * using the second-to-last row's id as its cursor. It works only after onCreate has set the static
 * context and adapter, because the paging path shares the static lists, context and adapter.
 */
package com.taltevo.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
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
import com.taltevo.adapter.CommunityProAdapter;
import com.taltevo.context.AppContext;
import com.taltevo.entity.Problem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.imallan.jellyrefresh.JellyRefreshLayout;
import uk.co.imallan.jellyrefresh.PullToRefreshLayout;

/**
 * 小区问题
 */
public class CommunityProActivity extends BaseActivity {

    /**
     * Rows from the latest full refresh, plus a TYPE_MORE row when that page held 20 or more
     * items; static so the static paging method can reach it.
     */
    private static List<Problem> list_cache = new ArrayList<Problem>();
    private static List<Problem> list_filter = new ArrayList<Problem>();
    private static List<Problem> list_add = new ArrayList<Problem>();
    /**
     * The list shown after paging: a copy of list_cache with each later page appended, and each
     * page followed by its own TYPE_MORE row.
     */
    private static List<Problem> list_more = new ArrayList<Problem>();

    /**
     * Set in onCreate and used by the static callbacks for Toasts; every request path depends on
     * onCreate having run first.
     */
    private static Context context;
    private static String TAG = "community problem test------";
    private TextView tv_title_name;//标题
    private boolean list_have_more_flag = false;

    private static String Url = AppContext.URL + "index.php";
    private TextView tv_back;
    private SharedPreferences sp;

    /**
     * Row kinds stored on each Problem for the adapter: 0 for an ordinary row, 1 for a status-3
     * row with both image and done_image set, and 2 for the trailing load-more row.
     */
    private static final int TYPE_Normal = 0;
    private static final int TYPE_Handled = 1;
    private static final int TYPE_MORE = 2;
    /**
     * The last index passed to getMoreCommunityProblems; its callback removes the row at this
     * index from list_cache and list_more once either list holds more than 20 rows.
     */
    private static int position = 0;
    private static CommunityProAdapter communityProAdapter;

    private ListView lift_problem_list;
    private String responseInfo;
    private String responseInfo_cache;
    private Spinner spinner;
    /**
     * max_id takes the id of the first item of each full refresh.
     */
    private String max_id, min_id;


    private JellyRefreshLayout mJellyLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_problem);
        // Must be set before init, because init builds the adapter with this context.
        context = this;
        sp = context.getSharedPreferences("userInfo", MODE_PRIVATE);
        // Cached data array from the last successful full refresh, read with an empty-string
        // default when nothing was saved yet.
        responseInfo = sp.getString("COMM_PRO", "");
        init();
        // A null layout marks an automatic refresh, so the reply leaves the refresh spinner alone;
        // onResume follows onCreate, so each launch sends this request twice.
        updateCommunityProblemAuto(null);

    }

    private void init() {
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        tv_title_name.setText("小区问题");
        tv_back = (TextView) findViewById(R.id.tv_back);
        tv_back.setVisibility(View.VISIBLE);
        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The adapter starts on list_cache; later replies swap its list through setData rather
        // than building a new adapter.
        communityProAdapter = new CommunityProAdapter(context, list_cache);
        lift_problem_list = (ListView) findViewById(R.id.problem_list);
        lift_problem_list.setAdapter(communityProAdapter);


        //刷新
        mJellyLayout = (JellyRefreshLayout) findViewById(R.id.jelly_refresh_problem);
        // A pull runs the same full refresh but passes the layout, so the reply or error turns the
        // spinner off.
        mJellyLayout.setPullToRefreshListener(new PullToRefreshLayout.PullToRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                updateCommunityProblemWithPull(pullToRefreshLayout);
            }
        });
        View loadingView = LayoutInflater.from(context).inflate(R.layout.view_loading, null);
        mJellyLayout.setLoadingView(loadingView);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes every time the screen comes back to the foreground, replacing any pages loaded
        // before.
        updateCommunityProblemAuto(null);

    }

    private void updateCommunityProblemWithPull(final PullToRefreshLayout pullToRefreshLayout) {
        updateCommunityProblemAuto(pullToRefreshLayout);
    }

    /**
     * Loads the next page. The cursor is the second-to-last row of list_more, because the last row
     * is the TYPE_MORE marker. For example, with 20 problems and a marker (21 rows), get(19)
     * supplies min_id. With two rows or fewer, no min_id is sent, so the request body matches a
     * full refresh.
     */
    public static void getMoreCommunityProblems(int position) {
        CommunityProActivity.position = position;


        RequestParams params = new RequestParams();
        params.addBodyParameter("t", "getCommunityQuestions");
        if (list_more.size() > 2) {
            params.addBodyParameter("min_id", list_more.get(list_more.size() - 2).getId());
            System.out.println(TAG + list_more.get(list_more.size() - 2).getId());
        }
        HttpUtils httpUtils = new HttpUtils();
        // Sets xUtils' default cache expiry to zero so each call asks the server again.
        httpUtils.configDefaultHttpCacheExpiry(0);
        httpUtils.send(HttpRequest.HttpMethod.POST, Url, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {

                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    int messagecode = jsonObject.getInt("message_code");
                    String messageinfo = jsonObject.getString("message_info");
                    // A message_code of 0 means the server refused; its message_info is shown and
                    // the lists stay as they were.
                    if (messagecode == 0) {
                        Toast.makeText(context, messageinfo, Toast.LENGTH_SHORT).show();
                    } else {

                        JSONArray jsonArray = jsonObject.getJSONArray("data");

                        int jsonArray_len = jsonArray.length();
                        System.out.println(TAG + jsonArray_len);
                        // Each list drops the row at the caller's index only once it holds 21 or
                        // more rows. For example, after one full page list_more has 21 rows with
                        // the marker at index 20, so position 20 removes that old marker before
                        // the new page is appended.
                        if (list_cache.size() > 20) {
                            list_cache.remove(position);
                        }
                        if (list_more.size() > 20) {
                            list_more.remove(position);
                        }

                        for (int i = 0; i < jsonArray_len; i++) {
                            Problem problems = new Problem();
                            JSONObject jsonObjectTemp = jsonArray.getJSONObject(i);
                            problems.setId(jsonObjectTemp.getString("id"));
                            problems.setUser_id(jsonObjectTemp.getString("user_id"));
                            problems.setNickname(jsonObjectTemp.getString("nickname"));
                            problems.setBuilding_no("");
                            problems.setLift_no("");
                            problems.setReason(jsonObjectTemp.getString("reason"));
                            problems.setText(jsonObjectTemp.getString("text"));
                            problems.setImage(jsonObjectTemp.getString("image"));
                            problems.setStatus(jsonObjectTemp.getInt("status"));
                            problems.setDone_image(jsonObjectTemp.getString("done_image"));
                            problems.setCreate_time(jsonObjectTemp.getString("create_time"));
                            problems.setComments_num(jsonObjectTemp.getString("comments_num"));
                            problems.setDone_time(jsonObjectTemp.getString("done_time"));
                            // Only status 3 with both image and done_image non-empty gives
                            // TYPE_Handled; every other branch gives TYPE_Normal. For example,
                            // status 3 with image "a.jpg" and done_image "" is Normal.
                            if (jsonObjectTemp.getInt("status") == 3 && !jsonObjectTemp.getString("image").equals("") && !jsonObjectTemp.getString("done_image").equals("")) {
                                problems.setType(TYPE_Handled);
                            } else if (jsonObjectTemp.getInt("status") == 3 && jsonObjectTemp.getString("image").equals("") && !jsonObjectTemp.getString("done_image").equals("")) {
                                problems.setType(TYPE_Normal);
                            } else if (jsonObjectTemp.getInt("status") == 3 && !jsonObjectTemp.getString("image").equals("") && jsonObjectTemp.getString("done_image").equals("")) {
                                problems.setType(TYPE_Normal);
                            } else {
                                problems.setType(TYPE_Normal);
                            }
                            list_more.add(problems);
                        }
                        // A new marker closes every page. nomore_flag is 1 when the page held
                        // fewer than 20 items, so a 7-item reply marks the end and a 20-item reply
                        // does not.
                        Problem problems = new Problem();
                        problems.setMore_flag(1);
                        if (jsonArray_len < 20) {
                            problems.setNomore_flag(1);
                        } else {
                            problems.setNomore_flag(0);
                        }
                        problems.setType(TYPE_MORE);
                        list_more.add(problems);

                        // The adapter now shows list_more, which holds the earlier rows plus this
                        // page.
                        communityProAdapter.setData(list_more);
                        communityProAdapter.notifyDataSetChanged();

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                // On a network failure the last row, if it is the marker, gets more_flag 1 again
                // and the list is redrawn; this reads the last element, so list_more must not be
                // empty here.
                if (list_more.get(list_more.size() - 1).getType() == TYPE_MORE) {
                    list_more.get(list_more.size() - 1).setMore_flag(1);
                    communityProAdapter.setData(list_more);
                    communityProAdapter.notifyDataSetChanged();
                }
                Toast.makeText(context, "连接异常，稍后重试", Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Full refresh. pullToRefreshLayout is null for the automatic calls from onCreate and
     * onResume; when it is non-null, every outcome turns mJellyLayout's spinner off.
     */
    private void updateCommunityProblemAuto(final PullToRefreshLayout pullToRefreshLayout) {
        RequestParams params = new RequestParams();
        params.addBodyParameter("t", "getCommunityQuestions");

        HttpUtils httpUtils = new HttpUtils();
        httpUtils.configDefaultHttpCacheExpiry(0);
        httpUtils.send(HttpRequest.HttpMethod.POST, Url, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    // First holds the whole reply body; on success it is replaced by just the data
                    // array.
                    responseInfo_cache = responseInfo.result;
                    int messagecode = jsonObject.getInt("message_code");
                    String messageinfo = jsonObject.getString("message_info");
                    if (messagecode == 0) {
                        if (pullToRefreshLayout != null) {
                            mJellyLayout.setRefreshing(false);
                        }
                        // A refusal stops a pull spinner at once and shows the server's message,
                        // leaving the list unchanged.
                        Toast.makeText(context, messageinfo, Toast.LENGTH_SHORT).show();
                    } else {

                        JSONArray jsonArray = jsonObject.getJSONArray("data");

                        int jsonArray_len = jsonArray.length();
                        // Both lists are emptied before parsing, so the new reply replaces the old
                        // rows instead of adding to them.
                        list_cache.clear();
                        list_filter.clear();

                        responseInfo_cache = jsonArray.toString();
                        // commit writes synchronously under COMM_PRO, the key onCreate reads back.
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString("COMM_PRO", responseInfo_cache);
                        editor.commit();

                        for (int i = 0; i < jsonArray_len; i++) {
                            Problem problems = new Problem();
                            JSONObject jsonObjectTemp = jsonArray.getJSONObject(i);
                            // The first element of the array supplies max_id.
                            if (i == 0) {
                                max_id = jsonObjectTemp.getString("id");
                            }
                            problems.setId(jsonObjectTemp.getString("id"));
                            problems.setUser_id(jsonObjectTemp.getString("user_id"));
                            problems.setNickname(jsonObjectTemp.getString("nickname"));
                            problems.setBuilding_no("");
                            problems.setLift_no("");
                            problems.setReason(jsonObjectTemp.getString("reason"));
                            problems.setText(jsonObjectTemp.getString("text"));
                            problems.setImage(jsonObjectTemp.getString("image"));
                            problems.setStatus(jsonObjectTemp.getInt("status"));
                            problems.setCreate_time(jsonObjectTemp.getString("create_time"));
                            problems.setDone_image(jsonObjectTemp.getString("done_image"));
                            problems.setComments_num(jsonObjectTemp.getString("comments_num"));
                            problems.setDone_time(jsonObjectTemp.getString("done_time"));
                            if (jsonObjectTemp.getInt("status") == 3 && !jsonObjectTemp.getString("image").equals("") && !jsonObjectTemp.getString("done_image").equals("")) {
                                problems.setType(TYPE_Handled);
                            } else if (jsonObjectTemp.getInt("status") == 3 && (jsonObjectTemp.getString("image").equals("") || jsonObjectTemp.getString("done_image").equals(""))) {
                                problems.setType(TYPE_Normal);
                            } else {
                                problems.setType(TYPE_Normal);
                            }
                            list_cache.add(problems);
                        }
                        // The marker is added only for a full page and has no nomore_flag set. For
                        // example, 20 items give 21 rows and 19 items give 19.
                        if (jsonArray_len >= 20) {
                            Problem problems = new Problem();
                            problems.setMore_flag(1);
                            problems.setType(TYPE_MORE);
                            list_cache.add(problems);
                        }
                        // list_more is rebuilt as a copy of the new page, so paging restarts from
                        // this refresh and earlier pages are dropped.
                        list_more.clear();
                        list_more.addAll(list_cache);
                        communityProAdapter.setData(list_cache);
                        communityProAdapter.notifyDataSetChanged();

                        // After a successful reply the spinner stops 500 ms later; a refusal, a
                        // JSON error or a failure stops it at once.
                        if (pullToRefreshLayout != null) {
                            pullToRefreshLayout.postDelayed(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            mJellyLayout.setRefreshing(false);
                                        }
                                    }, 500);
                        }

                    }
                } catch (JSONException e) {
                    // A malformed reply stops the pull spinner at once instead of after the 500 ms
                    // delay.
                    if (pullToRefreshLayout != null) {
                        mJellyLayout.setRefreshing(false);
                    }
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                if (pullToRefreshLayout != null) {
                    mJellyLayout.setRefreshing(false);
                }
                // Network failure: the spinner stops, a retry message is shown, and the current
                // rows stay.
                Toast.makeText(context, "连接异常，稍后重试", Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Rebuilds the list from a JSON array string such as the one saved under COMM_PRO. Here any
     * status 3 counts as Handled, whatever the images, and a marker is always appended, whatever
     * the count. The result is then copied into list_more so paging continues from it.
     */
    private void communityProblemsResult(String responseinfo) {

        try {
            JSONArray jsonArray = new JSONArray(responseinfo);
            list_cache.clear();
            int jsonArray_len = jsonArray.length();
            for (int i = 0; i < jsonArray_len; i++) {
                Problem problems = new Problem();
                JSONObject jsonObjectTemp = jsonArray.getJSONObject(i);
                problems.setId(jsonObjectTemp.getString("id"));
                problems.setUser_id(jsonObjectTemp.getString("user_id"));
                problems.setNickname(jsonObjectTemp.getString("nickname"));
                problems.setBuilding_no("");
                problems.setLift_no("");
                problems.setReason(jsonObjectTemp.getString("reason"));
                problems.setText(jsonObjectTemp.getString("text"));
                problems.setImage(jsonObjectTemp.getString("image"));
                problems.setStatus(jsonObjectTemp.getInt("status"));
                problems.setCreate_time(jsonObjectTemp.getString("create_time"));
                problems.setDone_image(jsonObjectTemp.getString("done_image"));
                problems.setComments_num(jsonObjectTemp.getString("comments_num"));
                problems.setDone_time(jsonObjectTemp.getString("done_time"));

                // For example, status 3 with an empty image is TYPE_Handled here, while the
                // network parsers would mark it Normal.
                if (jsonObjectTemp.getInt("status") == 3) {
                    problems.setType(TYPE_Handled);
                } else {
                    problems.setType(TYPE_Normal);
                }
                list_cache.add(problems);
            }
            Problem problems = new Problem();
            problems.setMore_flag(1);
            problems.setType(TYPE_MORE);
            list_cache.add(problems);
            list_more.clear();
            list_more.addAll(list_cache);
            //更新列表
            communityProAdapter.setData(list_cache);
            communityProAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces every row with a single blank Problem and redraws the list.
     */
    private void warningPull() {
        list_cache.clear();
        Problem problem = new Problem();
        list_cache.add(problem);

        communityProAdapter.setData(list_cache);
        communityProAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results other than RESULT_OK are ignored; request code 1 only logs the "reason" extra it
        // returns.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 1:
                Log.i(TAG, "reason: " + data.getStringExtra("reason"));
                break;
            default:
                break;
        }
    }
}

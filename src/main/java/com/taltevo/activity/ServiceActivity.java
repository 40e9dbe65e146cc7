/*
 * Shows a pull-to-refresh list of service entries fetched by posting t=getService to the server's
 * index.php, and lets the user page further, add an entry or go back. updateServiceAuto loads the
 * first page into list_cache, adds a trailing TYPE_MORE row when the page holds 20 or more
 * entries, copies everything into list_more and saves the raw array in preferences; it runs from
 * init, on every onResume and on a pull. getMoreServices appends later pages to list_more, keyed
 * by the last real entry's id. The lists, adapter and context are static, so the static
 * getMoreServices works only after an instance has run init.
 */
package com.taltevo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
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
import com.taltevo.adapter.ProblemListAdapter;
import com.taltevo.context.AppContext;
import com.taltevo.entity.Problem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.imallan.jellyrefresh.JellyRefreshLayout;
import uk.co.imallan.jellyrefresh.PullToRefreshLayout;

public class ServiceActivity extends BaseActivity {
    /**
     * Static so the static getMoreServices and its callbacks can show toasts; it holds the most
     * recently created instance.
     */
    private static Context context;
    private String responseInfo, responseInfo_cache;
    /**
     * list_cache holds the latest first page parsed by updateServiceAuto, while list_more starts
     * as a copy of it and grows with each getMoreServices page; being static, both outlive the
     * activity and are shared by every instance.
     */
    private static List<Problem> list_cache = new ArrayList<>(), list_add = new ArrayList<>(), list_more = new ArrayList<>();
    /**
     * Static so getMoreServices can push list_more to it without an instance; init replaces it
     * each time an instance is created.
     */
    private static ProblemListAdapter problemListAdapter;
    private TextView tv_right, tv_title_name, tv_back;
    private JellyRefreshLayout mJellyLayout;
    private ListView service_list;
    private Intent intent;
    private SharedPreferences sp;
    private PullToRefreshLayout pullToRefreshLayou;
    private String max_id, min_id;
    private Problem problem;
    private boolean list_have_more_flag = false;
    private boolean service_add_flag=false;
    private static boolean list_delete_flag = false;
    /**
     * Last position passed to getMoreServices.
     */
    private static int position = 0;
    /**
     * Every request in this file posts to this one endpoint and picks the action with the t body
     * parameter.
     */
    private static String Url = AppContext.URL + "index.php", TAG = "service get test------";
    private static final int ADD_SERVICE_CODE = 0;
    /**
     * Given to ordinary service rows, while TYPE_MORE marks the single trailing paging row.
     */
    private static final int TYPE_SERVICE = 1;
    private static final int TYPE_WARNING = 3;
    private static final int TYPE_MORE = 6;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service);
        context = this;
        intent = getIntent();
        // The saved copy of the last first page, written by updateServiceAuto, is read into
        // responseInfo here; the rows shown come from updateServiceAuto's response.
        sp = context.getSharedPreferences("userInfo", MODE_PRIVATE);
        responseInfo = sp.getString("SERVICE", "");
        init();
    }

    private void init() {
        // Reset on each creation because list_delete_flag is static and would otherwise carry over
        // from an earlier instance.
        service_add_flag=false;
        list_have_more_flag = false;
        list_delete_flag = false;
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        tv_title_name.setText("服务");
        tv_right = (TextView) findViewById(R.id.tv_right);
        tv_right.setVisibility(View.VISIBLE);
        tv_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PubServiceActivity.class);
                // The result comes back in onActivityResult, which prepends the new entry without
                // a server round trip.
                startActivityForResult(intent, ADD_SERVICE_CODE);
            }
        });

        tv_back = (TextView) findViewById(R.id.tv_back);
        tv_back.setVisibility(View.VISIBLE);
        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The adapter starts on list_cache; later calls switch it between list_cache and list_more
        // with setData.
        problemListAdapter = new ProblemListAdapter(context, list_cache);

        service_list = (ListView) findViewById(R.id.service_list);
        service_list.setAdapter(problemListAdapter);

        mJellyLayout = (JellyRefreshLayout) findViewById(R.id.jelly_refresh_problem);
        mJellyLayout.setPullToRefreshListener(new PullToRefreshLayout.PullToRefreshListener() {

            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                updateServiceWithPull(pullToRefreshLayout);
            }
        });

        View loadingView = LayoutInflater.from(context).inflate(R.layout.view_loading, null);
        mJellyLayout.setLoadingView(loadingView);

        // Passing null marks an automatic load, so the callbacks leave the refresh indicator
        // alone.
        updateServiceAuto(null);

    }

    @Override
    protected void onResume() {
        Log.i(TAG, "执行。。。");
        super.onResume();
        // Because onResume follows onCreate, a fresh start requests the first page from both init
        // and here; on return from another screen, list_more is reset to the new first page when
        // the response arrives.
        updateServiceAuto(null);

    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);

    }

    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result code is checked, so any child activity returning RESULT_OK is handled as
        // a new entry, and data must then be non-null.
        switch (resultCode){
            case Activity.RESULT_OK:
                service_add_flag=false;
                String content=data.getStringExtra("text");
                String img=data.getStringExtra("img");
                Problem problem=new Problem();
                problem.setText(content);
                problem.setImage(img);
                problem.setType(TYPE_SERVICE);
                // This entry has no id, status or create_time, as it is built locally from the
                // text and img extras rather than parsed from the server.
                problem.setCache_done_flag(true);
                // Prepended to both lists so the row stays on top whichever list is shown; the
                // next updateServiceAuto response replaces both lists.
                list_cache.add(0,problem);
                list_more.add(0,problem);
                System.out.println(TAG + "result : " + list_more.size());
                problemListAdapter.setData(list_more);
                problemListAdapter.notifyDataSetChanged();
                service_list.setSelection(0);
                service_add_flag=true;
                break;
        }
    }

    private void updateServiceWithPull(final PullToRefreshLayout pullToRefreshLayout) {
        updateServiceAuto(pullToRefreshLayout);
    }

    /**
     * The position is stored in the static field and read again in the success callback to choose
     * which entry to remove.
     */
    public static void getMoreServices(final int position) {
        ServiceActivity.position = position;
        RequestParams params = new RequestParams();
        params.addBodyParameter("t", "getService");
        // With a first page of 20 plus the paging row, list_more has 21 entries and min_id is the
        // id at index 19, the last real entry, since index 20 is the paging row; with 2 or fewer
        // entries no min_id is sent.
        if (list_more.size() > 2) {
            params.addBodyParameter("min_id", list_more.get(list_more.size() - 2).getId());
            System.out.println(TAG + list_more.get(list_more.size() - 2).getId());
        }
        HttpUtils httpUtils = new HttpUtils();
        // Expiry zero means each send goes to the server instead of reusing a cached response.
        httpUtils.configDefaultHttpCacheExpiry(0);
        httpUtils.send(HttpRequest.HttpMethod.POST, Url, params,
                new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            JSONObject jsonObject = new JSONObject(responseInfo.result);
                            int messagecode = jsonObject.getInt("message_code");
                            String messageinfo = jsonObject.getString("message_info");
                            // A message_code of 0 is treated as a refusal and only message_info is
                            // shown; any other value means data holds the page.
                            if (messagecode == 0) {
                                Toast.makeText(context, messageinfo, Toast.LENGTH_SHORT).show();
                            } else {
                                JSONArray jsonArray = jsonObject.getJSONArray("data");
                                int jsonArray_len = jsonArray.length();
                                System.out.println(TAG + jsonArray_len);
                                // Removal happens only above 20 entries: a first page of 20 plus
                                // its paging row gives 21, so the entry at position, for example
                                // the paging row at 20, is dropped before the new rows and a new
                                // trailing row are appended.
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
                                    // status arrives as a string; a non-numeric value throws
                                    // NumberFormatException, which is not a JSONException and so
                                    // escapes the catch below.
                                    problems.setStatus(Integer.parseInt(jsonObjectTemp.getString("status")));
                                    problems.setCreate_time(jsonObjectTemp.getString("create_time"));
                                    problems.setImage(jsonObjectTemp.getString("image"));
                                    problems.setText(jsonObjectTemp.getString("text"));
                                    problems.setType(TYPE_SERVICE);
                                    // New rows go to list_more only; list_cache keeps just the
                                    // first page.
                                    list_more.add(problems);
                                }
                                // Trailing "load more" row; a short page means nothing more to load
                                Problem problems = new Problem();
                                problems.setMore_flag(1);
                                if (jsonArray_len < 20) {
                                    problems.setNomore_flag(1);
                                } else {
                                    problems.setNomore_flag(0);
                                }

                                problems.setType(TYPE_MORE);
                                list_more.add(problems);
                                // From here the adapter shows list_more until the next
                                // updateServiceAuto call points it back at list_cache.
                                problemListAdapter.setData(list_more);
                                problemListAdapter.notifyDataSetChanged();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        // If the last row is the paging row, its more_flag is set back to 1, the
                        // value a newly added paging row gets; list_more must not be empty here.
                        if((list_more.get(list_more.size()-1).getType())==TYPE_MORE){
                            list_more.get(list_more.size()-1).setMore_flag(1);
                            problemListAdapter.setData(list_more);
                            problemListAdapter.notifyDataSetChanged();
                        }
                        Toast.makeText(context, "连接异常，稍后重试", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * A non-null layout means the call came from a pull, and only then is the refresh indicator
     * stopped, on every outcome.
     */
    private void updateServiceAuto(final PullToRefreshLayout pullToRefreshLayout) {
        RequestParams params = new RequestParams();
        params.addBodyParameter("t", "getService");
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.configDefaultHttpCacheExpiry(0);
        httpUtils.send(HttpRequest.HttpMethod.POST, Url, params,
                new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            // responseInfo here is the callback parameter, which hides the field
                            // of the same name.
                            JSONObject jsonObject = new JSONObject(responseInfo.result);
                            int messagecode = jsonObject.getInt("message_code");
                            String messageinfo = jsonObject.getString("message_info");
                            if (messagecode == 0) {
                                if (pullToRefreshLayout != null) {
                                    mJellyLayout.setRefreshing(false);
                                }
                                Toast.makeText(context, messageinfo, Toast.LENGTH_SHORT).show();
                            } else {
                                JSONArray jsonArray = jsonObject.getJSONArray("data");
                                int jsonArray_len = jsonArray.length();
                                // Cleared only once message_code is non-zero and data is an array,
                                // so a refusal or network failure keeps the rows already shown.
                                list_cache.clear();
                                // The raw data array is saved under the key "SERVICE" in the
                                // userInfo preferences, which onCreate reads back.
                                responseInfo_cache = jsonArray.toString();
                                SharedPreferences.Editor editor = sp.edit();
                                editor.putString("SERVICE", responseInfo_cache);
                                // commit writes to storage before returning.
                                editor.commit();
                                for (int i = 0; i < jsonArray_len; i++) {
                                    Problem problem = new Problem();
                                    JSONObject jsonObjectTemp = jsonArray.getJSONObject(i);
                                    // max_id keeps the id of the first entry in the page.
                                    if (i == 0) {
                                        max_id = jsonObjectTemp.getString("id");
                                    }
                                    problem.setId(jsonObjectTemp.getString("id"));
                                    problem.setStatus(Integer.parseInt(jsonObjectTemp.getString("status")));
                                    problem.setCreate_time(jsonObjectTemp.getString("create_time"));
                                    problem.setImage(jsonObjectTemp.getString("image"));
                                    problem.setText(jsonObjectTemp.getString("text"));
                                    problem.setType(TYPE_SERVICE);
                                    list_cache.add(problem);
                                }
                                // A page of 20 or more gets a trailing paging row; with 19 or
                                // fewer the list ends at the last entry.
                                if (jsonArray_len >= 20) {
                                    Problem problems = new Problem();
                                    problems.setMore_flag(1);
                                    problems.setType(TYPE_MORE);
                                    list_cache.add(problems);
                                }
                                list_more.clear();
                                // list_more restarts as a copy of the first page, discarding pages
                                // added by getMoreServices; later pages are appended to this copy.
                                list_more.addAll(list_cache);
                                problemListAdapter.setData(list_cache);
                                problemListAdapter.notifyDataSetChanged();
                                if (pullToRefreshLayout != null) {
                                    // The indicator stops 500 ms after the new rows are set,
                                    // whereas the refusal and failure paths stop it at once.
                                    pullToRefreshLayout.postDelayed(new Runnable() {

                                        @Override
                                        public void run() {
                                            mJellyLayout.setRefreshing(false);
                                        }
                                    }, 500);
                                }
                            }
                        } catch (JSONException e) {
                            // A malformed response still stops a pull's indicator, but list_cache
                            // may already be cleared or partly filled.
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
                        Toast.makeText(context, "连接异常，稍后重试", Toast.LENGTH_SHORT).show();
                    }
                });
    }
}

/*
 * Shows the list of managers loaded from the server at Url and keeps it current. Every request is
 * a POST with t=getManagers whose JSON reply has a message_code (0 means failure, and message_info
 * is toasted) and a data array of member objects. getMemberAuto runs on create and on every resume
 * and replaces everything. A pull-to-refresh sends max_id and either replaces the page or splices
 * newer rows onto the top. The static getMoreManagers appends older rows after a trailing
 * TYPE_MORE marker row. The raw array is saved under "MANAGER" in the "userInfo" preferences, and
 * the lists, adapter and context are static so the static loader can reach them.
 */
package com.taltevo.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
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
import com.taltevo.adapter.MemberListAdapter;
import com.taltevo.context.AppContext;
import com.taltevo.entity.Member;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.imallan.jellyrefresh.JellyRefreshLayout;
import uk.co.imallan.jellyrefresh.PullToRefreshLayout;

public class MangerActivity extends BaseActivity {

    /**
     * Rows shown after an automatic load or a pull refresh, newest first, possibly ending with one
     * TYPE_MORE marker row.
     */
    private static List<Member> list_cache = new ArrayList<>();
    /**
     * Scratch list for the rows of a short pull refresh; it is cleared each time before use.
     */
    private static List<Member> list_add = new ArrayList<>();
    /**
     * list_cache plus any older rows appended by getMoreManagers; its second-to-last entry
     * supplies min_id because the last entry is normally the marker.
     */
    private static List<Member> list_more = new ArrayList<>();
    /**
     * Index of the marker row most recently passed to getMoreManagers.
     */
    private static int position = 0;

    private TextView tv_title_name;
    private TextView tv_back;
    private TextView tv_right;
    private SearchView sv_search;
    private ListView member_list;
    /**
     * Static so that the static getMoreManagers can swap its data and redraw it.
     */
    private static MemberListAdapter memberListAdapter;
    private JellyRefreshLayout mJellyLayout;
    /**
     * Set in onCreate before init so the adapter and every toast have a Context.
     */
    private static Context context;
    private SharedPreferences sp;
    private String responseInfo;
    private String responseInfo_cache;
    /**
     * Recomputed on each pull refresh by scanning list_cache for a marker row.
     */
    private boolean list_have_more_flag = false;
    /**
     * Once set, getMoreManagers no longer removes the marker from list_cache; only init clears it,
     * because a static survives a new instance of the activity.
     */
    private static boolean list_delete_flag = false;
    private static String Url = AppContext.URL + "index.php";
    private static String TAG = "member test------";
    /**
     * Id of the first row of the most recent page, written by every load and sent on a pull
     * refresh.
     */
    private String max_id;
    private String min_id;

    /**
     * Row type of a real member; TYPE_MORE is the type of the appended "more" marker row.
     */
    public static final int TYPE = 0;
    public static final int TYPE_MORE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member);
        context = this;
        sp = context.getSharedPreferences("userInfo", MODE_PRIVATE);
        // The JSON array string last saved under "MANAGER", kept current by every load; a short
        // pull-refresh splices new rows into it.
        responseInfo = sp.getString("MANAGER", "");
        // init must run first: the load callback fills list_cache and redraws memberListAdapter,
        // which init creates.
        init();
        getMemberAuto();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the first page whenever the activity comes back to the front, for example after
        // AddMemberActivity, which tv_right opens.
        getMemberAuto();
    }

    private void init() {
        // Both flags are reset here, so a new instance starts with no marker detected and with
        // marker removal enabled again.
        list_have_more_flag = false;
        list_delete_flag = false;
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        tv_title_name.setText("物业成员");
        tv_back = (TextView) findViewById(R.id.tv_back);
        tv_back.setVisibility(View.VISIBLE);
        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv_right = (TextView) findViewById(R.id.tv_right);
        tv_right.setVisibility(View.VISIBLE);
        tv_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, AddMemberActivity.class);
                startActivity(intent);
            }
        });
        // The adapter starts on list_cache; later loads switch it between list_cache and list_more
        // with setData.
        memberListAdapter = new MemberListAdapter(context, list_cache);
        member_list = (ListView) findViewById(R.id.member_list);
        member_list.setAdapter(memberListAdapter);
        mJellyLayout = (JellyRefreshLayout) findViewById(R.id.jelly_refresh_member);
        mJellyLayout.setPullToRefreshListener(new PullToRefreshLayout.PullToRefreshListener() {
            @Override
            public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {
                getMemberWithPull(pullToRefreshLayout);
            }
        });
        // The inflated view is handed to the refresh layout as the view shown while it is
        // refreshing.
        View loadingView = LayoutInflater.from(context).inflate(R.layout.view_loading, null);
        mJellyLayout.setLoadingView(loadingView);
    }

    private void getMemberWithPull(final PullToRefreshLayout pullToRefreshLayout) {
        RequestParams params = new RequestParams();
        params.addBodyParameter("t", "getManagers");
        // max_id is sent only when list_cache has a first row with a non-empty id; otherwise the
        // request carries just t.
        if (!list_cache.isEmpty() && !(list_cache.get(0).getId() == null) && !list_cache.get(0).getId().equals("") && !(list_cache.get(0).getId() == null) && !(list_cache.get(0).getId() == "")) {
            params.addBodyParameter("max_id", max_id);
        }
        HttpUtils httpUtils = new HttpUtils();
        // A zero expiry keeps xUtils from answering the request out of its HTTP cache, so each
        // refresh hits the network.
        httpUtils.configDefaultHttpCacheExpiry(0);
        httpUtils.send(HttpRequest.HttpMethod.POST, Url, params,
                new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        getMemberResultWithPull(responseInfo.result, pullToRefreshLayout);
                    }
                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // The spinner is stopped after a 500 ms delay; note that mJellyLayout is
                        // stopped, not the layout passed in.
                        pullToRefreshLayout.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mJellyLayout.setRefreshing(false);
                            }
                        }, 500);
                        Toast.makeText(context, "连接异常，稍后重试", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * A reply of 20 or more rows is taken as a full new page and replaces everything. A shorter
     * one is taken as rows newer than max_id and goes on top of the existing list.
     */
    private void getMemberResultWithPull(String reponseInfo, PullToRefreshLayout pullToRefreshLayout) {
        try {
            JSONObject jsonObject = new JSONObject(reponseInfo);
            int messagecode = jsonObject.getInt("message_code");
            String messageinfo = jsonObject.getString("message_info");
            if (messagecode == 0) {
                pullToRefreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mJellyLayout.setRefreshing(false);
                    }
                }, 500);
                Toast.makeText(context, messageinfo, Toast.LENGTH_SHORT).show();
            } else {
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                int jsonArray_len = jsonArray.length();
                // At 20 or more rows the old list and the saved array are both discarded, and
                // max_id becomes the id of the new first row.
                if (jsonArray_len >= 20) {
                    list_cache.clear();
                    responseInfo_cache = jsonArray.toString();
                    responseInfo = responseInfo_cache;
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("MANAGER", responseInfo_cache);
                    editor.commit();
                    for (int j = 0; j < jsonArray_len; j++) {
                        Member member = new Member();
                        JSONObject jsonObjectTemp = jsonArray.getJSONObject(j);
                        if (j == 0) {
                            max_id = jsonObjectTemp.getString("id");
                        }
                        member.setId(jsonObjectTemp.getString("id"));
                        member.setPhone(jsonObjectTemp.getString("phone"));
                        member.setNickname(jsonObjectTemp.getString("realname"));
                        member.setHeadimg(jsonObjectTemp.getString("headimg"));
                        member.setPermission(jsonObjectTemp.getString("role"));
                        member.setStatus(jsonObjectTemp.getInt("status"));
                        member.setType(TYPE);
                        list_cache.add(member);
                        list_more.add(member);
                    }
                } else {
                    // The short branch keeps the old rows and only prepends; with zero rows the
                    // saved array stays as it was and only the marker check below runs.
                    list_add.clear();
                    if (jsonArray_len > 0) {
                        // Example with 20 saved entries and 3 new rows: index 17 is removed three
                        // times, dropping old entries 17 to 19 and leaving 17 entries.
                        JSONArray jsonArray_cache = new JSONArray(responseInfo);
                        for (int k = 0; k < jsonArray_len; k++) {
                            jsonArray_cache.remove(20 - jsonArray_len);
                        }
                        // The kept entries move back by jsonArray_len, and the new rows fill the
                        // front in the server's order.
                        for (int k = jsonArray_cache.length() - 1; k >= 0; k--) {
                            // Continuing the example, k runs from 16 down to 0, so old entries 0
                            // to 16 land at 3 to 19; going downwards means no entry is overwritten
                            // before it is copied.
                            jsonArray_cache.put(k + jsonArray_len, jsonArray_cache.get(k));
                        }
                        for (int k = jsonArray_len; k > 0; k--) {
                            // New rows 2, 1 and 0 fill indexes 2, 1 and 0, giving 20 saved
                            // entries: the 3 new rows and then the 17 newest old ones.
                            jsonArray_cache.put(k - 1, jsonArray.getJSONObject(k - 1));
                        }
                        SharedPreferences.Editor editor = sp.edit();
                        responseInfo = jsonArray_cache.toString();
                        editor.putString("MANAGER", responseInfo);
                        editor.commit();
                    }
                    for (int i = 0; i < jsonArray_len; i++) {
                        Member member = new Member();
                        JSONObject jsonObjectTemp = jsonArray.getJSONObject(i);
                        if (i == 0) {
                            // The first new row holds the highest id, so the next pull asks only
                            // for rows above it.
                            max_id = jsonObjectTemp.getString("id");
                        }
                        member.setId(jsonObjectTemp.getString("id"));
                        member.setPhone(jsonObjectTemp.getString("phone"));
                        member.setNickname(jsonObjectTemp.getString("realname"));
                        member.setHeadimg(jsonObjectTemp.getString("headimg"));
                        member.setPermission(jsonObjectTemp.getString("role"));
                        member.setStatus(jsonObjectTemp.getInt("status"));
                        member.setType(TYPE);
                        list_add.add(member);
                    }
                    // Inserting at index 0 from the end keeps the server's order. For list_add [a,
                    // b, c], c, then b, then a go to the front, giving a, b, c before the old
                    // rows; list_cache itself is not trimmed to 20.
                    for (int i = list_add.size(); i > 0; i--) {
                        list_cache.add(0, list_add.get(i - 1));
                    }
                }
                list_have_more_flag = false;
                for (int i = 0; i < list_cache.size(); i++) {
                    if (list_cache.get(i).getType() == TYPE_MORE) {//判断是否已经有“展开更多”了，有则不添加
                        list_have_more_flag = true;
                    }
                }
                // A marker is appended only when there are at least 20 entries and none is present
                // yet, so this path never adds a second marker.
                if (list_cache.size() >= 20 && !list_have_more_flag) {
                    Member member = new Member();
                    member.setMore_flag(1);
                    member.setType(TYPE_MORE);
                    list_cache.add(member);
                }
                // list_more is reset to mirror list_cache, so older rows appended by earlier
                // "more" loads are dropped from the view.
                list_more.clear();
                list_more.addAll(list_cache);
                pullToRefreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mJellyLayout.setRefreshing(false);
                    }
                }, 500);
                memberListAdapter.setData(list_cache);
                memberListAdapter.notifyDataSetChanged();
                Toast.makeText(context, messageinfo, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            // A malformed reply only stops the spinner after 500 ms; the lists and the adapter
            // stay as they were.
            pullToRefreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mJellyLayout.setRefreshing(false);
                }
            }, 500);
            e.printStackTrace();
        }
    }

    /**
     * Static, so it can be called without a reference to the activity; it works on the static
     * lists and on the adapter and context set by the last instance. position_ is the index of the
     * marker row being expanded.
     */
    public static void getMoreManagers(final int position_) {
        position = position_;
        RequestParams params = new RequestParams();
        params.addBodyParameter("t", "getManagers");
        // Example: 20 members plus a marker gives size 21, so index 19, the last real member,
        // supplies min_id; with two or fewer entries no min_id is sent.
        if (list_more.size() > 2) {//list_more已存有两条以上数据
            params.addBodyParameter("min_id", list_more.get(list_more.size() - 2).getId());
        }
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.configDefaultHttpCacheExpiry(0);
        httpUtils.send(HttpRequest.HttpMethod.POST, Url, params,
                new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            JSONObject jsonObject = new JSONObject(responseInfo.result);
                            int messagecode = jsonObject.getInt("message_code");
                            String messageinfo = jsonObject.getString("message_info");
                            if (messagecode == 0) {
                                Toast.makeText(context, messageinfo, Toast.LENGTH_SHORT).show();
                            } else {
                                JSONArray jsonArray = jsonObject.getJSONArray("data");
                                int jsonArray_len = jsonArray.length();
                                if (list_cache.size() > 20 && !list_delete_flag) {//list_cache不再只含有20条数据，防止重复删除
                                    list_delete_flag = true;
                                    // This runs only the first time list_cache holds more than 20
                                    // entries (20 rows plus the marker); it removes the entry at
                                    // position_ there, and the flag stops a second removal.
                                    list_cache.remove(position_);
                                }
                                if (list_more.size() > 20) {//在list_more删掉“展开更多”
                                    // The expanded marker is taken out of list_more before the
                                    // older rows are appended after it.
                                    list_more.remove(position_);
                                }
                                for (int i = 0; i < jsonArray_len; i++) {//往list_more中添加老数据
                                    Member member = new Member();
                                    JSONObject jsonObjectTemp = jsonArray.getJSONObject(i);
                                    member.setId(jsonObjectTemp.getString("id"));
                                    member.setPhone(jsonObjectTemp.getString("phone"));
                                    member.setNickname(jsonObjectTemp.getString("realname"));
                                    member.setHeadimg(jsonObjectTemp.getString("headimg"));
                                    member.setPermission(jsonObjectTemp.getString("role"));
                                    member.setStatus(jsonObjectTemp.getInt("status"));
                                    member.setType(TYPE);
                                    list_more.add(member);
                                }
                                // A fresh marker always ends the list after an expansion; its
                                // nomore flag tells whether the last page was short.
                                Member member = new Member();
                                member.setMore_flag(1);
                                if (jsonArray_len < 20) {//最后一个“展开更多”没东西了，提示“无更多”
                                    member.setNomore_flag(1);
                                } else {
                                    member.setNomore_flag(0);
                                }
                                member.setType(TYPE_MORE);
                                list_more.add(member);
                                // From here the adapter shows list_more, until the next automatic
                                // load or pull refresh points it back to list_cache.
                                memberListAdapter.setData(list_more);
                                memberListAdapter.notifyDataSetChanged();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // On failure a trailing marker gets more_flag set back to 1 and is
                        // redrawn, so the list is as it was before the request, apart from the
                        // marker now being last.
                        if (list_more.get(list_more.size() - 1).getType() == TYPE_MORE) {
                            list_more.get(list_more.size() - 1).setMore_flag(1);
                            memberListAdapter.setData(list_more);
                            memberListAdapter.notifyDataSetChanged();
                        }
                        Toast.makeText(context, "连接异常，稍后重试", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Loads the first page for the current user. Unlike the other two requests it sends
     * admin_user_id and no max_id or min_id, and it always rebuilds list_cache, list_more and the
     * saved array from scratch.
     */
    private void getMemberAuto() {
        RequestParams params = new RequestParams();
        params.addBodyParameter("t", "getManagers");
        params.addBodyParameter("admin_user_id", AppContext.getCurrentUser().getAdmin_userID());
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.configDefaultHttpCacheExpiry(0);
        httpUtils.send(HttpRequest.HttpMethod.POST, Url, params,
                new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            JSONObject jsonObject = new JSONObject(responseInfo.result);
                            System.out.println(TAG + jsonObject);
                            int messagecode = jsonObject.getInt("message_code");
                            String messageinfo = jsonObject.getString("message_info");
                            if (messagecode == 0) {
                                Toast.makeText(context, messageinfo, Toast.LENGTH_SHORT).show();
                            } else {
                                // list_cache is cleared before the array is read, so a reply that
                                // fails to parse can leave it partly filled without a redraw.
                                list_cache.clear();
                                JSONArray jsonArray = jsonObject.getJSONArray("data");
                                int jsonArray_len = jsonArray.length();
                                // The raw array saved here is what a short pull refresh later
                                // splices new rows into.
                                MangerActivity.this.responseInfo = jsonArray.toString();
                                SharedPreferences.Editor editor = sp.edit();
                                editor.putString("MANAGER", MangerActivity.this.responseInfo);
                                editor.commit();
                                for (int i = 0; i < jsonArray_len; i++) {
                                    Member member = new Member();
                                    JSONObject jsonObjectTemp = jsonArray.getJSONObject(i);
                                    if (i == 0) {//mark first data
                                        max_id = jsonObjectTemp.getString("id");
                                    }
                                    member.setId(jsonObjectTemp.getString("id"));
                                    member.setPhone(jsonObjectTemp.getString("phone"));
                                    member.setNickname(jsonObjectTemp.getString("realname"));
                                    member.setHeadimg(jsonObjectTemp.getString("headimg"));
                                    member.setPermission(jsonObjectTemp.getString("role"));
                                    member.setStatus(jsonObjectTemp.getInt("status"));
                                    member.setType(TYPE);
                                    list_cache.add(member);
                                }
                                // A full page of 20 or more rows gets a marker so that older rows
                                // can be requested; a shorter page is treated as complete.
                                if (jsonArray_len >= 20) {//添加“展开更多”
                                    Member member = new Member();
                                    member.setMore_flag(1);
                                    member.setType(TYPE_MORE);
                                    list_cache.add(member);
                                }
                                // list_more starts as a copy of the freshly loaded list, which the
                                // next getMoreManagers call extends.
                                list_more.clear();
                                list_more.addAll(list_cache);
                                memberListAdapter.setData(list_cache);
                                memberListAdapter.notifyDataSetChanged();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // A failed request only shows a toast; the list on screen and the saved
                        // array are left unchanged.
                        Toast.makeText(context, "连接异常，稍后重试", Toast.LENGTH_SHORT).show();
                    }
                });
    }
}

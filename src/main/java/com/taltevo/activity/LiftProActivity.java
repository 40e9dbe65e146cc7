/*
 * Shows a pull-to-refresh list of lift problems, fetched by POST to the server's index.php with
 * t=getLiftQuestions. On start it reads the last stored JSON array from the userInfo preferences
 * and then fetches a fresh first page. A pull asks for items newer than max_id: a result of 20 or
 * more replaces the list, and a shorter one is prepended to it. getMoreLiftProblems pages older
 * items by min_id onto list_more. The lists, the adapter and the context are static so that this
 * static method can reach them, which means onCreate and init must have run before it is called.
 */
package com.taltevo.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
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

/**
 * Every static member below is shared by all instances, so a second instance of this screen reuses
 * and overwrites the same lists and the same adapter.
 */
public class LiftProActivity extends BaseActivity{
    private SharedPreferences sp;
    private Spinner spinner;
    private TextView tv_title_name;
    private TextView tv_back;
    private TextView tv_filtrate;
    /**
     * Holds the first page, any newer items pulled in since, and at most one load-more row at the
     * end. The adapter shows this list after a first load or a pull.
     */
    private static List<Problem> list_cache = new ArrayList<>();
    private static List<Problem> list_filter = new ArrayList<>();
    /**
     * Scratch list that holds the items of one short pull in server order before they are
     * prepended.
     */
    private static List<Problem> list_add = new ArrayList<>();
    /**
     * Starts as a copy of list_cache after each full load or pull, and getMoreLiftProblems appends
     * older pages to it. The adapter switches to this list once such a page arrives.
     */
    private static List<Problem> list_more = new ArrayList<>();
    private static ProblemListAdapter problemListAdapter;
    private ListView lift_problem_list;
    private JellyRefreshLayout mJellyLayout;
    private boolean list_have_more_flag = false;
    /**
     * JSON array text of the stored first page. onCreate reads it from preferences, and a short
     * pull uses it as the base that new items are merged into.
     */
    private String responseInfo;
    /**
     * Holds the raw response of the latest load, then its data array, before that is copied into
     * responseInfo and saved.
     */
    private String responseInfo_cache;
    /**
     * Id of the first item of the latest first-page or pull result. The next pull sends it as
     * max_id.
     */
    private String max_id;
    private String min_id;
    /**
     * Static so that the static paging callback can show toasts. onCreate sets it.
     */
    private static Context context;
    private static String Url = AppContext.URL + "index.php";
    private static String TAG = "lift pro test------";
    /**
     * Row type tags stored on each Problem: 1 is a normal item, 6 is the load-more row and 3 is
     * the warning row.
     */
    private static final int TYPE = 1;
    private static final int TYPE_MORE = 6;
    private static final int TYPE_WARNING = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_problem);
        context = this;
        sp = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        // The stored array is read before any network load, so a short pull made before the first
        // load returns still has a base to merge into.
        responseInfo = sp.getString("LIFT_PRO","");
        // init must run before the first load, because the load's callback writes to
        // problemListAdapter.
        init();
        updateLiftProblemAuto();
    }

    private void init(){
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        tv_title_name.setText("电梯问题");

        tv_back = (TextView) findViewById(R.id.tv_back);
        tv_back.setVisibility(View.VISIBLE);
        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The adapter starts on list_cache; later loads hand it list_cache or list_more through
        // setData.
        problemListAdapter = new ProblemListAdapter(context,list_cache);
        lift_problem_list = (ListView) findViewById(R.id.problem_list);
        lift_problem_list.setAdapter(problemListAdapter);
        mJellyLayout = (JellyRefreshLayout)findViewById(R.id.jelly_refresh_problem);
        mJellyLayout.setPullToRefreshListener(new PullToRefreshLayout.PullToRefreshListener() {
            @Override
            public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {
                updateLiftProblemWithPull(pullToRefreshLayout);
            }
        });
        View loadingView = LayoutInflater.from(context).inflate(R.layout.view_loading, null);
        mJellyLayout.setLoadingView(loadingView);
    }

    /**
     * Sends a pull request whose result goes to liftProblemResultWithPull. On failure it stops the
     * indicator after 500 ms and shows a connection-error toast.
     */
    private void updateLiftProblemWithPull(final PullToRefreshLayout pullToRefreshLayout) {
        RequestParams params = new RequestParams();
        params.addBodyParameter("t", "getLiftQuestions");
        // max_id is sent only when the list has a first entry with a non-empty id. Otherwise the
        // request carries only t, the same as the first load.
        if (!list_cache.isEmpty() && list_cache.get(0).getId() != null && !list_cache.get(0).getId().equals("")){
            if (list_cache.get(0).getId() != null && list_cache.get(0).getId() != "") {
                params.addBodyParameter("max_id", max_id);
            }
        }

        HttpUtils httpUtils = new HttpUtils();
        // A cache expiry of 0 keeps xUtils from answering the request with a cached earlier reply.
        httpUtils.configDefaultHttpCacheExpiry(0);
        httpUtils.send(HttpRequest.HttpMethod.POST,Url, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                liftProblemResultWithPull(responseInfo.result,pullToRefreshLayout);
            }

            @Override
            public void onFailure(HttpException e, String s) {
                // setRefreshing(false) runs 500 ms later on the UI thread through the layout's
                // post queue.
                pullToRefreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mJellyLayout.setRefreshing(false);
                    }
                }, 500);
                Toast.makeText(context,"连接异常，稍后重试",Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Applies a pull result to list_cache, to the stored array and to max_id, then points the
     * adapter back at list_cache.
     */
    private void liftProblemResultWithPull(String s, final PullToRefreshLayout pullToRefreshLayout){
        try {
            JSONObject jsonObject = new JSONObject(s);
            responseInfo_cache = s;
            int messagecode = jsonObject.getInt("message_code");
            String messageinfo = jsonObject.getString("message_info");
            // A message_code of 0 leaves the lists untouched. The server's message_info is shown
            // and the indicator stops. Any other code is read as data.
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
                // A result of 20 or more is taken as a whole new first page. list_cache is rebuilt
                // from it alone, so newer items pulled in earlier and any extra pages are dropped,
                // and the array is saved as the stored page.
                if(jsonArray_len >= 20){
                    list_cache.clear();
                    list_filter.clear();
                    responseInfo_cache = jsonArray.toString();
                    responseInfo = responseInfo_cache;

                    SharedPreferences.Editor editor= sp.edit();
                    editor.putString("LIFT_PRO", responseInfo_cache);
                    editor.commit();

                    for (int i = 0; i < jsonArray_len; i++) {
                        Problem problems = new Problem();
                        JSONObject jsonObjectTemp = jsonArray.getJSONObject(i);
                        if (i == 0){
                            max_id = jsonObjectTemp.getString("id");
                        }
                        problems.setId(jsonObjectTemp.getString("id"));
                        problems.setBuilding_no(jsonObjectTemp.getString("building_no"));
                        problems.setLift_no(jsonObjectTemp.getString("lift_no"));
                        problems.setNickname(jsonObjectTemp.getString("nickname"));
                        problems.setText(jsonObjectTemp.getString("text"));
                        problems.setImage(jsonObjectTemp.getString("image"));
                        problems.setStatus(jsonObjectTemp.getInt("status"));
                        problems.setCreate_time(jsonObjectTemp.getString("create_time"));
                        problems.setType(TYPE);
                        list_cache.add(problems);
                    }
                }else{
                    list_add.clear();
                    // An empty result changes neither the stored array nor list_cache. Only the
                    // load-more check and the redraw follow.
                    if(jsonArray_len > 0){
                        // Drop the oldest cached entries and put the new ones in front
                        JSONArray jsonArray_cache = new JSONArray(responseInfo);
                        for(int i = 0;i < jsonArray_len;i++){
                            // Removing at index 20 - len, len times, drops the stored entries at
                            // positions 20 - len through 19. For example, with 20 stored and 3
                            // new, index 17 is removed three times, so old items 17, 18 and 19 go
                            // and 17 remain.
                            jsonArray_cache.remove(20 - jsonArray_len);
                        }
                        // The kept entries move back by jsonArray_len, and the new items fill the
                        // front in the server's order.
                        for(int i = jsonArray_cache.length() - 1;i >= 0;i--){
                            // A put past the end grows the array. Walking from the back copies
                            // each entry before anything overwrites it. With 17 left and 3 new,
                            // item 16 moves to 19 first and item 0 moves to 3 last, which gives 20
                            // slots.
                            jsonArray_cache.put(i + jsonArray_len,jsonArray_cache.get(i));
                        }
                        for(int i = jsonArray_len;i > 0;i--){
                            // After the shift, slots 0 to len - 1 still hold stale copies. This
                            // loop overwrites them, from new item len - 1 down to new item 0.
                            jsonArray_cache.put(i - 1,jsonArray.getJSONObject(i - 1));
                        }
                        SharedPreferences.Editor editor= sp.edit();
                        // The merged array stays at the same length as before the merge. It
                        // replaces responseInfo and the saved preference together, so the next
                        // short pull merges into it.
                        responseInfo = jsonArray_cache.toString();
                        editor.putString("LIFT_PRO", responseInfo);
                        editor.commit();
                    }
                    // The new items go in front of what list_cache already holds. max_id again
                    // takes the first new id, so the next pull starts from it.
                    for (int i = 0; i < jsonArray_len; i++) {
                        Problem problems = new Problem();
                        JSONObject jsonObjectTemp = jsonArray.getJSONObject(i);
                        if (i == 0){
                            max_id = jsonObjectTemp.getString("id");
                        }
                        problems.setId(jsonObjectTemp.getString("id"));
                        problems.setBuilding_no(jsonObjectTemp.getString("building_no"));
                        problems.setLift_no(jsonObjectTemp.getString("lift_no"));
                        problems.setNickname(jsonObjectTemp.getString("nickname"));
                        problems.setText(jsonObjectTemp.getString("text"));
                        problems.setImage(jsonObjectTemp.getString("image"));
                        problems.setStatus(jsonObjectTemp.getInt("status"));
                        problems.setCreate_time(jsonObjectTemp.getString("create_time"));
                        problems.setType(TYPE);
                        list_add.add(problems);
                    }
                    // Inserting at index 0, starting from the last new item, keeps server order at
                    // the front. New items A, B and C are inserted as C, then B, then A, giving A,
                    // B, C followed by the older rows.
                    for(int i = list_add.size();i > 0;i--){
                        list_cache.add(0,list_add.get(i - 1));
                    }
                }

                // Scans the whole list, so a load-more row left at the end from before a prepend
                // is found and no second one is added.
                list_have_more_flag = false;
                for(int i = 0; i < list_cache.size(); i++){
                    if(list_cache.get(i).getType() == TYPE_MORE){
                        list_have_more_flag = true;
                    }
                }

                // Append a "load more" item when the list is full and has none yet
                if(list_cache.size() >= 20 && !list_have_more_flag){
                    // For example, if 3 items are prepended to 20 plain rows with no load-more
                    // row, the size is 23, which is at least 20, so one row is appended at the
                    // end.
                    Problem problems = new Problem();
                    problems.setMore_flag(1);
                    problems.setType(TYPE_MORE);
                    list_cache.add(problems);
                }
                // list_more restarts as a copy of list_cache. Pages that getMoreLiftProblems
                // loaded earlier leave the view once the adapter is set back to list_cache.
                list_more.clear();
                list_more.addAll(list_cache);
                pullToRefreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mJellyLayout.setRefreshing(false);
                    }
                }, 500);

                problemListAdapter.setData(list_cache);
                problemListAdapter.notifyDataSetChanged();
                Toast.makeText(context, messageinfo, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            // On a malformed response or a missing field, the lists keep whatever state they
            // reached before the failing step, and the indicator still stops.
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
     * Records the last position passed to getMoreLiftProblems.
     */
    private static int position =0;
    /**
     * Fetches the next older page and shows it through list_more. It needs context and
     * problemListAdapter set by onCreate. When list_more has more than two entries, its last entry
     * should be the load-more row, because the id of the entry before it is sent as min_id.
     */
    public static void getMoreLiftProblems(int position){
        LiftProActivity.position = position;
        RequestParams params = new RequestParams();
        params.addBodyParameter("t", "getLiftQuestions");
        // With 20 items plus the load-more row, list_more has 21 entries, and index 19, the oldest
        // item, supplies min_id. With two or fewer entries, no min_id is sent.
        if (list_more.size() > 2) {
            params.addBodyParameter("min_id", list_more.get(list_more.size() - 2).getId());
        }
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.configDefaultHttpCacheExpiry(0);
        httpUtils.send(HttpRequest.HttpMethod.POST, Url, params, new RequestCallBack<String>() {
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
                        System.out.println(TAG + jsonArray_len);
                        // The entry at position is removed from each list only while that list has
                        // more than 20 entries. This takes the tapped load-more row out before the
                        // page is appended. list_cache loses the entry but gets no new items; only
                        // list_more grows.
                        if(list_cache.size() > 20){
                            list_cache.remove(position);
                        }
                        if(list_more.size() > 20){
                            list_more.remove(position);
                        }
                        for (int i = 0; i < jsonArray_len; i++) {
                            Problem problems = new Problem();
                            JSONObject jsonObjectTemp = jsonArray.getJSONObject(i);
                            problems.setId(jsonObjectTemp.getString("id"));
                            problems.setBuilding_no(jsonObjectTemp.getString("building_no"));
                            problems.setLift_no(jsonObjectTemp.getString("lift_no"));
                            problems.setNickname(jsonObjectTemp.getString("nickname"));
                            problems.setText(jsonObjectTemp.getString("text"));
                            problems.setImage(jsonObjectTemp.getString("image"));
                            problems.setStatus(jsonObjectTemp.getInt("status"));
                            problems.setCreate_time(jsonObjectTemp.getString("create_time"));
                            problems.setType(TYPE);
                            list_more.add(problems);
                        }
                        // Each loaded page ends with a fresh load-more row. nomore_flag marks the
                        // last page: 12 items set it to 1, and 20 items set it to 0.
                        Problem problems = new Problem();
                        problems.setMore_flag(1);
                        if(jsonArray_len < 20){
                            problems.setNomore_flag(1);
                        }else{
                            problems.setNomore_flag(0);
                        }
                        problems.setType(TYPE_MORE);
                        list_more.add(problems);
                        // From here the adapter shows list_more, not list_cache, until the next
                        // full load or pull.
                        problemListAdapter.setData(list_more);
                        problemListAdapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(HttpException e, String s) {
                // If the list ends with a load-more row, it gets more_flag 1 again and the list is
                // redrawn, so that row can be used again.
                if(list_more.get(list_more.size() - 1).getType() == TYPE_MORE){
                    list_more.get(list_more.size() - 1).setMore_flag(1);
                    problemListAdapter.setData(list_more);
                    problemListAdapter.notifyDataSetChanged();
                }
                Toast.makeText(context,"连接异常，稍后重试",Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * This is the first load when the activity opens. It always replaces list_cache and appends a
     * "load more" row only when the page is full (20 items).
     */
    private void updateLiftProblemAuto() {
        // The first load sends neither max_id nor min_id, only t.
        RequestParams params = new RequestParams();
        params.addBodyParameter("t", "getLiftQuestions");
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.configDefaultHttpCacheExpiry(0);
        httpUtils.send(HttpRequest.HttpMethod.POST,Url, params, new RequestCallBack<String>() {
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
                        // Any non-zero code rebuilds list_cache from this result whatever its
                        // length. The data array then becomes both responseInfo and the saved
                        // LIFT_PRO value.
                        list_cache.clear();
                        responseInfo_cache = jsonArray.toString();
                        LiftProActivity.this.responseInfo = responseInfo_cache;

                        SharedPreferences.Editor editor= sp.edit();
                        editor.putString("LIFT_PRO", responseInfo_cache);
                        editor.commit();

                        for (int i = 0; i < jsonArray_len; i++) {
                            Problem problems = new Problem();
                            JSONObject jsonObjectTemp = jsonArray.getJSONObject(i);
                            // The first item's id becomes max_id, so the first pull after this
                            // load asks only for items newer than it.
                            if(i == 0){
                                max_id = jsonObjectTemp.getString("id");
                            }
                            problems.setId(jsonObjectTemp.getString("id"));
                            problems.setBuilding_no(jsonObjectTemp.getString("building_no"));
                            problems.setLift_no(jsonObjectTemp.getString("lift_no"));
                            problems.setNickname(jsonObjectTemp.getString("nickname"));
                            problems.setText(jsonObjectTemp.getString("text"));
                            problems.setImage(jsonObjectTemp.getString("image"));
                            problems.setStatus(jsonObjectTemp.getInt("status"));
                            problems.setCreate_time(jsonObjectTemp.getString("create_time"));
                            problems.setType(TYPE);
                            list_cache.add(problems);
                        }
                        if (jsonArray_len >= 20) {
                            Problem problems = new Problem();
                            problems.setMore_flag(1);
                            problems.setType(TYPE_MORE);
                            list_cache.add(problems);
                        }
                        // list_more mirrors the new page, so that paging starts from its last
                        // item.
                        list_more.clear();
                        list_more.addAll(list_cache);
                        problemListAdapter.setData(list_cache);
                        problemListAdapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                Toast.makeText(context,"连接异常，稍后重试",Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Rebuilds list_cache from a bare JSON array such as the text stored under LIFT_PRO. It always
     * appends a load-more row, whatever the item count, then mirrors the list into list_more and
     * redraws.
     */
    private void liftProblemsResult(String s){
        try{
            JSONArray jsonArray = new JSONArray(s);
            list_cache.clear();
            int jsonArray_len = jsonArray.length();
            for(int i = 0;i < jsonArray_len;i++){
                Problem problems = new Problem();
                JSONObject jsonObjectTemp = jsonArray.getJSONObject(i);
                problems.setId(jsonObjectTemp.getString("id"));
                problems.setBuilding_no(jsonObjectTemp.getString("building_no"));
                problems.setLift_no(jsonObjectTemp.getString("lift_no"));
                problems.setNickname(jsonObjectTemp.getString("nickname"));
                problems.setText(jsonObjectTemp.getString("text"));
                problems.setImage(jsonObjectTemp.getString("image"));
                problems.setStatus(jsonObjectTemp.getInt("status"));
                problems.setCreate_time(jsonObjectTemp.getString("create_time"));
                problems.setType(TYPE);
                list_cache.add(problems);
            }
            Problem problems = new Problem();
            problems.setMore_flag(1);
            problems.setType(TYPE_MORE);
            list_cache.add(problems);
            list_more.clear();
            list_more.addAll(list_cache);
            problemListAdapter.setData(list_cache);
            problemListAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the whole list with a single row of type TYPE_WARNING and redraws. It leaves
     * list_more and the stored array as they were.
     */
    private void warningPull(){
        list_cache.clear();
        Problem problems = new Problem();
        problems.setType(TYPE_WARNING);
        list_cache.add(problems);
        problemListAdapter.setData(list_cache);
        problemListAdapter.notifyDataSetChanged();
    }
}

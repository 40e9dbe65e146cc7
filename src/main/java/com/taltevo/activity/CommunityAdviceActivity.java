/*
 * Shows a scrollable list of community suggestions fetched from the server with a POST of
 * t=getSuggestQuestions to index.php, and keeps the raw JSON array of the latest page in the
 * "userInfo" preferences under COMM_ADVICE. onCreate reads that cached string, wires the views and
 * starts an automatic fetch; pulling the list down runs the same fetch and stops the refresh
 * spinner afterwards. Parsed rows become Problem objects typed TYPE, and a page of 20 or more gets
 * a trailing TYPE_MORE row that the adapter draws as a load-more entry. The row lists, the adapter
 * and the context are static, so the static getMoreAdvices can append the next page to list_more
 * and redraw without an activity reference.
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
 * Every response path checks message_code first: 0 means no data and only message_info is shown as
 * a toast; any other code means a "data" array is present.
 */
public class CommunityAdviceActivity extends BaseActivity {

	/**
	 * Set in onCreate and read by the static getMoreAdvices callbacks to show toasts, so that
	 * method needs an instance to have been created first.
	 */
	private static Context context;
	private static Spinner spinner;
	/**
	 * Static so getMoreAdvices can swap its data set and refresh it.
	 */
	private static ProblemListAdapter problemListAdapter;
	private ListView comm_advice_list;
	private JellyRefreshLayout mJellyLayout;
	private TextView tv_title_name;
	private TextView tv_back;
	/**
	 * Row kinds handed to the adapter via setType: TYPE for a suggestion, TYPE_MORE for the
	 * trailing load-more row.
	 */
	private static final int  TYPE = 4, TYPE_MORE = 8;
	/**
	 * Rows shown after a full refresh; being static, the contents outlive a single activity
	 * instance until the next refresh clears them.
	 */
	private static List<Problem> list_cache = new ArrayList<Problem>();
	private static List<Problem> list_filter = new ArrayList<Problem>();
	private static List<Problem> list_add = new ArrayList<Problem>();
	/**
	 * Copy of list_cache that paging extends; getMoreAdvices derives min_id from it and removes
	 * the old footer from it.
	 */
	private static List<Problem> list_more = new ArrayList<Problem>();
	private static String Url = AppContext.URL + "index.php";
	private SharedPreferences sp;
	/**
	 * responseInfo holds the cached JSON array string read in onCreate, and the incremental merge
	 * builds on it; max_id receives the id of the first row of each parsed page.
	 */
	private String responseInfo, responseInfo_cache, min_id, max_id;
	private final int TYPE_WARNING = 3;
	/**
	 * Index of the load-more row most recently passed to getMoreAdvices, which removes the row at
	 * this index before adding a new page.
	 */
	private static int position = 0;
	private boolean list_have_more_flag = false;
	private static String TAG = "community advice test------";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_problem);
		context = this;
		// Mode 0 is MODE_PRIVATE; the empty default means nothing has been cached yet.
		sp = context.getSharedPreferences("userInfo",0);
		responseInfo = sp.getString("COMM_ADVICE", "");
		init();
		// A null layout tells the fetch there is no pull spinner to stop.
		updateCommunityAdviceAuto(null);
	}

	private void init(){
		tv_title_name = (TextView) findViewById(R.id.tv_title_name);
		tv_title_name.setText("小区建议");
		tv_back = (TextView) findViewById(R.id.tv_back);
		tv_back.setVisibility(View.VISIBLE);
		tv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The adapter starts on list_cache, so rows left in the static list by an earlier instance
		// show until the first response arrives.
		problemListAdapter = new ProblemListAdapter(context, list_cache);
		comm_advice_list = (ListView) findViewById(R.id.problem_list);
		comm_advice_list.setAdapter(problemListAdapter);
		mJellyLayout = (JellyRefreshLayout) findViewById(R.id.jelly_refresh_problem);
		mJellyLayout.setPullToRefreshListener(new PullToRefreshLayout.PullToRefreshListener() {
			@Override
			public void onRefresh(PullToRefreshLayout mPullToRefreshLayout) {
				updateCommunityAdviceWithPull(mPullToRefreshLayout);
			}
		});
	    // The jelly layout shows this inflated view while a refresh is in progress.
	    View loadingView = LayoutInflater.from(context).inflate(R.layout.view_loading, null);
	    mJellyLayout.setLoadingView(loadingView);
	}

	private void updateCommunityAdviceWithPull(PullToRefreshLayout layout){
		updateCommunityAdviceAuto(layout);
	}

	/**
	 * Merges a pull result into the cache. Twenty or more rows replace list_cache and the stored
	 * array outright; fewer rows are parsed and appended to list_cache after the stored array is
	 * trimmed. Every branch, including the JSON error path, stops the spinner after 500 ms.
	 */
	private void communityAdviceResultWithPull(String data, final PullToRefreshLayout pullToRefreshLayout){
		try {
			JSONObject jsonObject = new JSONObject(data);
			int messagecode = jsonObject.getInt("message_code");
			String messageinfo = jsonObject.getString("message_info");
			if (messagecode == 0) {
				pullToRefreshLayout.postDelayed(new Runnable() {
					public void run() {
						mJellyLayout.setRefreshing(false);
					}
				}, 500);
				Toast.makeText(context,messageinfo, Toast.LENGTH_SHORT).show();
			} else {
				JSONArray jsonArray = jsonObject.getJSONArray("data");
				int jsonArray_len = jsonArray.length();
				// Twenty is the page size used throughout; a full page is treated as a fresh list
				// rather than an update.
				if (jsonArray_len >= 20){
					// 更新缓存列表
					list_cache.clear();
					list_filter.clear();
					responseInfo_cache = jsonArray.toString();
			        SharedPreferences.Editor editor = sp.edit();
			        editor.putString("COMM_ADVICE", responseInfo_cache);
			        editor.commit();
					for (int i = 0; i< jsonArray_len; i++) {
						Problem problems = new Problem();
						JSONObject jsonObjectTemp = jsonArray.getJSONObject(i);
						if (i == 0){
							// 第一项的id记为max_id
							max_id = jsonObjectTemp.getString("id");
						}
						problems.setId(jsonObjectTemp.getString("id"));
						problems.setBuilding_no(jsonObjectTemp
								.getString("building_no"));
						problems.setHouse_no(jsonObjectTemp.getString("house_no"));
						problems.setNickname(jsonObjectTemp.getString("nickname"));
						problems.setHead_image(jsonObjectTemp.getString("headimg"));
						problems.setCategory(jsonObjectTemp.getString("category"));
						problems.setText(jsonObjectTemp.getString("text"));
						// 直接获取报修的创建时间
						problems.setCreate_time(jsonObjectTemp
								.getString("create_time"));
						problems.setType(TYPE);
						list_cache.add(problems);
					}
				}else {
					list_add.clear();
					if (jsonArray_len > 0) {
						// 缓存中去掉末尾的旧数据，并把新数据放到开头
						JSONArray jsonArray_cache = new JSONArray(responseInfo);
						for (int i = 0; i < jsonArray_len; i++) {
							// Each pass removes the same index, dropping the tail of a 20-entry
							// cache: with 3 new rows, index 17 is removed three times, discarding
							// the old entries 17, 18 and 19.
							jsonArray_cache.remove(20 - jsonArray_len);
						}
						for (int i = jsonArray_len; i > 0; i--){
							// JSONArray.put(int, Object) sets the value at index 0, working from
							// the last new row back to the first.
							jsonArray_cache.put(0, jsonArray.getJSONObject(i - 1));
						}
						SharedPreferences.Editor editor = sp.edit();
						editor.putString("COMM_ADVICE", jsonArray_cache.toString());
						editor.commit();
					}
					for (int i = 0; i< jsonArray_len; i++) {
						Problem problems = new Problem();
						JSONObject jsonObjectTemp = jsonArray.getJSONObject(i);
						if (i == 0){
							// 第一项的id记为max_id
							max_id = jsonObjectTemp.getString("id");
						}
						problems.setId(jsonObjectTemp.getString("id"));
						problems.setBuilding_no(jsonObjectTemp
								.getString("building_no"));
						problems.setHouse_no(jsonObjectTemp.getString("house_no"));
						problems.setNickname(jsonObjectTemp.getString("nickname"));
						problems.setHead_image(jsonObjectTemp.getString("headimg"));
						problems.setCategory(jsonObjectTemp.getString("category"));
						problems.setText(jsonObjectTemp.getString("text"));
						// 直接获取报修的创建时间
						problems.setCreate_time(jsonObjectTemp
								.getString("create_time"));
						problems.setType(TYPE);
						list_cache.add(problems);
					}
					for (int i = list_add.size(); i > 0; i--){
						list_cache.add(0, list_add.get(i - 1));
					}
				}
				// 只有list_have_more_flag=false时才添加more项
				list_have_more_flag = false;
				// Scans for an existing footer so a merge into a list that already has one does
				// not add a second.
				for (int i = 0; i < list_cache.size(); i++){
					if (list_cache.get(i).getType() == TYPE_MORE){
						list_have_more_flag = true;
					}
				}
				if (list_cache.size() >= 20 && !list_have_more_flag){
					Problem problems = new Problem();
					problems.setMore_flag(1);
					problems.setType(TYPE_MORE);
					list_cache.add(problems);
				}
				list_more.clear();
				// list_more restarts from the merged rows, so later paging continues from here.
				list_more.addAll(list_cache);
				pullToRefreshLayout.postDelayed(new Runnable() {
					public void run() {
						mJellyLayout.setRefreshing(false);
					}
				}, 500);
				problemListAdapter.setData(list_cache);
				problemListAdapter.notifyDataSetChanged();
				Toast.makeText(context,messageinfo, Toast.LENGTH_SHORT).show();
			}
		}catch (JSONException e){
			pullToRefreshLayout.postDelayed(new Runnable() {
				public void run() {
					mJellyLayout.setRefreshing(false);
				}
			}, 500);
         e.printStackTrace();
		}
	}

	/**
	 * Called with the footer's position to fetch the page after the last loaded row. When
	 * list_more holds more than 2 entries, min_id is the id at size minus 2, which is the last
	 * suggestion when the footer is last: 20 rows plus a footer give 21 entries, so index 19 is
	 * used.
	 */
	public static void getMoreAdvices(final int position){
		CommunityAdviceActivity.position = position;
		RequestParams params = new RequestParams();
		params.addBodyParameter("t", "getSuggestQuestions");		
		if (list_more.size() > 2){
			// 当list多于2项时指定min_id
			params.addBodyParameter("min_id", list_more.get(list_more.size() - 2).getId());
		}
		HttpUtils httpUtils = new HttpUtils();
		// A cache expiry of 0 keeps xUtils from answering repeat POSTs with a cached response.
		httpUtils.configDefaultHttpCacheExpiry(0);//设置缓存时间
		httpUtils.send(HttpRequest.HttpMethod.POST, Url, params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject jsonObject = new JSONObject(responseInfo.result);
					int messagecode = jsonObject.getInt("message_code");
					String messageinfo = jsonObject.getString("message_info");
					if (messagecode == 0) {
						Toast.makeText(context,messageinfo, Toast.LENGTH_SHORT).show();
					} else {
						JSONArray jsonArray = jsonObject.getJSONArray("data");
						int jsonArray_len = jsonArray.length();
						System.out.println(TAG + jsonArray_len);
						// With more than 20 entries the footer at position is dropped from both
						// lists before the new rows are appended after it; list_cache is trimmed
						// too, although only list_more receives the new rows.
						if (list_cache.size() > 20){
							list_cache.remove(position);
						}
						if (list_more.size() > 20){
							list_more.remove(position);
						}
						for (int i = 0; i< jsonArray_len; i++) {
							Problem problems = new Problem();
							JSONObject jsonObjectTemp = jsonArray.getJSONObject(i);
							problems.setId(jsonObjectTemp.getString("id"));
							problems.setBuilding_no(jsonObjectTemp
									.getString("building_no"));
							problems.setHouse_no(jsonObjectTemp.getString("house_no"));
							problems.setNickname(jsonObjectTemp.getString("nickname"));
							problems.setHead_image(jsonObjectTemp.getString("headimg"));
							problems.setCategory(jsonObjectTemp.getString("category"));
							problems.setText(jsonObjectTemp.getString("text"));
							// 直接获取报修的创建时间
							problems.setCreate_time(jsonObjectTemp
									.getString("create_time"));
							problems.setType(TYPE);
							list_more.add(problems);
						}
						// A fresh footer always follows the page; with 7 rows returned, fewer than
						// 20, its nomore flag becomes 1.
						Problem problems = new Problem();
						problems.setMore_flag(1);
						if (jsonArray_len < 20){
							// 从服务器读到不到20项，就没有更多了
							problems.setNomore_flag(1);
						}else {
							problems.setNomore_flag(0);
						}
						problems.setType(TYPE_MORE);
						list_more.add(problems);
						// From here the adapter shows list_more, which now differs from list_cache
						// until the next full refresh.
						problemListAdapter.setData(list_more);
						problemListAdapter.notifyDataSetChanged();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			@Override
			public void onFailure(HttpException e, String s) {
				// 显示‘点击加载更多’的提示
				if (list_more.get(list_more.size() - 1).getType() ==TYPE_MORE){
					list_more.get(list_more.size() - 1).setMore_flag(1);
					problemListAdapter.setData(list_more);
					problemListAdapter.notifyDataSetChanged();
				}
				Toast.makeText(context,"连接异常，稍后重试", Toast.LENGTH_SHORT).show();
			}
		});
    }

	/**
	 * Fetches the first page, used at start-up with a null layout and on pull with the refresh
	 * layout. On success it clears list_cache, stores the raw array under COMM_ADVICE, rebuilds
	 * the rows, appends a footer when 20 or more arrived and copies everything into list_more so
	 * paging starts over from this page.
	 */
	private void updateCommunityAdviceAuto(final PullToRefreshLayout layout){
		RequestParams params = new RequestParams();
		params.addBodyParameter("t", "getSuggestQuestions");

		HttpUtils httpUtils = new HttpUtils();
		httpUtils.configDefaultHttpCacheExpiry(0);//设置缓存时间
		httpUtils.send(HttpRequest.HttpMethod.POST, Url, params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    int messagecode = jsonObject.getInt("message_code");
                    String messageinfo = jsonObject.getString("message_info");
                    if (messagecode == 0) {
                        // On the no-data and failure paths the spinner is stopped at once, whereas
                        // the success path waits 500 ms.
                        if (layout != null){
                            mJellyLayout.setRefreshing(false);
                        }
                        Toast.makeText(context,messageinfo, Toast.LENGTH_SHORT).show();
                    } else {
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        int jsonArray_len = jsonArray.length();
                        // 更新缓存列表
                        list_cache.clear();
                        responseInfo_cache = jsonArray.toString();
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString("COMM_ADVICE", responseInfo_cache);
                        editor.commit();
                        // 给列表项赋值
                        for (int i = 0; i< jsonArray_len; i++) {
                            Problem problems = new Problem();
                            JSONObject jsonObjectTemp = jsonArray.getJSONObject(i);
                            if (i == 0){
                                // 第一项的id记为max_id
                                max_id = jsonObjectTemp.getString("id");
                            }
                            problems.setId(jsonObjectTemp.getString("id"));
                            problems.setBuilding_no(jsonObjectTemp
                                    .getString("building_no"));
                            problems.setHouse_no(jsonObjectTemp.getString("house_no"));
                            problems.setNickname(jsonObjectTemp.getString("nickname"));
                            problems.setHead_image(jsonObjectTemp.getString("headimg"));
                            problems.setCategory(jsonObjectTemp.getString("category"));
                            problems.setText(jsonObjectTemp.getString("text"));
                            // 直接获取报修的创建时间
                            problems.setCreate_time(jsonObjectTemp
                                    .getString("create_time"));
                            problems.setType(TYPE);
                            list_cache.add(problems);
                        }
                        if (jsonArray_len >= 20){
                            Problem problems = new Problem();
                            problems.setMore_flag(1);
                            problems.setType(TYPE_MORE);
                            list_cache.add(problems);
                        }
                        // Resetting list_more here keeps getMoreAdvices' min_id tied to the page
                        // just loaded rather than an older paged list.
                        list_more.clear();
                        list_more.addAll(list_cache);
                        problemListAdapter.setData(list_cache);
                        problemListAdapter.notifyDataSetChanged();
                        // 根据传入的参数值是否为空判断是否需要去掉下拉控件的下拉效果
                        if (layout != null){
                            layout.postDelayed(new Runnable() {
                                public void run() {
                                    mJellyLayout.setRefreshing(false);
                                }
                            }, 500);
                        }
                    }
                } catch (JSONException e) {
                    if (layout != null){
                        mJellyLayout.setRefreshing(false);
                    }
                    e.printStackTrace();
                }
			}

			@Override
			public void onFailure(HttpException e, String s) {
                if (layout != null){
                    mJellyLayout.setRefreshing(false);
                }
                Toast.makeText(context,"连接异常，稍后重试", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Rebuilds the rows from a bare JSON array, the format stored under COMM_ADVICE, rather than a
	 * full response; a footer is appended whatever the row count, so an empty array yields a list
	 * holding only the load-more row.
	 */
	private void communityAdviceResult(String data){
		try {
			JSONArray jsonArray = new JSONArray(data);	
			// 更新列表前需要更新缓存列表
			list_cache.clear();
			int jsonArray_len = jsonArray.length();
			// 给列表项赋值
			for (int i = 0; i< jsonArray_len; i++) {
				Problem problems = new Problem();
				JSONObject jsonObjectTemp = jsonArray.getJSONObject(i);
				problems.setId(jsonObjectTemp.getString("id"));
				problems.setBuilding_no(jsonObjectTemp
						.getString("building_no"));
				problems.setHouse_no(jsonObjectTemp.getString("house_no"));
				problems.setNickname(jsonObjectTemp.getString("nickname"));
				problems.setHead_image(jsonObjectTemp.getString("headimg"));
				problems.setCategory(jsonObjectTemp.getString("category"));
				problems.setText(jsonObjectTemp.getString("text"));
				// 直接获取报修的创建时间
				problems.setCreate_time(jsonObjectTemp
						.getString("create_time"));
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
		}catch (JSONException e){
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the whole list with a single TYPE_WARNING row, letting the adapter draw its warning
	 * layout in place of suggestions.
	 */
	private void warningPull(){
		list_cache.clear();
		Problem problem = new Problem();
		problem.setType(TYPE_WARNING);
		list_cache.add(problem);
		problemListAdapter.setData(list_cache);
		problemListAdapter.notifyDataSetChanged();
    };


}

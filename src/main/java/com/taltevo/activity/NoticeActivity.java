/*
 * Shows a list of notices fetched by POST from the app's index.php with t=getNotice, keeps the
 * latest response array in SharedPreferences under "NOTICE", and lets the user add a notice, pull
 * to refresh and page further. onCreate reads the stored array, builds the views and runs a full
 * load. A pull refresh asks with max_id, and getMoreNotices asks with min_id taken from the loaded
 * items. The lists, adapter and context are static so the static getMoreNotices can reach them:
 * list_cache backs the normal view, list_more is a copy that paging extends and then shows
 * instead. A trailing item of TYPE_MORE closes a list holding 20 or more notices.
 */
package com.taltevo.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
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

public class NoticeActivity extends BaseActivity {
	
	/**
	 * Static so getMoreNotices can show toasts; set in onCreate, so it refers to the most recently
	 * created instance.
	 */
	private static Context context;							//上下文
	private TextView tv_title_name; 				//标题
	private TextView tv_right; 						//右边按钮
	private TextView tv_back; 						//左上返回按钮
	private ListView notice_list;					//公告列表
	private LinearLayout warning_layout;			//"网络异常 重试"布局

	private SharedPreferences sp;					//本地存储



	private static ProblemListAdapter problemListAdapter;
	
	private static List<Problem> list_cache = new ArrayList<Problem>();			//用于缓存列表的list
	private static List<Problem> list_add = new ArrayList<Problem>();			//用于添加项时，将新添项过度到list_cache
	private static List<Problem> list_more = new ArrayList<Problem>();			//用于“更多”时，将不够展开的项临时存到此
	/**
	 * Index passed to the last getMoreNotices call; its success callback removes the entry at this
	 * index before appending the new page.
	 */
	private static int position = 0;
	
	private static String Url = AppContext.URL+"index.php";
	private static String TAG = "notice get test------";
	
	private String responseInfo;
	private String responseInfo_cache;
	/**
	 * Id of the first item in the last parsed response; null until a load succeeds, and while null
	 * a pull refresh sends the same request as updateNoticeAuto.
	 */
	private String max_id;
	private String min_id;
	private boolean list_have_more_flag = false;	//如果列表中有“更多”项的标记
	/**
	 * Static like the lists it guards, and reset in init so each new activity may remove one entry
	 * from list_cache again.
	 */
	private static boolean list_delete_flag;		//如果已经删除前20条中的1条的标记
	/**
	 * Set after an added notice is put at index 0 of list_cache, so the next successful pull
	 * refresh removes that entry before adding server items.
	 */
	private boolean notice_add_flag = false;		//插入新添项的标记

	private static final int ADD_NOTICE_CODE = 0;	//添加公告的 requestCode
	private JellyRefreshLayout mJellyLayout;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_problem);
		context = this;
		sp = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		// Cached JSON array from an earlier response, or "" on first run. Every load keeps it
		// current, and the under-20 refresh branch parses it as the base to merge new items into.
		responseInfo = sp.getString("NOTICE", "");
		init();
		updateNoticeAuto();

	}

	private static final int TYPE = 0;				//正常公告项
	private static final int TYPE_WARNING = 3;		//网络异常
	private static final int TYPE_MORE = 5;			//“查看更多”项

	/**
	 * Resets the three flags, wires the title bar buttons and binds a new adapter to list_cache;
	 * the static lists keep the contents of an earlier instance until a load clears them.
	 */
	private void init(){
		notice_add_flag = false;
		list_have_more_flag = false;
		list_delete_flag = false;
		
		tv_title_name = (TextView) findViewById(R.id.tv_title_name);
		tv_title_name.setText("公告");
		tv_right = (TextView) findViewById(R.id.tv_right);
		tv_right.setVisibility(View.VISIBLE);
		tv_right.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, AddNoticeActivity.class);
				// The result reaches onActivityResult, which switches on resultCode alone and does
				// not check ADD_NOTICE_CODE.
				startActivityForResult(intent, ADD_NOTICE_CODE);
			}
		});
		tv_back = (TextView) findViewById(R.id.tv_back);
		tv_back.setVisibility(View.VISIBLE);
		tv_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				NoticeActivity.this.finish();
			}
		});



		problemListAdapter = new ProblemListAdapter(context,list_cache);
		notice_list = (ListView) findViewById(R.id.problem_list);
		notice_list.setAdapter(problemListAdapter);
		
		// 获取JellyRefreshLayout控件
		mJellyLayout = (JellyRefreshLayout) findViewById(R.id.jelly_refresh_problem);
		// 设置下拉刷新监听器
		mJellyLayout.setPullToRefreshListener(new PullToRefreshLayout.PullToRefreshListener(){

			@Override
			public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
				// 开始刷新，请求网络
				updateNoticeWithPull(pullToRefreshLayout);
			}
		});
		// 为刷新设置自定义的加载动画
		View loadingView = LayoutInflater.from(context).inflate(R.layout.view_loading, null);
		mJellyLayout.setLoadingView(loadingView);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only RESULT_OK is handled; any other result leaves both lists unchanged.
		switch (resultCode) {
			case RESULT_OK:
				//添加成功
				notice_add_flag = false;
				String title= data.getStringExtra("title");
				String content= data.getStringExtra("content");
				String realname= data.getStringExtra("realname");
				String create_time= data.getStringExtra("create_time");
				
				// The added notice has no id; it is shown at once at the top of both lists and
				// selected, and the flag set below makes the next successful pull refresh drop it.
				Problem problem = new Problem();
				problem.setTitle(title);
				problem.setText(content);
				problem.setPublisher(realname);
				problem.setCreate_time(create_time);
				problem.setType(TYPE);
				
				list_cache.add(0, problem);
				list_more.add(0, problem);
				problemListAdapter.setData(list_cache);
				problemListAdapter.notifyDataSetChanged();
				notice_list.setSelection(0);
				notice_add_flag = true;
				break;
		}
	}

	/**
	 * Called by the pull listener; the response body goes to noticeResultWithPull, while a failed
	 * request only stops the animation after 500 ms and shows a toast.
	 */
	private void updateNoticeWithPull(final PullToRefreshLayout pullToRefreshLayout){

		RequestParams params = new RequestParams();
		params.addBodyParameter("t", "getNotice");
		// max_id, the newest id the server gave, is sent whenever one is known, also while a
		// locally added, id-less notice is at the top, so only newer notices come back.
		if(max_id!=null){
			params.addBodyParameter("max_id", max_id);
			System.out.println(TAG+"list max = "+max_id);
		}

		HttpUtils httpUtils = new HttpUtils();
		httpUtils.configDefaultHttpCacheExpiry(0);
		httpUtils.send(HttpRequest.HttpMethod.POST, Url, params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				noticeResultWithPull(responseInfo.result,pullToRefreshLayout);
			}
			@Override
			public void onFailure(HttpException e, String s) {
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
	 * message_code 0 is an error whose message_info is shown; any other code is success. Every
	 * path, a JSONException included, stops the refresh animation 500 ms later through
	 * postDelayed.
	 */
	private void noticeResultWithPull(String s,final PullToRefreshLayout pullToRefreshLayout){
		try {
			JSONObject jsonObject = new JSONObject(s);
			int messagecode = jsonObject.getInt("message_code");
			String messageinfo = jsonObject.getString("message_info");
			
			if(messagecode==0){
				//传回错误信息
				pullToRefreshLayout.postDelayed(new Runnable() {
					@Override
					public void run() {
						mJellyLayout.setRefreshing(false);
					}
				}, 500);
				Toast.makeText(context, messageinfo, Toast.LENGTH_SHORT).show();
			}else{
				//传回正常消息
				if(notice_add_flag){
					list_cache.remove(0);
					notice_add_flag = false;
				}
				
				JSONArray jsonArray = jsonObject.getJSONArray("data");
				int jsonArray_len = jsonArray.length();
				
				// With 20 or more items the list is replaced outright and the stored array becomes
				// this response, which is the base the under-20 merge later trims and shifts.
				if(jsonArray_len>=20){
					//最新数据不少于20条，清除缓存，从0开始后续20条的存储
					list_cache.clear();
					
					responseInfo_cache = jsonArray.toString();
					responseInfo = responseInfo_cache;
					SharedPreferences.Editor editor = sp.edit();
					editor.putString("NOTICE", responseInfo_cache);
					editor.commit();


					for (int i = 0; i < jsonArray_len; i++) {

						Problem problem = new Problem();
						JSONObject jsonObjectTemp = jsonArray.getJSONObject(i);
						// The first item's id becomes max_id, the value the next pull refresh
						// sends.
						if(i==0){
							max_id = jsonObjectTemp.getString("id");
						}
						problem.setId(jsonObjectTemp.getString("id"));
						problem.setTitle(jsonObjectTemp.getString("title"));
						problem.setCreate_time(jsonObjectTemp.getString("create_time"));
						problem.setPublisher(jsonObjectTemp.getString("realname"));
						problem.setText(jsonObjectTemp.getString("content"));

						problem.setType(TYPE);
						list_cache.add(problem);
						list_more.add(problem);
					}
				}else{
					//最新数据小于20条，现有缓存挤压，并将新增项插入
					list_add.clear();
					// With no new items the stored array stays as it is; only the more-entry
					// check, the list_more copy and the toast below still run.
					if(jsonArray_len>0){
						// Merge under 20 new items into the stored 20-item array. Example with 3
						// new items: index 17 is removed three times, which drops the last three
						// entries of 20, then the kept entries move back and the new items fill the
						// front, keeping server order and a length of 20.
						JSONArray jsonArray_cache = new JSONArray(responseInfo);
						for(int i=0;i<jsonArray_len;i++){
							jsonArray_cache.remove(20-jsonArray_len);
						}
						for(int i=jsonArray_cache.length()-1;i>=0;i--){
							jsonArray_cache.put(i+jsonArray_len, jsonArray_cache.get(i));
						}
						for(int i=jsonArray_len;i>0;i--){
							jsonArray_cache.put(i-1, jsonArray.getJSONObject(i-1));
						}
						//将新数据拼接到缓存前部后保存
						SharedPreferences.Editor editor = sp.edit();
						responseInfo = jsonArray_cache.toString();
						editor.putString("NOTICE", responseInfo);
						editor.commit();
					}
					
					// Parses the same new items into Problem objects; max_id moves to the first of
					// them.
					for (int i = 0; i < jsonArray_len; i++) {
						Problem problem = new Problem();
						JSONObject jsonObjectTemp = jsonArray.getJSONObject(i);
						if(i==0){
							max_id = jsonObjectTemp.getString("id");
						}
						problem.setId(jsonObjectTemp.getString("id"));
						problem.setTitle(jsonObjectTemp.getString("title"));
						problem.setCreate_time(jsonObjectTemp.getString("create_time"));
						problem.setPublisher(jsonObjectTemp.getString("realname"));
						problem.setText(jsonObjectTemp.getString("content"));
						
						problem.setType(TYPE);
						list_add.add(problem);
					}
					
					// The new items go in front of the existing entries, in server order.
					for (int i = list_add.size(); i>0; i--) {
						list_cache.add(0, list_add.get(i-1));
					}
				}
				// This branch never trims list_cache, so an earlier TYPE_MORE entry may still sit
				// at its end; the scan keeps a second one from being added. Example: 20 notices
				// and the more entry, then 3 new notices, give 23 notices with the single more
				// entry at index 23.
				list_have_more_flag = false;
				for (int i = 0; i < list_cache.size(); i++) {
					if(list_cache.get(i).getType()==TYPE_MORE){
						list_have_more_flag = true;
					}
				}
				
				if(list_cache.size()>=20&&!list_have_more_flag){
					Problem problem = new Problem();
					problem.setMore_flag(1);
					problem.setType(TYPE_MORE);
					list_cache.add(problem);
				}

				// list_more is rebuilt as a copy of list_cache, so pages added by getMoreNotices
				// are dropped and the adapter is set back to list_cache.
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
	 * Uses only the static lists, adapter and context of the latest instance. min_id is the id of
	 * the second-to-last entry of list_more, the last notice when the list ends with its TYPE_MORE
	 * entry; with 2 entries or fewer no min_id is sent.
	 */
	public static void getMoreNotices(int position){
		NoticeActivity.position = position;
		RequestParams params = new RequestParams();
		params.addBodyParameter("t","getNotice");
		if(list_more.size() > 2){
			params.addBodyParameter("min_id", list_more.get(list_more.size()-2).getId());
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
						Toast.makeText(context,messageinfo,Toast.LENGTH_SHORT).show();
					}else{
						JSONArray jsonArray = jsonObject.getJSONArray("data");
						int jsonArray_len = jsonArray.length();

						// Removes the entry at position from list_cache once while it holds over
						// 20 items; list_delete_flag stops later pages removing more. Example: 20
						// notices plus the more entry are 21 entries, and position 20 removes the
						// more entry.
						if(list_cache.size() > 20&&!list_delete_flag){
							list_delete_flag = true;
							list_cache.remove(position);
						}
						// list_more loses the entry at position on every page while it holds over
						// 20 entries, then the new notices and a fresh more entry are appended
						// after it.
						if(list_more.size() > 20){
							list_more.remove(position);
						}
						for(int i=0;i<jsonArray_len;i++){
							Problem problem = new Problem();
							JSONObject jsonObjectTemp = jsonArray.getJSONObject(i);
							problem.setId(jsonObjectTemp.getString("id"));
							problem.setTitle(jsonObjectTemp.getString("title"));
							problem.setCreate_time(jsonObjectTemp.getString("create_time"));
							problem.setPublisher(jsonObjectTemp.getString("realname"));
							problem.setText(jsonObjectTemp.getString("content"));
							problem.setType(TYPE);
							list_more.add(problem);
						}
						Problem problems = new Problem();
						problems.setMore_flag(1);
						// Fewer than 20 returned items set nomore_flag to 1 on the new trailing
						// entry; 20 or more set it to 0.
						if(jsonArray_len<20){
							problems.setNomore_flag(1);
						}else{
							problems.setNomore_flag(0);
						}
						problems.setType(TYPE_MORE);
						list_more.add(problems);
						// From here on the adapter shows list_more; a pull refresh or a full load
						// switches it back to list_cache.
						problemListAdapter.setData(list_more);
						problemListAdapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(HttpException e, String s) {
				// If the last entry of list_more is the more entry, its more_flag is set back to
				// 1, the value it was created with, and the list is redrawn.
				if(list_more.get(list_more.size()-1).getType() == TYPE_MORE){
					list_more.get(list_more.size()-1).setMore_flag(1);
					problemListAdapter.setData(list_more);
					problemListAdapter.notifyDataSetChanged();
				}
				Toast.makeText(context, "连接异常，稍后重试", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Full load with neither max_id nor min_id, run once from onCreate; it replaces list_cache and
	 * the stored array with the response and resets list_more to a copy.
	 */
	private void updateNoticeAuto(){
		RequestParams params = new RequestParams();
		params.addBodyParameter("t", "getNotice");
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
						//传回错误信息
						Toast.makeText(context, messageinfo, Toast.LENGTH_SHORT).show();
					} else {
						JSONArray jsonArray = jsonObject.getJSONArray("data");
						int jsonArray_len = jsonArray.length();

						list_cache.clear();

						responseInfo_cache = jsonArray.toString();
						NoticeActivity.this.responseInfo = responseInfo_cache;
						SharedPreferences.Editor editor = sp.edit();
						editor.putString("NOTICE", responseInfo_cache);
						editor.commit();

						for (int i = 0; i < jsonArray_len; i++) {

							Problem problem = new Problem();
							JSONObject jsonObjectTemp = jsonArray.getJSONObject(i);
							if(i==0){
								max_id = jsonObjectTemp.getString("id");
							}
							problem.setId(jsonObjectTemp.getString("id"));
							problem.setTitle(jsonObjectTemp.getString("title"));
							problem.setCreate_time(jsonObjectTemp.getString("create_time"));
							problem.setPublisher(jsonObjectTemp.getString("realname"));
							problem.setText(jsonObjectTemp.getString("content"));
							problem.setType(TYPE);

							list_cache.add(problem);

						}
						// A more entry is appended only for 20 or more items, the same threshold
						// the refresh and paging code use.
						if (jsonArray_len >= 20) {
							Problem problem = new Problem();
							problem.setMore_flag(1);
							problem.setType(TYPE_MORE);
							list_cache.add(problem);
						}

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
				Toast.makeText(context, "连接异常，稍后重试", Toast.LENGTH_SHORT).show();
			}
		});
	}
}

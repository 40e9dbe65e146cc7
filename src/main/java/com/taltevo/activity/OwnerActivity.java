/*
 * Shows a list of owners fetched by POSTing t=getUsers to index.php and displays them in a
 * ListView through MemberListAdapter. onCreate runs init and then getMemberAuto, which loads the
 * first page into list_cache and stores the raw JSON array in SharedPreferences under "OWNER". A
 * pull-down refresh sends max_id: a result of 20 or more items replaces the list, and a shorter
 * one is put at the front and spliced into the stored JSON. The static getMoreMembers sends min_id
 * and appends older rows to list_more, then shows that list. The lists, adapter and context are
 * static, so they are shared with that static method and outlive a single instance.
 */
package com.taltevo.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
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

public class OwnerActivity extends BaseActivity {
	/**
	 * Set on the first load-more so the footer row is removed from list_cache only once; init
	 * resets it.
	 */
	private static  boolean list_delete_flag;
	private static  Context context;
	/**
	 * Recomputed after each pull refresh: true when list_cache already holds a TYPE_MORE footer
	 * row, which stops a second footer from being added.
	 */
	private boolean list_have_more_flag = false;
	/**
	 * Rows from the first load and from pull refreshes; list_more holds the same Member objects
	 * plus the rows added by load-more, and the adapter is switched between the two lists.
	 */
	private static List<Member> list_cache = new ArrayList<Member>();
	/**
	 * Scratch list that gathers a short pull result before it is inserted at the front of
	 * list_cache.
	 */
	private static List<Member> list_add= new ArrayList<Member>();
	private static List<Member> list_more= new ArrayList<Member>();
	private ListView member_list;
	private static MemberListAdapter memberListAdapter;
	
	private TextView tv_back,tv_right;
	private TextView tv_title_name;
	private SearchView sv_search;
	private EditText et_search;
	
	private String responseInfo,responseInfo_cache;
	private SharedPreferences sp;
	/**
	 * max_id is the id of the first item of the latest page fetched by getMemberAuto or a pull
	 * refresh; the next pull refresh sends it.
	 */
	private String max_id,min_id;
	private static int position = 0;  //Flag for receiving the index of item when loading more.
	/**
	 * TYPE marks a member row and TYPE_MORE marks the footer row, whose more and nomore flags tell
	 * the adapter how to draw the load-more footer.
	 */
	public static final int TYPE = 1;
	public static final int TYPE_MORE = 3;
	private static String TAG = "owner test------";
	private static String Url = AppContext.URL + "index.php";
	private JellyRefreshLayout mJellyLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_owner);
		// Stored statically so the static getMoreMembers can show toasts and reach the shared
		// state.
		context = OwnerActivity.this;
		sp = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		// Cached JSON array of the first page, kept current by every load. The splice in
		// getMemberResultWithPull reads it.
		responseInfo = sp.getString("OWNER", "");
		
		// init must run first because the network callbacks in getMemberAuto use
		// memberListAdapter.
		init();
		getMemberAuto();
	}
	
	private void init() {
		list_have_more_flag = false;
		list_delete_flag = false;
		tv_title_name = (TextView) findViewById(R.id.tv_title_name);
		tv_title_name.setText("业主");
		
		tv_back = (TextView) findViewById(R.id.tv_back);
		tv_back.setVisibility(View.VISIBLE);
		tv_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		System.out.println(TAG+"role:"+AppContext.getCurrentUser().getRole());

		// list_cache is static, so it may still hold rows from an earlier instance until the first
		// successful load clears it.
		memberListAdapter = new MemberListAdapter(context,list_cache);
		member_list = (ListView) findViewById(R.id.owner_list);
		member_list.setAdapter(memberListAdapter);
		
		
	    mJellyLayout = (JellyRefreshLayout) findViewById(R.id.jelly_refresh_owner);

	    // Each pull-down gesture starts one refresh request, and every outcome of that request
	    // stops the animation again.
	    mJellyLayout.setPullToRefreshListener(new PullToRefreshLayout.PullToRefreshListener() {
			@Override
			public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
				getMemberWithPull(pullToRefreshLayout);

			}
		});
	    
	    // 要显示的加载中V
	    View loadingView = LayoutInflater.from(context).inflate(R.layout.view_loading, null);

	    mJellyLayout.setLoadingView(loadingView);
	    
	    
	}
	
	//when doing a pull-down to refresh pull_to_refresh,then getting the lastest 20 members from server.
    private void getMemberWithPull(final PullToRefreshLayout pullToRefreshLayout){
		
		// Without max_id the server gets only t=getUsers and returns its default page, as on the
		// first load.
		RequestParams params = new RequestParams();
		params.addBodyParameter("t", "getUsers");
		// max_id is sent only when list_cache has a first row whose id is non-null and non-empty.
		if(!list_cache.isEmpty() &&
				list_cache.get(0).getId() != null && 
				!list_cache.get(0).getId().equals("")&&
				list_cache.get(0).getId() != null&& 
				list_cache.get(0).getId() != ""){
			params.addBodyParameter("max_id", max_id);
		}
		
		HttpUtils httpUtils = new  HttpUtils();
		httpUtils.configDefaultHttpCacheExpiry(0);
		httpUtils.send(HttpRequest.HttpMethod.POST, Url, params, new RequestCallBack<String>(){
	
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				getMemberResultWithPull(responseInfo.result,pullToRefreshLayout);
				
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// Stops the refresh animation after 500 ms and leaves the list as it was.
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
	
	private void getMemberResultWithPull(String result,final PullToRefreshLayout pullToRefreshLayout){

		try {
			JSONObject jsonObject = new JSONObject(result);
			int messagecode = jsonObject.getInt("message_code");
			String messageinfo = jsonObject.getString("message_info");
			
			// A message_code of 0 is treated as a refusal: message_info is shown and the list and
			// cache are left as they were.
			if(messagecode == 0){
				pullToRefreshLayout.postDelayed(new Runnable() {

					@Override
					public void run() {
						mJellyLayout.setRefreshing(false);
					}
				}, 500);
				
				Toast.makeText(context, messageinfo, Toast.LENGTH_SHORT).show();
			}else{

				JSONArray jsonArray = jsonObject.getJSONArray("data");

				int jsonArray_len = jsonArray.length();
				
				// A result of 20 or more items is treated as a whole new first page, so the list
				// and the stored JSON are replaced instead of merged.
				if(jsonArray_len >= 20){
					list_cache.clear();
					responseInfo_cache = jsonArray.toString();
					responseInfo = responseInfo_cache;

					SharedPreferences.Editor editor = sp.edit();
					editor.putString("OWNER", responseInfo_cache);
					editor.commit();

					for(int i = 0;i < jsonArray_len ;i++){

						Member member =new Member();
						
						JSONObject jsonObject_temp = jsonArray.getJSONObject(i);

						if(i == 0){
							max_id = jsonObject_temp.getString("id");
						}

						member.setId(jsonObject_temp.getString("id"));
						member.setPhone(jsonObject_temp.getString("phone"));
						member.setNickname(jsonObject_temp.getString("nickname"));
						member.setHeadimg(jsonObject_temp.getString("headimg"));
						member.setBuilding_no(jsonObject_temp.getString("building_no"));
						member.setHouse_no(jsonObject_temp.getString("house_no"));
						member.setStatus(jsonObject_temp.getInt("status"));

						member.setType(TYPE);

						list_cache.add(member);
						list_more.add(member);
					}

					
				}else{
					list_add.clear();
					// The splice assumes the stored array holds 20 entries and keeps it at 20. For
					// example, with 3 new items, remove(17) runs three times and drops old entries
					// 17, 18 and 19, which leaves 17 old entries.
					if(jsonArray_len > 0){
						JSONArray jsonArray_cache = new JSONArray(responseInfo);
						for(int i = 0; i < jsonArray_len; i++){
							jsonArray_cache.remove(20-jsonArray_len);
						}

						// The kept items move back by jsonArray_len, and the new items fill the
						// front, so the newest item ends up at index 0 in server order.
						for(int i = jsonArray_cache.length() - 1; i >= 0; i--){
							jsonArray_cache.put(i + jsonArray_len, jsonArray_cache.get(i));
						}
						// Puts the new items at indexes len-1 down to 0, overwriting the slots
						// that the shift copied from. With 3 new items, the stored array ends as
						// new 0–2 followed by old 0–16.
						for(int i = jsonArray_len; i > 0; i--){
							jsonArray_cache.put(i-1, jsonArray.getJSONObject(i-1));
						}

						SharedPreferences.Editor editor = sp.edit();
						responseInfo = jsonArray_cache.toString();
						editor.putString("OWNER", responseInfo);
						editor.commit();
					} 

					// The rows are built from the new items only. If nothing new came back,
					// list_cache is unchanged and max_id keeps its old value.
					for(int i = 0;i < jsonArray_len ;i++){
						Member member =new Member();
						JSONObject jsonObject_temp = jsonArray.getJSONObject(i);

						if(i == 0){
							max_id = jsonObject_temp.getString("id");
						}

						member.setId(jsonObject_temp.getString("id"));
						member.setPhone(jsonObject_temp.getString("phone"));
						member.setNickname(jsonObject_temp.getString("nickname"));
						member.setHeadimg(jsonObject_temp.getString("headimg"));
						member.setBuilding_no(jsonObject_temp.getString("building_no"));
						member.setHouse_no(jsonObject_temp.getString("house_no"));
						member.setStatus(jsonObject_temp.getInt("status"));

						member.setType(TYPE);

						list_add.add(member);
					}
					// Inserts from the back at index 0, so list_add [a,b,c] ends up at the front
					// as a,b,c in server order.
					for(int i = list_add.size(); i > 0; i--){
						list_cache.add(0, list_add.get(i-1));
					}
				}

				list_have_more_flag = false;
				for(int i = 0 ;i<list_cache.size();i++){
					if(list_cache.get(i).getType() == TYPE_MORE){
						list_have_more_flag = true;
					}
				}

				// In the replace branch list_cache was cleared, so a full page always gets a fresh
				// footer here. In the merge branch a footer is added only if none is present.
				if(list_cache.size()>=20 && list_have_more_flag == false){
					Member member =new Member();
					member.setMore_flag(1);
					member.setType(TYPE_MORE);
					list_cache.add(member);
				}

				// list_more is reset to the refreshed list, which drops any rows that load-more
				// appended earlier.
				list_more.clear();
				list_more.addAll(list_cache);
				
				pullToRefreshLayout.postDelayed(new Runnable() {

					@Override
					public void run() {
						mJellyLayout.setRefreshing(false);
					}
				}, 500);

				// The adapter goes back to list_cache, which may have been replaced by list_more
				// after a load-more.
				memberListAdapter.setData(list_cache);
				memberListAdapter.notifyDataSetChanged();

				Toast.makeText(context, messageinfo, Toast.LENGTH_SHORT).show();
			}


		}catch (JSONException e) {
			pullToRefreshLayout.postDelayed(new Runnable() {

				@Override
				public void run() {
					mJellyLayout.setRefreshing(false);
				}
			}, 500);
			
			e.printStackTrace();
		}
	}
	
	//when doing a pull-up to refresh,getting the earlier 20 members and when receiving data, add to the target list list_more.
	public static void getMoreMembers(final int position){
		
		// The index of the footer row that is removed once the new page arrives.
		OwnerActivity.position = position;
		RequestParams params = new RequestParams();
		
		params.addBodyParameter("t", "getUsers");
		// The last entry of list_more is the footer row, so the second-to-last is the oldest
		// member shown. With 20 members and a footer, that is index 19. min_id is sent only when
		// there are more than two entries.
		if(list_more.size() > 2){
			params.addBodyParameter("min_id", list_more.get(list_more.size()-2).getId());
		}
		
		HttpUtils httpUtils = new  HttpUtils();
		httpUtils.configDefaultHttpCacheExpiry(0);
		httpUtils.send(HttpRequest.HttpMethod.POST, Url, params, new RequestCallBack<String>(){

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject jsonObject = new JSONObject(responseInfo.result);
					int messagecode = jsonObject.getInt("message_code");
					String messageinfo = jsonObject.getString("message_info");
					
					if(messagecode == 0){

						Toast.makeText(context, messageinfo, Toast.LENGTH_SHORT).show();
					}else{
						
						JSONArray jsonArray = jsonObject.getJSONArray("data");
						int jsonArray_len = jsonArray.length();
						
						// The footer is removed from list_cache only on the first load-more, while
						// list_cache holds more than 20 rows. It is removed from list_more on each
						// load-more while that list holds more than 20 rows, before the new rows
						// are appended.
						if(list_cache.size() > 20 && list_delete_flag == false){
							list_delete_flag = true;
							list_cache.remove(position);
						}
						if(list_more.size() > 20){
							list_more.remove(position);
						}
						
						for(int i = 0;i < jsonArray_len ;i++){
							
							Member member =new Member();
							JSONObject jsonObject_temp = jsonArray.getJSONObject(i);
							
							member.setId(jsonObject_temp.getString("id"));
							member.setPhone(jsonObject_temp.getString("phone"));
							member.setNickname(jsonObject_temp.getString("nickname"));
							member.setHeadimg(jsonObject_temp.getString("headimg"));
							member.setBuilding_no(jsonObject_temp.getString("building_no"));
							member.setHouse_no(jsonObject_temp.getString("house_no"));
							member.setStatus(jsonObject_temp.getInt("status"));
							
							member.setType(TYPE);
							list_more.add(member);
							
						}	

						// A fresh footer row ends the list. A page shorter than 20 sets
						// nomore_flag to 1 to mark that no older members remain.
						Member member =new Member();
						member.setMore_flag(1);
						
						if(jsonArray_len < 20){
							member.setNomore_flag(1);
						}else{
							member.setNomore_flag(0);
						}
						
						member.setType(TYPE_MORE);
						list_more.add(member);
						
						// From here on the adapter shows list_more, until a pull refresh switches
						// it back to list_cache.
						memberListAdapter.setData(list_more);
						memberListAdapter.notifyDataSetChanged();
					}

				}catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				
				// On failure the footer row, if it is last, gets more_flag 1 again so the adapter
				// can redraw the footer in its load-more state.
				if(list_more.get(list_more.size() -1).getType() == TYPE_MORE){
					list_more.get(list_more.size() -1).setMore_flag(1);
					memberListAdapter.setData(list_more);
					memberListAdapter.notifyDataSetChanged();
				}
				
				Toast.makeText(context, "连接异常，稍后重试", Toast.LENGTH_SHORT).show();
			}
			
		});
	}

	//auto get members, when the activity is created, called from onCreate()
	private void getMemberAuto(){

		// Sends neither max_id nor min_id, so the server returns its default first page.
		RequestParams params = new RequestParams();
		params.addBodyParameter("t", "getUsers");
		
		HttpUtils httpUtils = new  HttpUtils();
		httpUtils.configDefaultHttpCacheExpiry(0);
		httpUtils.send(HttpRequest.HttpMethod.POST, Url, params, new RequestCallBack<String>(){

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				try {
					JSONObject jsonObject = new JSONObject(responseInfo.result);
					System.out.println(TAG + jsonObject);
					int messagecode = jsonObject.getInt("message_code");
					String messageinfo = jsonObject.getString("message_info");
					
					if(messagecode == 0){

						Toast.makeText(context, messageinfo, Toast.LENGTH_SHORT).show();
					}else{
						list_cache.clear();
						JSONArray jsonArray = jsonObject.getJSONArray("data");
						int jsonArray_len = jsonArray.length();
						// The raw array is kept in the field and in preferences, because a later
						// short pull refresh splices into it.
						OwnerActivity.this.responseInfo = jsonArray.toString();
						SharedPreferences.Editor editor = sp.edit();
						editor.putString("OWNER", OwnerActivity.this.responseInfo);
						editor.commit();
						
						for(int i = 0;i < jsonArray_len ;i++){
							
							Member member =new Member();
							JSONObject jsonObject_temp = jsonArray.getJSONObject(i);
							
							if(i == 0){
								max_id = jsonObject_temp.getString("id");
							}
							
							member.setId(jsonObject_temp.getString("id"));
							member.setPhone(jsonObject_temp.getString("phone"));
							member.setNickname(jsonObject_temp.getString("nickname"));
							member.setHeadimg(jsonObject_temp.getString("headimg"));
							member.setBuilding_no(jsonObject_temp.getString("building_no"));
							member.setHouse_no(jsonObject_temp.getString("house_no"));
							member.setStatus(jsonObject_temp.getInt("status"));
							
							member.setType(TYPE);
							list_cache.add(member);
						}

						// A footer row is added only after a full page of 20 or more, since a
						// shorter page means there is nothing older to load.
						if(jsonArray_len >=20){
							Member member =new Member();
							member.setMore_flag(1);
							member.setType(TYPE_MORE);
							list_cache.add(member);
						}

						// list_more starts as a copy of list_cache, so a later load-more appends
						// after the footer row and then removes it by its position.
						list_more.clear();
						list_more.addAll(list_cache);
						
						memberListAdapter.setData(list_cache);
						memberListAdapter.notifyDataSetChanged();
					}
		
				}catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				Toast.makeText(context, "连接异常，稍后重试", Toast.LENGTH_SHORT).show();
			}
			
		});

	}

}

/*
 * Home dashboard that shows one row per section allowed by the current user's role and labels each
 * row with a count from index.php, action "getMeiLinCount". The counts are fetched in onCreate,
 * again in every onResume, and on pull-to-refresh. A successful reply's data object is written to
 * the "userInfo" preferences under "INFO" before the labels are set. A top-right icon opens
 * MorePopupWindow, which dims the window until it is dismissed and offers change password and
 * logout. Back must be pressed twice within two seconds to end the process.
 */
package com.taltevo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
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
import com.taltevo.context.AppContext;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.imallan.jellyrefresh.JellyRefreshLayout;
import uk.co.imallan.jellyrefresh.PullToRefreshLayout;

/**
 * Home screen that also handles taps on its six section rows in onClick.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener{
    private TextView tv_title_name;
    private ImageView iv_my;
    /**
     * Reused by onClick for every navigation, so only the latest Intent is kept.
     */
    public Intent intent;
    private Context context;
    private RelativeLayout notice_click_layout,service_click_layout,comm_click_layout,advice_click_layout,manager_click_layout,owner_click_layout;
    private TextView notice_info,service_info,comm_info,advice_info,manager_info,owner_info;
    private JellyRefreshLayout mJellyLayout;
    private SharedPreferences sp;

    /**
     * Time of the last back press that showed the exit hint; starting at 0 makes the first press
     * always show it.
     */
    private long exitTime = 0;
    private String role="";

    private String responseInfo,responseInfo_cache;
    private String Url= AppContext.URL+"index.php";
    private String TAG="main activity test------";
    /**
     * Opening font tags placed before the solved and unsolved lines of the common-problem count.
     */
    private String color_solved="<font color='#0EAF20'>";
    private String color_unsolved="<font color='#D91116'>";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        context=this;
        sp = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        responseInfo=sp.getString("INFO", "");
        // init must run before the request, because the callbacks write into the TextViews that
        // init looks up.
        init();

        //首页数据查询初始化
        updateHomeInfoAuto();

    }
    /**
     * Binds views and listeners once per creation, sets section visibility from the current user's
     * role, and installs the pull-to-refresh handler.
     */
    private void init(){
        tv_title_name= (TextView) findViewById(R.id.tv_title_name);
        tv_title_name.setText("美邻物业");
        //右上角更多菜单
        iv_my= (ImageView) findViewById(R.id.iv_my);
        iv_my.setVisibility(View.VISIBLE);
        iv_my.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MorePopupWindow morePopupWindow = new MorePopupWindow(MainActivity.this);
                morePopupWindow.showPopupWindow(iv_my);
                // Dims the whole window to 70% opacity while the popup is shown; the dismiss
                // listener restores full opacity.
                backgroundAlpha(0.7f);
                morePopupWindow.setOnDismissListener(new poponDismissListener()); //监听关闭事件，
            }
        });

        notice_click_layout= (RelativeLayout) findViewById(R.id.notice_click_layout);
        notice_click_layout.setOnClickListener(this);

        service_click_layout= (RelativeLayout) findViewById(R.id.service_click_layout);
        service_click_layout.setOnClickListener(this);

        comm_click_layout= (RelativeLayout) findViewById(R.id.comm_click_layout);
        comm_click_layout.setOnClickListener(this);

        advice_click_layout= (RelativeLayout) findViewById(R.id.advice_click_layout);
        advice_click_layout.setOnClickListener(this);

        manager_click_layout= (RelativeLayout) findViewById(R.id.manager_click_layout);
        manager_click_layout.setOnClickListener(this);

        owner_click_layout= (RelativeLayout) findViewById(R.id.owner_click_layout);
        owner_click_layout.setOnClickListener(this);

        //全部显示
        if(AppContext.getCurrentUser().getRole().equals("-1")){
            // Role exactly "-1" makes all six rows visible. It is tested before the contains
            // checks because "-1" itself contains "1".
            notice_click_layout.setVisibility(View.VISIBLE);
            service_click_layout.setVisibility(View.VISIBLE);
            comm_click_layout.setVisibility(View.VISIBLE);
            advice_click_layout.setVisibility(View.VISIBLE);
            manager_click_layout.setVisibility(View.VISIBLE);
            owner_click_layout.setVisibility(View.VISIBLE);
        }else{
            //1.公告通知、2.业主服务、3.公共问题、4.社区建议、5.物业管理
            if(AppContext.getCurrentUser().getRole().contains("1")){
                notice_click_layout.setVisibility(View.VISIBLE);
            }
            if(AppContext.getCurrentUser().getRole().contains("2")){
                service_click_layout.setVisibility(View.VISIBLE);
            }
            if(AppContext.getCurrentUser().getRole().contains("3")){
                comm_click_layout.setVisibility(View.VISIBLE);
            }
            if(AppContext.getCurrentUser().getRole().contains("4")){
                advice_click_layout.setVisibility(View.VISIBLE);
            }
            // Digit 5 unlocks both the manager and owner rows; e.g. role "2,5" shows the service,
            // manager and owner rows. This code only ever sets rows VISIBLE.
            if(AppContext.getCurrentUser().getRole().contains("5")){
                manager_click_layout.setVisibility(View.VISIBLE);
                owner_click_layout.setVisibility(View.VISIBLE);
            }
        }


        notice_info= (TextView) findViewById(R.id.notice_info);
        service_info= (TextView) findViewById(R.id.service_info);
        comm_info= (TextView) findViewById(R.id.comm_info);
        advice_info= (TextView) findViewById(R.id.advice_info);
        manager_info= (TextView) findViewById(R.id.manager_info);
        owner_info= (TextView) findViewById(R.id.owner_info);


        //下拉刷新
        mJellyLayout = (JellyRefreshLayout) findViewById(R.id.jelly_refresh_home);
        // Pulling down runs the pull variant, which, unlike updateHomeInfoAuto, has to stop the
        // refresh animation on every outcome.
        mJellyLayout.setPullToRefreshListener(new PullToRefreshLayout.PullToRefreshListener() {
            @Override
            public void onRefresh(final PullToRefreshLayout pullToRefreshLayout) {
                updateHomeInfoWithPull(pullToRefreshLayout);
            }
        });
        View loadingView = LayoutInflater.from(context)
                .inflate(R.layout.view_loading, null);
        mJellyLayout.setLoadingView(loadingView);
    }

    /**
     * Sends the same request as updateHomeInfoAuto, but passes the reply to homeInfoResultWithPull
     * so the indicator can be stopped.
     */
    private void updateHomeInfoWithPull(final PullToRefreshLayout pullToRefreshLayout){
        RequestParams params = new RequestParams();
        params.addBodyParameter("t", "getMeiLinCount");
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.configDefaultHttpCacheExpiry(0);
        httpUtils.send(HttpRequest.HttpMethod.POST, Url, params, new RequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                homeInfoResultWithPull(responseInfo.result,pullToRefreshLayout);
            }

            @Override
            public void onFailure(HttpException e, String s) {
                // Turns off the indicator after a 500 ms delay posted on the refresh layout, the
                // same as each branch of homeInfoResultWithPull.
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
     * A message_code of 0 only shows message_info; any other value caches and shows the counts.
     * Every branch, including a JSON error, hides the indicator 500 ms later and toasts
     * message_info when it was read.
     */
    private void homeInfoResultWithPull(String s,final PullToRefreshLayout pullToRefreshLayout) {
        try {
            JSONObject jsonObject = new JSONObject(s);
            int messagecode = jsonObject.getInt("message_code");
            String messageinfo=jsonObject.getString("message_info");
            if(messagecode==0){

                pullToRefreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mJellyLayout.setRefreshing(false);
                    }
                }, 500);
                Toast.makeText(context,messageinfo,Toast.LENGTH_SHORT).show();
            }else {
                JSONObject jsonObject_temp = jsonObject.getJSONObject("data");
                responseInfo_cache=jsonObject_temp.toString();
                //更新数据并缓存
                SharedPreferences.Editor editor = sp.edit();
                // Only the data object is cached, not the whole reply with message_code.
                editor.putString("INFO", responseInfo_cache);
                editor.commit();

                // getInt throws JSONException on a missing key, so labels set before that key keep
                // their new values and later ones keep their old text.
                notice_info.setText("共 "+jsonObject_temp.getInt("NoticeCount")+" 条");
                service_info.setText("共 "+jsonObject_temp.getInt("ServiceCount")+" 条");
                // Html.fromHtml renders the two counts as two coloured lines split by the br tag;
                // e.g. CommQuesDoneCount 3 and CommQuesUnDealCount 2 give "已解决 3 条" above "未解决 2
                // 条".
                comm_info.setText(Html.fromHtml(color_solved+"已解决 "+jsonObject_temp.getInt("CommQuesDoneCount")+" 条</font><br>"+
                        color_unsolved+"未解决 "+jsonObject_temp.getInt("CommQuesUnDealCount")+" 条"));
                advice_info.setText("共 "+jsonObject_temp.getInt("SuggestCount")+" 条");
                manager_info.setText("共 "+jsonObject_temp.getInt("ManagerCount")+" 人");
                owner_info.setText("共 "+jsonObject_temp.getInt("UserCount")+" 人");

                //执行刷新后程序
                pullToRefreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mJellyLayout.setRefreshing(false);
                    }
                }, 500);
                Toast.makeText(context,messageinfo,Toast.LENGTH_SHORT).show();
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
     * Refresh with no indicator, used by onCreate and onResume. Because onResume follows onCreate
     * on first start, a fresh launch sends this request twice. A successful reply shows no toast,
     * unlike the pull variant.
     */
    private void updateHomeInfoAuto(){
        //更新
        RequestParams params = new RequestParams();
        params.addBodyParameter("t", "getMeiLinCount");
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.configDefaultHttpCacheExpiry(0);
        httpUtils.send(HttpRequest.HttpMethod.POST, Url, params, new RequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {

                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    int messagecode = jsonObject.getInt("message_code");
                    String messageinfo=jsonObject.getString("message_info");
                    if(messagecode==0){
                            Toast.makeText(context,messageinfo,Toast.LENGTH_SHORT).show();
                    }else {
                        JSONObject jsonObject_temp = jsonObject.getJSONObject("data");
                        responseInfo_cache=jsonObject_temp.toString();
                        //更新数据并缓存
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString("INFO", responseInfo_cache);
                        editor.commit();

                        notice_info.setText("共 "+jsonObject_temp.getInt("NoticeCount")+" 条");
                        service_info.setText("共 "+jsonObject_temp.getInt("ServiceCount")+" 条");
                        comm_info.setText(Html.fromHtml(color_solved+"已解决 "+jsonObject_temp.getInt("CommQuesDoneCount")+" 条</font><br>"+
                                                        color_unsolved+"未解决 "+jsonObject_temp.getInt("CommQuesUnDealCount")+" 条"));
                        advice_info.setText("共 "+jsonObject_temp.getInt("SuggestCount")+" 条");
                        manager_info.setText("共 "+jsonObject_temp.getInt("ManagerCount")+" 人");
                        owner_info.setText("共 "+jsonObject_temp.getInt("UserCount")+" 人");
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

    @Override
    public void onClick(View v) {
    // Each row starts its own screen using the Activity as context, reusing the shared intent
    // field.
    switch(v.getId()){
        //1.公告通知
        case R.id.notice_click_layout:
            intent = new Intent(context, NoticeActivity.class);
            context.startActivity(intent);
            break;
        //2.业主服务
        case R.id.service_click_layout:
            intent = new Intent(context, ServiceActivity.class);
            context.startActivity(intent);
            break;
        //3.公共问题
        case R.id.comm_click_layout:
            intent = new Intent(context, CommunityProActivity.class);
            context.startActivity(intent);
            break;
        //4.社区建议
        case R.id.advice_click_layout:
            intent = new Intent(context, CommunityAdviceActivity.class);
            context.startActivity(intent);
            break;
        //5.物业管理
        case R.id.manager_click_layout:
            intent = new Intent(context, MangerActivity.class);
            context.startActivity(intent);
            break;
        case R.id.owner_click_layout:
            intent = new Intent(context, OwnerActivity.class);
            context.startActivity(intent);
            break;
        default:
            break;
    }
    }

    /**
     * For back, super is not called, so the default back handling in onKeyDown is skipped and exit
     * decides what happens.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK ) {
            exit();
            return false;
        } else{
            return super.onKeyDown(keyCode, event);
        }
    }
    public void exit() {
        // Example: the first press at 10000 ms with exitTime 0 differs by more than 2000, so it
        // shows the hint and stores 10000. A second press at 11500 differs by 1500 and exits. A
        // press at 12500 instead would show the hint again.
        if ((System.currentTimeMillis() - exitTime) > 2000) {
            Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();
        } else {
            finish();
            // finish alone would only close this screen; System.exit ends the whole process.
            System.exit(0);
        }
    }



    /**
     * 设置添加屏幕的背景透明度
     * @param bgAlpha
     */
    public void backgroundAlpha(float bgAlpha)
    {
        // Changes the Activity window's own alpha, so the home screen itself fades behind the
        // popup.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha; //0.0-1.0
        getWindow().setAttributes(lp);
    }

    //在onResume中自动更新首页信息
    protected void onResume() {
        // Refreshes the counts each time the screen returns to the front, e.g. after coming back
        // from a section screen.
        super.onResume();
        updateHomeInfoAuto();
    }

    /**
     * Set as the popup's dismiss listener, so any dismiss call, including the menu items' own,
     * returns the alpha to 1.
     */
    class poponDismissListener  implements PopupWindow.OnDismissListener{

        @Override
        public void onDismiss() {
            backgroundAlpha(1f);
        }

    }

    /**
     * Dropdown menu shown under the top-right icon with the current user's phone and
     * change-password and logout items; the context passed in is the Activity that owns it.
     */
    public class MorePopupWindow extends PopupWindow {
        private View conentView;
        private TextView tv_phone,tv_password,tv_logout;

        public MorePopupWindow(final Activity context) {
            super(context);
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            conentView = inflater.inflate(R.layout.view_more, null);

            tv_phone= (TextView) conentView.findViewById(R.id.tv_phone);
            tv_phone.setText(AppContext.getCurrentUser().getPhone());

            tv_password= (TextView) conentView.findViewById(R.id.tv_password);
            tv_password.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent=new Intent(context,ChangePasswordActivity.class);
                    context.startActivity(intent);

                    dismiss();
                }
            });

            tv_logout= (TextView) conentView.findViewById(R.id.tv_logout);
            tv_logout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Logout clears only PASSWORD and keeps USER_NAME, so LoginActivity comes back
                    // with the phone prefilled and an empty password.
                    AppContext.login_flag=false;
                    //清除保存的密码
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("PASSWORD", "");
                    editor.commit();
                    AppContext.login_flag=false;
                    Intent intent=new Intent(context,LoginActivity.class);
                    context.startActivity(intent);
                    dismiss();
                    // Finishing the owning Activity after starting LoginActivity removes the home
                    // screen from the back stack.
                    context.finish();
                }
            });


            // 设置SelectPicPopupWindow的View
            this.setContentView(conentView);
            int h = context.getWindowManager().getDefaultDisplay().getHeight();
            // Width is a third of the display plus 50 px; e.g. a 1080 px wide display gives 360 +
            // 50 = 410 px.
            int w = context.getWindowManager().getDefaultDisplay().getWidth();
            // 设置SelectPicPopupWindow弹出窗体的宽
            this.setWidth(w/3+50);
            // 设置SelectPicPopupWindow弹出窗体的高
            this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            // 设置SelectPicPopupWindow弹出窗体可点击
            this.setFocusable(true);
            this.setOutsideTouchable(true);
            // 刷新状态
            this.update();
            // 实例化一个ColorDrawable颜色为透明
            ColorDrawable dw = new ColorDrawable(0x00000000);
            // 点back键和其他地方使其消失,设置了这个才能触发OnDismisslistener ，设置其他控件变化等操作
            this.setBackgroundDrawable(dw);

            // 设置SelectPicPopupWindow弹出窗体动画效果
            this.setAnimationStyle(R.style.AnimationPreview);
        }

        /** * 显示popupWindow * * @param parent */
        public void showPopupWindow(View parent) {
            // A second call while showing closes the popup, so the icon toggles it. The x offset
            // is a quarter of the anchor's layout width: a fixed 96 px gives 24 px, while
            // WRAP_CONTENT (-2) or MATCH_PARENT (-1) gives 0 by integer division.
            if (!this.isShowing()) {
                this.showAsDropDown(parent,parent.getLayoutParams().width/4, 0);
            } else {
                this.dismiss(); }
        }

    }
}

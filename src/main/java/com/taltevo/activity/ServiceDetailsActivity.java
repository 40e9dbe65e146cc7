/*
 * Shows one service entry, whose text, image path and id come in the starting intent, and lets the
 * user delete it from the server. The image is loaded from AppContext.URL plus the path only when
 * a non-empty path was passed; otherwise the image view is hidden. The delete button opens a
 * confirm dialog, and confirming disables the button and calls delData, which posts t=delService
 * with the id. The screen closes only when the server accepts the delete, and every other outcome
 * re-enables the button so the user can try again.
 */
package com.taltevo.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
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

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceDetailsActivity extends BaseActivity {
    private final String TAG="add linquan test ------ ";
    private Context context;
    private TextView tv_service_content,tv_back,tv_title_name;
    private ImageView iv_service_image;
    private Button bt_del;
    private String content,image,position,id;
    private static ProblemListAdapter problemListAdapter;
    private static List<Problem> list_cache = new ArrayList<>();
    private static String Url = AppContext.URL + "index.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_details);
        context=this;
        Intent intent=getIntent();
        content=intent.getStringExtra("text");
        image=intent.getStringExtra("img");
        // id is the only extra delData uses; text and img only fill the views.
        id=intent.getStringExtra("id");
        init();
    }

    private void init() {
        problemListAdapter = new ProblemListAdapter(context, list_cache);
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        tv_title_name.setText("服务详情");
        tv_back = (TextView) findViewById(R.id.tv_back);
        tv_back.setVisibility(View.VISIBLE);
        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv_service_content= (TextView) findViewById(R.id.tv_text_service);
        tv_service_content.setText(content);
        iv_service_image= (ImageView) findViewById(R.id.iv_image_service);
        // Both null and the empty string hide the image view, so a text-only entry shows no image
        // area.
        if(image != null && !image.equals("")) {
            iv_service_image.setVisibility(View.VISIBLE);
            AppContext.imageLoader.displayImage(AppContext.URL + image, iv_service_image, AppContext.options);
        }else{
            iv_service_image.setVisibility(View.GONE);
        }
        bt_del= (Button) findViewById(R.id.bt_delete);
        bt_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ServiceDetailsActivity.this);
                builder.setTitle("确认删除此条吗？");
                builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Disabled before the request so a second delete cannot be sent while one
                        // is pending; each non-success path below turns it back on.
                        bt_del.setClickable(false);
                        delData();
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        });
    }
    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "执行。。。");
    }
    /**
     * Sends the delete request once the dialog is confirmed; cancelling sends nothing.
     */
    private void delData() {
        RequestParams params = new RequestParams();
        params.addBodyParameter("t", "delService");
        params.addBodyParameter("service_id", id);
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.POST, Url, params,
                new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            System.out.println(TAG+responseInfo.result);
                            JSONObject jsonObject=new JSONObject(responseInfo.result);
                            int messagecode = jsonObject.getInt("message_code");
                            String messageinfo = jsonObject.getString("message_info");
                            // message_code 0 means the server refused: its message is shown and
                            // the button is re-enabled, leaving the screen open.
                            if (messagecode == 0) {
                                Toast.makeText(ServiceDetailsActivity.this, messageinfo, Toast.LENGTH_SHORT).show();
                                bt_del.setClickable(true);
                            } else {
                                Toast.makeText(ServiceDetailsActivity.this, messageinfo, Toast.LENGTH_SHORT).show();
                                // Any non-zero code counts as success and closes the screen after
                                // showing the server's message.
                                finish();
                                }
                        }catch(Exception e){
                            // Catches Exception rather than only JSONException, so any parse
                            // problem also re-enables the button.
                            bt_del.setClickable(true);
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onFailure(HttpException e, String s) {
                        // A network failure re-enables the button and shows a generic retry
                        // message.
                        bt_del.setClickable(true);
                        Toast.makeText(ServiceDetailsActivity.this, "连接异常，稍后重试", Toast.LENGTH_SHORT).show();
                    }
                });
    }
}

/*
 * Lets the current user write a notice title and body and publishes it with a "pubNotice" POST
 * that carries their admin user id. The publish click copies both fields into instance fields,
 * rejects empty ones, disables the button and calls publishNotice, which reads those fields. When
 * the server answers with a non-zero message_code, the activity returns RESULT_OK with the
 * notice's title, content, a local timestamp and the author's real name, so the calling screen can
 * show the new notice without asking the server again.
 */
package com.taltevo.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AddNoticeActivity extends BaseActivity {
    private Context context;// 上下文
    private TextView tv_back, tv_title_name;// 返回
    private EditText et_notice_title, et_notice_content;// 公告内容编辑框
    private Button bt_publish;// 发布按钮

    /**
     * Set on each publish tap, then read both by publishNotice and when the result Intent is
     * filled.
     */
    private String notice_title;// 公告标题
    private String notice_content;// 公告内容

    private String Url = AppContext.URL + "index.php";
    private String TAG = "add notice test------";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_notice);
        context = this;
        init();
    }

    private void init() {
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        tv_title_name.setText("公告发布");

        tv_back = (TextView) findViewById(R.id.tv_back);
        tv_back.setVisibility(View.VISIBLE);
        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        et_notice_title = (EditText) findViewById(R.id.et_notice_title);
        et_notice_content = (EditText) findViewById(R.id.et_notice_content);

        bt_publish = (Button) findViewById(R.id.bt_publish);
        bt_publish.setClickable(true);
        bt_publish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notice_title = et_notice_title.getText().toString();
                notice_content = et_notice_content.getText().toString();
                // Only text that is exactly empty is rejected; a title or body made only of spaces
                // passes.
                if (notice_title.equals(""))
                    Toast.makeText(context, "请输入公告标题", Toast.LENGTH_SHORT)
                            .show();
                else if (notice_content.equals(""))
                    Toast.makeText(context, "请输入公告内容", Toast.LENGTH_SHORT)
                            .show();
                else {
                    // Stays disabled until a response or failure arrives, so a second tap cannot
                    // post the same notice twice.
                    bt_publish.setClickable(false);
                    publishNotice();
                }
            }
        });
    }

    private void publishNotice() {
        RequestParams params = new RequestParams();
        params.addBodyParameter("t", "pubNotice");
        // getCurrentUser is dereferenced directly, so a logged-in user must already be set in
        // AppContext when this screen publishes.
        params.addBodyParameter("admin_user_id", AppContext.getCurrentUser()
                .getAdmin_userID());
        params.addBodyParameter("title", notice_title);
        params.addBodyParameter("content", notice_content);

        HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.POST, Url, params,
                new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            // The dialog is built only once the response has arrived, and both
                            // message_code branches below dismiss it.
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setMessage("正在发布...");
                            final Dialog dialog = builder.create();
                            dialog.show();
                            JSONObject jsonObject = new JSONObject(
                                    responseInfo.result);
                            System.out.println(TAG + responseInfo.result);
                            int messagecode = jsonObject.getInt("message_code");
                            String messageinfo = jsonObject
                                    .getString("message_info");
                            // A code of 0 keeps the form filled in, shows the server's message and
                            // re-enables the button so the user can publish again.
                            if (messagecode == 0) {
                                dialog.dismiss();
                                bt_publish.setClickable(true);
                                Toast.makeText(context, messageinfo,
                                        Toast.LENGTH_SHORT).show();
                            }
                            else {
                                Toast.makeText(context, messageinfo,
                                        Toast.LENGTH_SHORT).show();

                                dialog.dismiss();
                                Intent intent = new Intent();
                                intent.putExtra("title", notice_title);
                                intent.putExtra("content", notice_content);
                                // The timestamp is the device's time when the reply arrives,
                                // formatted as year-month-day and 24-hour time with seconds; it is
                                // not read from the server reply.
                                intent.putExtra(
                                        "create_time",
                                        DateFormat
                                                .format("yyyy-MM-dd HH:mm:ss",
                                                        Calendar.getInstance(Locale.CHINA)));
                                intent.putExtra("realname", AppContext
                                        .getCurrentUser().getRealname());
                                // The extras reach the caller only if it started this screen for a
                                // result.
                                setResult(RESULT_OK, intent);
                                bt_publish.setClickable(true);
                                finish();
                            }
                        } catch (JSONException e) {
                            bt_publish.setClickable(true);
                            e.printStackTrace();
                        }
                    }

                    // On a network failure the typed title and content stay in place and the
                    // button is enabled again for a retry.
                    @Override
                    public void onFailure(HttpException e,
                            String s) {
                        bt_publish.setClickable(true);
                        Toast.makeText(context, "连接异常，稍后重试",
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }

}

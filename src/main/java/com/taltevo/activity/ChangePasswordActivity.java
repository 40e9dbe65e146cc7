/*
 * Lets the logged-in user change their password. init reads the saved password from the "userInfo"
 * preferences, and the confirm tap checks the typed old password against it. The tap then requires
 * a new password of 6 to 16 characters, typed the same twice and different from the old one,
 * before calling changePassword. That method posts an "updateAdminPasswd" request with MD5 hex
 * digests of the old and new passwords and the current user's phone. On a non-zero message_code
 * the saved password is cleared and the user is sent to LoginActivity.
 */
package com.taltevo.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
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

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordActivity extends BaseActivity implements
        View.OnClickListener {
    private Button bt_confirm_change;
    private EditText et_org_password, et_new_password1, et_new_password2;
    private TextView tv_back, tv_title_name;
    private SharedPreferences sp;
    /**
     * name and org_password are loaded from preferences in init; new_password is set only after
     * every check in onClick passes.
     */
    private String name, org_password, new_password;
    private String Url = AppContext.URL + "index.php";
    private final String TAG = "change password activity test ------";
    
    Context context;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_change_password);
        context = this;

        init();
    }

    private void init() {
        bt_confirm_change = (Button) findViewById(R.id.bt_confirm_change);
        bt_confirm_change.setOnClickListener(this);

        et_org_password = (EditText) findViewById(R.id.et_org_password);
        et_new_password1 = (EditText) findViewById(R.id.et_new_password);
        et_new_password2 = (EditText) findViewById(R.id.et_new_password2);

        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        tv_title_name.setText("修改密码");
        tv_back = (TextView) findViewById(R.id.tv_back);
        tv_back.setVisibility(View.VISIBLE);
        tv_back.setOnClickListener(this);

        sp = getSharedPreferences("userInfo", MODE_PRIVATE);
        name = sp.getString("USER_NAME", "");
        // Defaults to "" when nothing is saved, in which case only an empty old-password entry
        // matches.
        org_password = sp.getString("PASSWORD", "");
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_confirm_change:
                // The old password is checked on the device against the saved copy before any
                // request is sent.
                if (!et_org_password.getText().toString().equals(org_password)) {
                    Toast.makeText(context, "旧密码输入错误", Toast.LENGTH_SHORT)
                            .show();
                }
                else if (et_new_password1.getText().length() < 6
                        || et_new_password1.getText().length() > 16) {
                    Toast.makeText(context, "密码长度为6-16", Toast.LENGTH_SHORT)
                            .show();
                }
                else if (!et_new_password1.getText().toString()
                        .equals(et_new_password2.getText().toString())) {
                    Toast.makeText(context, "两次密码不一致", Toast.LENGTH_SHORT)
                            .show();
                }
                else if (et_new_password1.getText().toString()
                        .equals(org_password)) {
                    Toast.makeText(context, "新密码不能与旧密码相同",
                            Toast.LENGTH_SHORT).show();
                }
                else {
                    new_password = et_new_password1.getText().toString();
                    changePassword();
                }
                break;
            case R.id.tv_back:
                finish();
                break;
        }

    }

    private void changePassword() {
        RequestParams params = new RequestParams();
        params.addBodyParameter("t", "updateAdminPasswd");
        params.addBodyParameter("old_passwd", getMD5(org_password));
        params.addBodyParameter("new_passwd", getMD5(new_password));// 注意：MD5加密
        params.addBodyParameter("phone", AppContext.getCurrentUser().getPhone());

        HttpUtils httpUtils = new HttpUtils();
        // Sets the default cache expiry to 0 so that a cached reply is not reused for this
        // request.
        httpUtils.configDefaultHttpCacheExpiry(0);
        httpUtils.send(HttpRequest.HttpMethod.POST, Url, params,
                new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            JSONObject jsonObject = new JSONObject(
                                    responseInfo.result);
                            int messagecode = jsonObject.getInt("message_code");
                            String messageinfo = jsonObject
                                    .getString("message_info");
                            // The returned object is not used, but getJSONObject throws
                            // JSONException when "data" is missing or is not an object, so such a
                            // reply goes to the catch and no message is shown.
                            jsonObject.getJSONObject("data");
                            System.out.println(TAG + jsonObject);
                            // A code of 0 keeps the user on this screen and shows the server's
                            // message.
                            if (messagecode == 0) {
                                Toast.makeText(ChangePasswordActivity.this,
                                        messageinfo, Toast.LENGTH_SHORT).show();
                            }
                            else {
                                // Clearing the saved password means the user must sign in again
                                // with the new one; commit writes it before the login screen
                                // starts.
                                SharedPreferences.Editor editor = sp.edit();
                                editor.putString("PASSWORD", "");
                                editor.commit();
                                Intent intent = new Intent(context,
                                        LoginActivity.class);
                                startActivity(intent);
                                finish();
                                Toast.makeText(ChangePasswordActivity.this,
                                        messageinfo, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(HttpException e,
                            String s) {
                        Toast.makeText(ChangePasswordActivity.this, "连接异常，稍后重试",
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Returns the 32-character lowercase hex MD5 of the UTF-8 bytes, so the request carries
     * digests rather than the typed passwords; it returns "" if MD5 or UTF-8 is unavailable.
     */
    public String getMD5(String info) {
        // MD5加密，32位
        try
        {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(info.getBytes("UTF-8"));
            byte[] encryption = md5.digest();
            StringBuffer strBuf = new StringBuffer();
            for (int i = 0; i < encryption.length; i++) {
                // Bytes below 16 would give one hex digit after masking, so a "0" is put in front
                // to keep every byte at two characters.
                if (Integer.toHexString(0xff & encryption[i]).length() == 1) {
                    strBuf.append("0").append(
                            Integer.toHexString(0xff & encryption[i]));
                }
                else {
                    strBuf.append(Integer.toHexString(0xff & encryption[i]));
                }
            }
            return strBuf.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            return "";
        }
    }

}

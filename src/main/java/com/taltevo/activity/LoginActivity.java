/*
 * Shows a phone and password form prefilled from the "userInfo" preferences. A tap on login posts
 * the phone and the MD5 hex of the password to index.php with action "adminLogin". A reply whose
 * message_code is 0 only shows message_info. Any other code saves the typed credentials, builds a
 * User from the reply's data object, hands it to AppContext, opens MainActivity and finishes this
 * screen. The login button is unclickable while a request is in flight, and each handled reply
 * path turns it back on.
 */
package com.taltevo.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.taltevo.entity.User;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login screen that is its own click listener for both the clear link and the login button.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private Context context;
    private Button bt_login;
    private TextView tv_clear;
    private EditText et_phone,et_password;
    private SharedPreferences sp;

    private static final int REQUEST_CODE = 1;
    /**
     * Scratch fields filled by loginclick and its callback; phone first holds the typed number and
     * is then overwritten with the phone from the server's data object.
     */
    private String phone,password,id,realname,headimg,role,create_time,update_time;
    /**
     * Every request goes to this one endpoint, and the "t" body parameter picks the server action.
     */
    private String Url= AppContext.URL+"index.php";
    private String TAG="login test------";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login);
        PackageManager pkgManager = getPackageManager();
        int read_external_storage_permission = pkgManager.checkPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, getPackageName());
        if (read_external_storage_permission == PackageManager.PERMISSION_GRANTED) {
            // 有写SD卡的权限
        }
        int camera_permission = pkgManager.checkPermission(android.Manifest.permission.CAMERA, getPackageName());
        if (camera_permission == PackageManager.PERMISSION_GRANTED) {
            // 有相机权限
        }
        context=this;
        bt_login = (Button) findViewById(R.id.bt_login);
        bt_login.setOnClickListener(this);
        bt_login.setClickable(true);

        tv_clear= (TextView) findViewById(R.id.tv_clear);
        tv_clear.setOnClickListener(this);

        et_phone = (EditText) findViewById(R.id.et_phone);
        et_password = (EditText) findViewById(R.id.et_password);


        // Registered before the saved name is restored at the end of onCreate, so that setText
        // also fires this watcher.
        et_phone.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int After) {
            }

            // Any edit of the phone number wipes the password field, so a password never stays
            // paired with a different number.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                et_password.setText("");
            }

            // Shows the clear link only while the phone field has text, including right after a
            // saved name is restored.
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                   tv_clear.setVisibility(View.VISIBLE);
                } else {
                    tv_clear.setVisibility(View.GONE);
                }
            }
        });

        //查询缓存username，password
        sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        // Missing keys give empty strings, so both fields start empty on first launch;
        // setSelection with the name length puts the cursor after the restored number.
        String name=sp.getString("USER_NAME", "");
        String password=sp.getString("PASSWORD", "");
        et_phone.setText(name);
        et_phone.setSelection(name.length());
        // Must come after the phone is set, since the watcher above clears the password when the
        // phone text changes.
        et_password.setText(password);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //清空item
            case R.id.tv_clear:
                et_phone.setText("");
                break;
            //登录闭包
            case R.id.bt_login:
                //非空验证、快速点击验证
                if(et_phone.getText().toString().equals("") || et_password.getText().toString().equals("")) break;

                // Blocks repeat taps from sending several login requests; the callbacks in
                // loginclick make the button clickable again.
                bt_login.setClickable(false);

                loginclick();
                break;
        }
    }

    /**
     * Reads both fields at send time into the phone and password fields, which the success
     * callback later writes to preferences.
     */
    private void loginclick(){
        RequestParams params = new RequestParams();
        password = et_password.getText().toString();
        phone = et_phone.getText().toString();

        params.addBodyParameter("t","adminLogin");
        params.addBodyParameter("phone", phone);
        // The server receives only the 32-character lowercase hex MD5 of the password, while the
        // typed text stays in the password field for saving.
        params.addBodyParameter("user_passwd", getMD5(password));
        getMD5(password);
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.configDefaultHttpCacheExpiry(0);
        httpUtils.send(HttpRequest.HttpMethod.POST, Url, params, new RequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);

                    // message_code 0 means the login was refused; any other value is taken as
                    // success.
                    int messagecode = jsonObject.getInt("message_code");
                    String messageinfo=jsonObject.getString("message_info");
                    if(messagecode==0){
                        bt_login.setClickable(true);
                        AppContext.login_flag=false;
                        Toast.makeText(LoginActivity.this, messageinfo, Toast.LENGTH_SHORT).show();
                    }else {

                        AppContext.login_flag=true;
                        //保存用户名密码
                        SharedPreferences.Editor editor = sp.edit();
                        // Saved before the data object is parsed, so a JSONException from a
                        // missing data key still leaves these saved and login_flag true while the
                        // screen stays open.
                        editor.putString("USER_NAME", phone);
                        editor.putString("PASSWORD", password);
                        editor.commit();

                        JSONObject jsono = jsonObject.getJSONObject("data");
                        System.out.println("login info data------"+ jsono);
                        id = jsono.getString("id");
                        phone = jsono.getString("phone");
                        realname = jsono.getString("realname");
                        headimg = jsono.getString("headimg");
                        role = jsono.getString("role");
                        update_time = jsono.getString("update_time");
                        create_time = jsono.getString("create_time");

                            // User fields are copied one to one from the data object; getString
                            // throws JSONException if any key is absent, which lands in the catch
                            // below.
                            User user=new User();
                            user.setAdmin_userID(id);
                            user.setPhone(phone);
                            user.setRealname(realname);
                            user.setHeadimg(headimg);
                            user.setRole(role);
                            user.setUpdate_time(update_time);
                            user.setCreate_time(create_time);
                        AppContext.setUser(user);

                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                        startActivity(intent);
                        bt_login.setClickable(true);
                        finish();

                    }
                } catch (JSONException e) {
                    bt_login.setClickable(true);
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(HttpException e, String s) {

                bt_login.setClickable(true);
                Toast.makeText(LoginActivity.this, "连接异常，稍后重试", Toast.LENGTH_SHORT).show();
            }
        });
    }

    //MD5加密
    public String getMD5(String info)
    {
        // Both catch blocks leave s unchanged, so the method returns an empty string if the digest
        // or the UTF-8 encoding is unavailable.
        String s = "";
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(info.getBytes("UTF-8"));
            byte[] encryption = md5.digest();

            StringBuffer strBuf = new StringBuffer();
            // Each digest byte becomes two hex digits. The mask 0xff drops the sign: byte -1 gives
            // 255 and "ff", and byte 10 gives "a", which is padded to "0a". Sixteen bytes give 32
            // characters.
            for (int i = 0; i < encryption.length; i++) {
                if (Integer.toHexString(0xff & encryption[i]).length() == 1) {
                    strBuf.append("0").append(Integer.toHexString(0xff & encryption[i]));
                } else {
                    strBuf.append(Integer.toHexString(0xff & encryption[i]));
                }
            }

            s = strBuf.toString();

        } catch (NoSuchAlgorithmException e) {
        } catch (UnsupportedEncodingException e) {
        }
        return s;
    }



}

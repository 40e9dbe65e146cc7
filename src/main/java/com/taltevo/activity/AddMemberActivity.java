/*
 * Collects a phone number, a real name and a set of permission checkboxes, validates them on the
 * confirm tap, and posts an "addManager" request to the server's index.php. onClick builds the
 * comma-separated role string and the field values into instance fields, which addMember then
 * reads when it builds the request. The confirm button is made unclickable while the request is
 * out, and each reply or failure callback makes it clickable again. The starting password sent is
 * the MD5 hex digest of the last six digits of the phone number.
 */
package com.taltevo.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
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
import com.taltevo.context.AppContext;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class AddMemberActivity extends BaseActivity implements View.OnClickListener {
    private Context context;// 上下文
    private TextView tv_back, tv_title_name;// 返回
    private Button bt_confirm;// 确定按钮

    private TextView tv_right;
    private ListView member_list;

    /**
     * Holds the comma-joined role codes; it is rebuilt from scratch on each confirm tap and
     * cleared after a server reply.
     */
    private String role = "";
    private String phone = "";
    private String password = "";
    private String realname = "";

    private String Url = AppContext.URL + "index.php";
    private String TAG = "add member activity test------";

    private CheckBox cb_notice_manager, cb_lift_pro_check, cb_service_check,
    cb_comm_pro_check, cb_anvice_check, cb_user_control;

    private EditText et_phone, et_realname;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_member);
        context = this;
        init();
    }

    private void init() {
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        tv_title_name.setText("添加成员");

        tv_back = (TextView) findViewById(R.id.tv_back);
        tv_back.setVisibility(View.VISIBLE);
        tv_back.setOnClickListener(this);

        et_phone = (EditText) findViewById(R.id.et_phone);
        et_realname = (EditText) findViewById(R.id.et_realname);

        cb_notice_manager = (CheckBox) findViewById(R.id.cb_notice_manager);
        cb_lift_pro_check = (CheckBox) findViewById(R.id.cb_lift_pro_check);
        cb_service_check = (CheckBox) findViewById(R.id.cb_service_check);
        cb_comm_pro_check = (CheckBox) findViewById(R.id.cb_comm_pro_check);
        cb_anvice_check = (CheckBox) findViewById(R.id.cb_anvice_check);
        cb_user_control = (CheckBox) findViewById(R.id.cb_user_control);

        bt_confirm = (Button) findViewById(R.id.bt_confirm);
        bt_confirm.setOnClickListener(this);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_confirm:
                // Reset first so that codes from an earlier tap that failed validation are not
                // appended a second time.
                role = "";
                if (cb_notice_manager.isChecked()) {
                    // Each checked box appends its code followed by a comma; for example, boxes
                    // for 1, 3 and 5 give "1,3,5,".
                    role += "1,";
                }
                // The lift problems box gives role 2 as well, as it does on the edit screen.
                if (cb_service_check.isChecked() || cb_lift_pro_check.isChecked()) {
                    role += "2,";
                }
                if (cb_comm_pro_check.isChecked()) {
                    role += "3,";
                }
                if (cb_anvice_check.isChecked()) {
                    role += "4,";
                }
                if (cb_user_control.isChecked()) {
                    role += "5,";
                }
                // Exactly 11 characters are required; only the length is checked here, not whether
                // they are digits.
                if (et_phone.getText().length() != 11) {
                    Toast.makeText(context, "请输入正确的手机号", Toast.LENGTH_SHORT)
                            .show();
                }
                else if (et_realname.getText().length() < 2) {
                    Toast.makeText(context, "请输入用户姓名", Toast.LENGTH_SHORT)
                            .show();

                }
                else if (role.equals("") || role.equals(null)) {
                    Toast.makeText(context, "请至少选择一项权限", Toast.LENGTH_SHORT)
                            .show();
                }
                else {
                    phone = et_phone.getText().toString();
                    // Characters at indices 5 to 10 become the starting password, so "13800001234"
                    // gives "001234"; the 11-character check above keeps these bounds valid.
                    password = phone.substring(5, 11);
                    realname = et_realname.getText().toString();
                    // Drops the trailing comma, so "1,3,5," becomes "1,3,5"; role cannot be empty
                    // here because the branch above rejected that case.
                    role = role.substring(0, role.length() - 1);
                    // Blocks repeat taps so that only one add request is in flight at a time.
                    bt_confirm.setClickable(false);
                    addMember();
                }
                break;
            case R.id.tv_back:
                finish();
                break;
        }
    }

    private void addMember() {

        RequestParams params = new RequestParams();
        params.addBodyParameter("t", "addManager");
        params.addBodyParameter("phone", phone);
        params.addBodyParameter("password", getMD5(password));
        params.addBodyParameter("realname", realname);
        params.addBodyParameter("role", role);

        HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.POST, Url, params,
                new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            JSONObject jsonObject = new JSONObject(
                                    responseInfo.result);
                            System.out.println(TAG + responseInfo.result);
                            // getInt and getString throw JSONException when a key is absent, which
                            // lands in the catch below with no message shown.
                            int messagecode = jsonObject.getInt("message_code");
                            String messageinfo = jsonObject
                                    .getString("message_info");
                            // A message_code of 0 keeps the form open with the server's message so
                            // the user can try again; any other code shows the message and closes
                            // the screen.
                            if (messagecode == 0) {
                                bt_confirm.setClickable(true);
                                Toast.makeText(context, messageinfo,
                                        Toast.LENGTH_SHORT).show();
                                role = "";
                            }
                            else {
                                Toast.makeText(context, messageinfo,
                                        Toast.LENGTH_SHORT).show();
                                role = "";
                                bt_confirm.setClickable(true);
                                finish();
                            }
                        } catch (JSONException e) {
                            bt_confirm.setClickable(true);
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(HttpException e,
                            String s) {
                        bt_confirm.setClickable(true);
                        Toast.makeText(context, "连接异常，稍后重试",
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Hashes the UTF-8 bytes of info and writes each of the 16 digest bytes as two lowercase hex
     * digits, giving a 32-character string; it returns "" if MD5 or UTF-8 is unavailable.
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
                // Masking with 0xff turns the signed byte into 0..255; values below 16 give a
                // single hex digit, so a leading "0" is added and byte 0x0a becomes "0a" rather
                // than "a".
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

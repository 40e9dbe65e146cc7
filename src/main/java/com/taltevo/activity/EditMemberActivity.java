/*
 * Lets an admin change another member's roles. The member's phone, real name, id and current role
 * string come from the intent, and each of the five checkboxes starts checked when its role digit
 * appears in that string. Saving rebuilds a comma-separated role list from the checked boxes,
 * stores it in role_old and sends it as an updateRole request together with the admin's id and the
 * target's id. The screen closes only when the server returns a non-zero message_code.
 */
package com.taltevo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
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

import org.json.JSONException;
import org.json.JSONObject;

public class EditMemberActivity extends BaseActivity implements View.OnClickListener{

    private Context context;
    private TextView tv_back;
    private TextView tv_title_name;
    private TextView tv_phone;
    private EditText et_password;
    private EditText et_realname;
    private Button bt_save;
    private Button bt_delete;
    private CheckBox cb_notice_manager;
    private CheckBox cb_lift_pro_check;
    private CheckBox cb_comm_pro_check;
    private CheckBox cb_anvice_check;
    private CheckBox cb_user_control;
    /**
     * Starts as the role string from the intent and is overwritten on save with the new list; that
     * new list is the value editMember sends.
     */
    private String role_old = "";
    /**
     * Accumulates "digit," pieces during a save click and is reset to "" at the end of every click
     * and in both server outcomes.
     */
    private String role_new = "";
    private String phone = "";
    private String password = "";
    private String realname = "";
    private String Url = AppContext.URL+"index.php";
    private String TAG = "edit member activity test------";
    private String id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_member);
        context = this;
        Intent intent = getIntent();
        phone = intent.getStringExtra("phone");
        role_old = intent.getStringExtra("role");
        realname = intent.getStringExtra("realname");
        id = intent.getStringExtra("id");
        init();
    }
    private void init() {
        //标题及返回键
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        tv_title_name.setText("修改成员");
        tv_back = (TextView) findViewById(R.id.tv_back);
        tv_back.setVisibility(View.VISIBLE);
        tv_back.setOnClickListener(this);
        bt_save = (Button) findViewById(R.id.bt_save);
        bt_save.setOnClickListener(this);

        tv_phone = (TextView) findViewById(R.id.tv_phone);
        tv_phone.setText(phone);
        et_password = (EditText) findViewById(R.id.et_password);
        et_realname = (EditText) findViewById(R.id.et_realname);
        // The current name is shown only as a hint, and the field cannot take focus, so it cannot
        // be typed into.
        et_realname.setHint(realname);
        et_realname.setFocusable(false);//禁止输入
        et_realname.setFocusableInTouchMode(false);

        cb_notice_manager = (CheckBox) findViewById(R.id.cb_notice_manager);
        cb_lift_pro_check = (CheckBox) findViewById(R.id.cb_lift_pro_check);
        cb_comm_pro_check = (CheckBox) findViewById(R.id.cb_comm_pro_check);
        cb_anvice_check = (CheckBox) findViewById(R.id.cb_anvice_check);
        cb_user_control = (CheckBox) findViewById(R.id.cb_user_control);
        // contains is a substring test. For example, a role string of "2,4" checks
        // cb_lift_pro_check and cb_anvice_check and leaves the other three unchecked.
        if (role_old.contains("1")) {
            cb_notice_manager.setChecked(true);
        }
        if (role_old.contains("2")) {
            cb_lift_pro_check.setChecked(true);
        }
        if (role_old.contains("3")) {
            cb_comm_pro_check.setChecked(true);
        }
        if (role_old.contains("4")) {
            cb_anvice_check.setChecked(true);
        }
        if (role_old.contains("5")) {
            cb_user_control.setChecked(true);
        }

    }
    /**
     * Uses plain RequestParams and sends role_old, which onClick sets just before calling this
     * method.
     */
    private void editMember() {
        RequestParams params = new RequestParams();
        params.addBodyParameter("t", "updateRole");
        params.addBodyParameter("admin_user_id", AppContext.getCurrentUser().getAdmin_userID());
        params.addBodyParameter("target_user_id", id);
        params.addBodyParameter("role",role_old);
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.POST, Url, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    System.out.println(TAG +responseInfo.result);
                    int messagecode = jsonObject.getInt("message_code");
                    String messageinfo = jsonObject.getString("message_info");

                    // A zero code shows the server's message and keeps the screen open, so the
                    // admin can change the boxes and save again.
                    if (messagecode == 0) {
                        Toast.makeText(context, messageinfo, Toast.LENGTH_SHORT).show();
                        role_new = "";

                    } else {
                        Toast.makeText(context, messageinfo, Toast.LENGTH_SHORT).show();
                        role_new = "";
                        finish();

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
        switch (v.getId()){
            case R.id.bt_save:
                System.out.println(TAG+"CLICK");
                // Boxes are read in a fixed order. For example, with boxes 1, 3 and 5 checked,
                // role_new becomes "1,3,5," and the substring below drops the last comma to give
                // "1,3,5".
                if (cb_notice_manager.isChecked()) {
                    role_new = role_new + "1" + ",";
                }
                if (cb_lift_pro_check.isChecked()) {
                    role_new = role_new + "2" + ",";
                }
                if (cb_comm_pro_check.isChecked()) {
                    role_new = role_new + "3" + ",";
                }
                if (cb_anvice_check.isChecked()) {
                    role_new = role_new + "4" + ",";
                }
                if (cb_user_control.isChecked()) {
                    role_new = role_new + "5" + ",";
                }
                // With no box checked, role_new is still "", so a toast asks for at least one
                // permission and no request is sent.
                if (!(role_new.equals("") || role_new.equals(null))) {
                    realname = et_realname.getText().toString();
                    role_old = role_new.substring(0, role_new.length() - 1);
                    editMember();
                } else {
                    Toast.makeText(context, "请至少选择一项权限", Toast.LENGTH_SHORT).show();
                }
                System.out.println(TAG + role_old);
                System.out.println(TAG + role_new);
                // Cleared here so the next click starts from an empty list even if no request was
                // sent.
                role_new = "";
                break;
            case R.id.tv_back:
                finish();
                break;
        }
    }
}

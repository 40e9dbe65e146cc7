/*
 * Sends one POST to the office server that sets the community problem given in the "qid" extra to
 * handled, then reports the server's reply. onCreate wires the back text and the commit button to
 * onClick. A commit click locks the button and calls updateData. Its callback shows message_info,
 * unlocks the button and, on a non-zero message_code, returns RESULT_OK and closes.
 */
package com.taltevo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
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

/**
 * Marks the community problem "qid" handled (qtype 2, action done), shows the reply and closes on
 * success, as ReasonActivity does for "cannot be done".
 */
public class HandledActivity extends BaseActivity implements View.OnClickListener {

	private TextView tv_title_name, tv_back;
	private Button bt_commit;
	/**
	 * Problem id, read once in onCreate from the "qid" extra; it is null when the starting screen
	 * passes no such extra.
	 */
	private String id;
	private String Url = AppContext.URL + "index.php";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_handled);
		id = getIntent().getStringExtra("qid");
		tv_title_name = (TextView) findViewById(R.id.tv_title_name);
		tv_title_name.setText("已处理");
		tv_back = (TextView) findViewById(R.id.tv_back);
		tv_back.setVisibility(View.VISIBLE);
		tv_back.setOnClickListener(this);
		bt_commit = (Button) findViewById(R.id.bt_commit);
		bt_commit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tv_back) {
			this.finish();
		} else if (v.getId() == R.id.bt_commit) {
			// The button stays unclickable while the request is under way, so repeated taps send
			// only one request; each callback path below makes it clickable again.
			bt_commit.setClickable(false);
			updateData();
		}
	}

	private void updateData() {
		RequestParams params = new RequestParams();
		params.addBodyParameter("t", "dealQuestion");
		params.addBodyParameter("qtype", "2");
		params.addBodyParameter("action", "done");
		params.addBodyParameter("qid", id);
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.send(HttpRequest.HttpMethod.POST, Url, params,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject jsonObject = new JSONObject(responseInfo.result);
							int messagecode = jsonObject.getInt("message_code");
							String messageinfo = jsonObject.getString("message_info");
							Toast.makeText(HandledActivity.this, messageinfo, Toast.LENGTH_SHORT).show();
							bt_commit.setClickable(true);
							// A non-zero message_code closes the screen with RESULT_OK for the
							// caller; zero only shows the message and leaves the screen open for
							// another try.
							if (messagecode != 0) {
								HandledActivity.this.setResult(RESULT_OK, new Intent());
								HandledActivity.this.finish();
							}
						} catch (JSONException e) {
							// A reply that does not parse unlocks the button without showing the
							// user any message.
							bt_commit.setClickable(true);
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						bt_commit.setClickable(true);
						Toast.makeText(HandledActivity.this, "连接异常，稍后重试", Toast.LENGTH_SHORT).show();
					}
				});
	}
}

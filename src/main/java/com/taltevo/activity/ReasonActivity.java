/*
 * Collects a reason why a question cannot be done and posts it to the server. The question id
 * arrives in the qid extra. Pressing commit disables the button and sends the edit text as a
 * dealQuestion request with qtype 2 and action cannotdone. A nonzero message_code closes the page
 * with RESULT_OK, while zero keeps it open with the server's message.
 */
package com.taltevo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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

import org.json.JSONException;
import org.json.JSONObject;

public class ReasonActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "ReasonActivity";
	private TextView tv_title_name, tv_back;
	private Button bt_commit;
	private Context context;
	private EditText edt_text;
	private Intent intent;
	private String id;
	private String content;
	/**
	 * Same index.php endpoint as the other screens; the t parameter picks the action.
	 */
	private String Url = AppContext.URL + "index.php";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reason);
		context = this;
		intent = getIntent();
		// Null when the caller supplies no qid extra; the value is sent unchanged as qid.
		id = intent.getStringExtra("qid");
		tv_title_name = (TextView) findViewById(R.id.tv_title_name);
		bt_commit = (Button) findViewById(R.id.bt_commit);
		edt_text = (EditText) findViewById(R.id.et_text);
		tv_title_name.setText("理由");
		tv_back = (TextView) findViewById(R.id.tv_back);
		tv_back.setVisibility(View.VISIBLE);
		tv_back.setOnClickListener(this);
		bt_commit.setOnClickListener(this);
		content = edt_text.getText().toString();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tv_back) {
			this.finish();
		} else if (v.getId() == R.id.bt_commit) {
			// Stays disabled while the request runs; each callback path makes it clickable again.
			bt_commit.setClickable(false);
			updateData();

		}
	}

	private void updateData() {
		RequestParams params = new RequestParams();
		params.addBodyParameter("t", "dealQuestion");
		params.addBodyParameter("qtype", "2");
		params.addBodyParameter("action", "cannotdone");
		params.addBodyParameter("qid", id);
		// The reason is read when the request is built, so the latest typed text is sent.
		params.addBodyParameter("reason", edt_text.getText().toString());
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.send(HttpRequest.HttpMethod.POST, Url, params,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {

							System.out.println(TAG + responseInfo.result);
							JSONObject jsonObject = new JSONObject(
									responseInfo.result);
							int messagecode = jsonObject.getInt("message_code");
							String messageinfo = jsonObject
									.getString("message_info");
							// Code 0 keeps the page open so the reason can be edited and sent
							// again.
							if (messagecode == 0) {
								Toast.makeText(ReasonActivity.this,
										messageinfo, Toast.LENGTH_SHORT).show();
								bt_commit.setClickable(true);

							} else {

								Toast.makeText(ReasonActivity.this,
										messageinfo, Toast.LENGTH_SHORT).show();
								bt_commit.setClickable(true);
								// The empty intent only signals RESULT_OK and carries no data
								// back.
								Intent intent = new Intent();
								ReasonActivity.this
										.setResult(RESULT_OK, intent);
								ReasonActivity.this.finish();

							}

						} catch (JSONException e) {
							bt_commit.setClickable(true);
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// On failure the button is re-enabled, but no message is shown.
						bt_commit.setClickable(true);
					}
				});

	}

}

/*
 * Displays a notice that the starting screen passed entirely in intent extras, so no request is
 * made: onCreate copies title, content, publisher and create_time into their text views and makes
 * the back text close the screen.
 */
package com.taltevo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.taltevo.R;
import com.taltevo.activity.base.BaseActivity;

/**
 * Shows one notice from the extras "title", "content", "publisher" and "create_time".
 */
public class NoticeDetailsActivity extends BaseActivity {
	private TextView tv_title_name, tv_back, tv_title, tv_text, tv_publisher, tv_create_time;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notice_details);
		Intent intent = getIntent();
		tv_title_name = (TextView) findViewById(R.id.tv_title_name);
		tv_title_name.setText("公告详情");
		tv_back = (TextView) findViewById(R.id.tv_back);
		tv_back.setVisibility(View.VISIBLE);
		tv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(intent.getStringExtra("title"));
		tv_text = (TextView) findViewById(R.id.tv_text);
		tv_text.setText(intent.getStringExtra("content"));
		tv_publisher = (TextView) findViewById(R.id.tv_publisher);
		// The publisher gets a fixed label in front; when that extra is missing, string
		// concatenation turns its null into the text "null" after the label.
		tv_publisher.setText("发布人：" + intent.getStringExtra("publisher"));
		tv_create_time = (TextView) findViewById(R.id.tv_create_time);
		tv_create_time.setText(intent.getStringExtra("create_time"));
	}
}

/*
 * A list adapter that shows one mixed list of problems, notices, services, advices, warnings and
 * "load more" rows, each bound to its own layout chosen from the item's type. getView inflates a
 * view and tags it with a holder, or takes the holder from a recycled view, and then fills it from
 * the item. Click handlers open detail screens, ask the owning activity for the next page, or open
 * a bottom sheet. A sheet can post a status change or a notice deletion to AppContext.URL +
 * "index.php", and a successful reply updates data and refreshes the list. ProblemFilter swaps
 * data for a subset picked by a status or category label, and an empty label swaps the first list
 * back in.
 */
package com.taltevo.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.taltevo.R;
import com.taltevo.activity.CommunityAdviceActivity;
import com.taltevo.activity.CommunityProActivity;
import com.taltevo.activity.HandledActivity;
import com.taltevo.activity.LiftProActivity;
import com.taltevo.activity.NoticeActivity;
import com.taltevo.activity.NoticeDetailsActivity;
import com.taltevo.activity.ReasonActivity;
import com.taltevo.activity.ServiceActivity;
import com.taltevo.activity.ServiceDetailsActivity;
import com.taltevo.activity.base.BaseActivity;
import com.taltevo.context.AppContext;
import com.taltevo.entity.Problem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProblemListAdapter extends BaseAdapter implements Filterable {

	/**
	 * Only stored by setmReasonInterface.
	 */
	private ReasonInterface mReasonInterface;
	private LayoutInflater layoutInflater;
	private Context context;

	/**
	 * The last sheet opened by any row. Each new sheet overwrites it, and the network callbacks
	 * dismiss whichever sheet this field holds when the reply arrives.
	 */
	Dialog dialog;
	/**
	 * Set only by the BaseActivity constructor and null after the Context constructor.
	 * backgroundAlpha depends on it being set.
	 */
	BaseActivity baseActivity;
	private List<Problem> data;
	/**
	 * Buttons of the most recently built sheet, rebound every time a sheet is inflated.
	 */
	private TextView tv_processing, tv_processed, tv_processed_dont, tv_cancel;

	/**
	 * Created lazily on the first getFilter call. It keeps the list that data held at that moment.
	 */
	private ProblemFilter filter;

	/**
	 * Prefix for the System.out debug prints of image URLs and replies.
	 */
	private String TAG = "problem list test ------";

	/**
	 * Single endpoint for every request in this adapter. The "t" body parameter selects the server
	 * action.
	 */
	private String Url = AppContext.URL + "index.php";

	/**
	 * These values are both Problem.getType() codes and ListView view types, so they must stay in
	 * 0..TYPE_COUNT-1.
	 */
	private final int TYPE_NOTICE = 0;
	private final int TYPE_SERVICE = 1;
	private final int TYPE_COMM_PROBLEM = 2;
	private final int TYPE_WARNING = 3;
	private final int TYPE_ADVICE = 4;
	private final int TYPE_NOTICE_MORE = 5;
	private final int TYPE_SERVICE_MORE = 6;
	private final int TYPE_COMM_MORE = 7;
	private final int TYPE_ADVICE_MORE = 8;
	/**
	 * Equals 9, one more than the highest type, as getViewTypeCount requires.
	 */
	public final int TYPE_COUNT = TYPE_ADVICE_MORE + 1;

	public ProblemListAdapter(Context context, List<Problem> data) {
		this.context = context;
		this.data = data;
		this.layoutInflater = LayoutInflater.from(context);
	}

	/**
	 * Use this constructor when backgroundAlpha or poponDismissListener is needed, because they
	 * read baseActivity.
	 */
	public ProblemListAdapter(BaseActivity baseActivity, List<Problem> data) {
		this.baseActivity = baseActivity;
		this.context = baseActivity;
		this.data = data;
		this.layoutInflater = LayoutInflater.from(baseActivity);
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new ProblemFilter(data);
		}
		return filter;
	}

	public void setmReasonInterface(ReasonInterface l) {
		mReasonInterface = l;
	}

	public List<Problem> getData() {
		return this.data;
	}

	/**
	 * Replaces the backing list without refreshing the view, so the caller must call
	 * notifyDataSetChanged afterwards.
	 */
	public void setData(List<Problem> data) {
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Maps the item's type code to a view type. Codes 1 to 8 map to themselves, and any other
	 * code, such as 9 or -1, falls back to TYPE_NOTICE (0).
	 */
	public int getItemViewType(int position) {
		return data.get(position).getType() == TYPE_ADVICE ? TYPE_ADVICE : (data
				.get(position).getType() == TYPE_SERVICE ? TYPE_SERVICE
				: (data.get(position).getType() == TYPE_COMM_PROBLEM ? TYPE_COMM_PROBLEM
						: (data.get(position).getType() == TYPE_WARNING ? TYPE_WARNING
								: (data.get(position).getType() == TYPE_NOTICE_MORE ? TYPE_NOTICE_MORE
										: (data.get(position).getType() == TYPE_SERVICE_MORE ? TYPE_SERVICE_MORE
												: (data.get(position)
														.getType() == TYPE_COMM_MORE ? TYPE_COMM_MORE
														: (data.get(position)
																.getType() == TYPE_ADVICE_MORE ? TYPE_ADVICE_MORE
																: TYPE_NOTICE)))))));
	}

	public int getViewTypeCount() {
		return TYPE_COUNT;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup viewGroup) {

		// The ListView recycles views per view type, so a non-null convertView was inflated for
		// this same type and carries the matching holder.
		final int type = getItemViewType(position);

		Zujian zujian = null;

		// Inflation passes a null parent, so the row's root layout parameters come from the
		// ListView. Each branch looks up only the views its layout has, and the other holder
		// fields stay null.
		if (convertView == null) {
			switch (type) {
			case TYPE_NOTICE:
				zujian = new Zujian();
				convertView = layoutInflater.inflate(
						R.layout.item_notice_layout, null);
				zujian.tv_title = (TextView) convertView
						.findViewById(R.id.tv_title);
				zujian.click_layout = (LinearLayout) convertView
						.findViewById(R.id.notice_click_layout);
				convertView.setTag(zujian);
				break;
			case TYPE_SERVICE:
				zujian = new Zujian();
				convertView = layoutInflater.inflate(R.layout.item_service,
						null);
				zujian.tv_text = (TextView) convertView
						.findViewById(R.id.tv_text_service);
				zujian.iv_image = (ImageView) convertView
						.findViewById(R.id.iv_image_service);
				zujian.click_layout = (LinearLayout) convertView
						.findViewById(R.id.service_click_layout);
				convertView.setTag(zujian);
				break;
			// All four "more" types share one footer layout holding a label and a spinner.
			case TYPE_COMM_MORE:
			case TYPE_NOTICE_MORE:
			case TYPE_SERVICE_MORE:
			case TYPE_ADVICE_MORE:
				zujian = new Zujian();
				convertView = layoutInflater.inflate(R.layout.item_list_more,
						null);
				zujian.tv_more = (TextView) convertView
						.findViewById(R.id.tv_more);
				zujian.pb_progress = (ProgressBar) convertView
						.findViewById(R.id.pb_progress);
				convertView.setTag(zujian);
				break;
			// The warning layout gets a holder that is never set as the tag, and its bind step
			// below does nothing.
			case TYPE_WARNING:
				zujian = new Zujian();
				convertView = layoutInflater.inflate(R.layout.view_warning,
						null);
				break;
			case TYPE_COMM_PROBLEM:
				zujian = new Zujian();
				convertView = layoutInflater.inflate(
						R.layout.item_problem_list, null);
				zujian.tv_buliding_no = (TextView) convertView
						.findViewById(R.id.tv_buliding_no);
				zujian.iv_image = (ImageView) convertView
						.findViewById(R.id.iv_image);
				zujian.tv_reason = (TextView) convertView
						.findViewById(R.id.tv_reason);
				// This looks up R.id.tv_reason, the same id as tv_reason, so both fields point to
				// one TextView.
				zujian.tv_reason_name = (TextView) convertView
						.findViewById(R.id.tv_reason);
				zujian.mData_reason = (LinearLayout) convertView
						.findViewById(R.id.mData_reason);
				zujian.tv_publisher = (TextView) convertView
						.findViewById(R.id.tv_publisher);
				zujian.tv_text = (TextView) convertView
						.findViewById(R.id.tv_text);
				zujian.tv_status = (TextView) convertView
						.findViewById(R.id.tv_status);
				zujian.tv_create_time = (TextView) convertView
						.findViewById(R.id.tv_create_time);
				zujian.click_layout = (LinearLayout) convertView
						.findViewById(R.id.problem_click_layout);
				convertView.setTag(zujian);
				break;
			case TYPE_ADVICE:
				zujian = new Zujian();
				convertView = layoutInflater.inflate(
						R.layout.item_problem_list_child_1, null);
				zujian.tv_buliding_no = (TextView) convertView
						.findViewById(R.id.tv_buliding_no);
				zujian.iv_image = (ImageView) convertView
						.findViewById(R.id.iv_image);
				zujian.tv_reason = (TextView) convertView
						.findViewById(R.id.tv_reason);
				zujian.tv_reason_name = (TextView) convertView
						.findViewById(R.id.tv_reason);
				zujian.mData_reason = (LinearLayout) convertView
						.findViewById(R.id.mData_reason);
				zujian.tv_publisher = (TextView) convertView
						.findViewById(R.id.tv_publisher);
				zujian.tv_text = (TextView) convertView
						.findViewById(R.id.tv_text);
				zujian.tv_status = (TextView) convertView
						.findViewById(R.id.tv_status);
				zujian.tv_create_time = (TextView) convertView
						.findViewById(R.id.tv_create_time);
				zujian.click_layout = (LinearLayout) convertView
						.findViewById(R.id.problem_click_layout);
				convertView.setTag(zujian);
				break;

			}
		} else {
			zujian = (Zujian) convertView.getTag();
		}

		// Listeners are set again on every bind, so a recycled row always acts on the current
		// position and not the one it was inflated for.
		switch (type) {
		case TYPE_NOTICE:
			// Builds the single line as title, then the time in brackets, then the publisher label
			// in brackets.
			zujian.tv_title.setText(data.get(position).getTitle() + "  ["
					+ data.get(position).getCreate_time() + "]  [发布人: "
					+ data.get(position).getPublisher() + "]");
			zujian.click_layout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Passes the notice fields as extras so the details screen does not need to
					// fetch them.
					Intent intent = new Intent(context,
							NoticeDetailsActivity.class);
					intent.putExtra("title", data.get(position).getTitle());
					intent.putExtra("content", data.get(position).getText());
					intent.putExtra("publisher", data.get(position)
							.getPublisher());
					intent.putExtra("create_time", data.get(position)
							.getCreate_time());
					context.startActivity(intent);
				}
			});
			break;
		case TYPE_SERVICE:
			// An empty image path hides the picture. Otherwise the image loads from AppContext.URL
			// plus the relative path, using the shared loader and options.
			if (data.get(position).getImage().equals("")
					|| data.get(position).getImage().equals(null)
					|| type == TYPE_ADVICE) {
				zujian.iv_image.setVisibility(View.GONE);
			} else {
				zujian.iv_image.setVisibility(View.VISIBLE);
				System.out.println(TAG + AppContext.URL
						+ data.get(position).getImage());
				AppContext.imageLoader.displayImage(AppContext.URL
						+ data.get(position).getImage(), zujian.iv_image,
						AppContext.options);
			}
			zujian.tv_text.setText(data.get(position).getText());
			zujian.click_layout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Sends id, text and image path. The image extra is the relative path, not the
					// full URL.
					Intent intent = new Intent(context,
							ServiceDetailsActivity.class);
					intent.putExtra("id", data.get(position).getId());
					intent.putExtra("text", data.get(position).getText());
					intent.putExtra("img", data.get(position).getImage());
					context.startActivity(intent);
				}
			});
			break;
		case TYPE_COMM_PROBLEM:
			if (data.get(position).getImage().equals("")
					|| data.get(position).getImage().equals(null)
					|| type == TYPE_ADVICE) {
				zujian.iv_image.setVisibility(View.GONE);
			} else {
				zujian.iv_image.setVisibility(View.VISIBLE);
				System.out.println(TAG + AppContext.URL
						+ data.get(position).getImage());
				AppContext.imageLoader.displayImage(AppContext.URL
						+ data.get(position).getImage(), zujian.iv_image,
						AppContext.options);
			}
			// Comm-problem rows always show the status line. Its text and colour come from status:
			// 1 is pending, 2 is in progress, 3 is done, and 4 cannot be handled yet.
			zujian.tv_publisher.setText("发布人:" + data.get(position).getNickname());
			zujian.tv_text.setText(data.get(position).getText());
			zujian.tv_status.setVisibility(View.VISIBLE);
			if (data.get(position).getStatus() == 1) {
				zujian.tv_status.setText(Html
						.fromHtml("状态:<font color='#F30A1E'><b>待处理</b></font>"));
				zujian.mData_reason.setVisibility(View.GONE);
			} else if (data.get(position).getStatus() == 2) {
				zujian.tv_status.setText(Html
						.fromHtml("状态:<font color='#FF8400'><b>正在处理</b></font>"));
				zujian.mData_reason.setVisibility(View.GONE);
			} else if (data.get(position).getStatus() == 3) {
				zujian.tv_status.setText(Html
						.fromHtml("状态:<font color='#008442'><b>已处理</b></font>"));
				zujian.mData_reason.setVisibility(View.GONE);
				if (!data.get(position).getDone_image().equals("")
						&& data.get(position).getDone_image().equals(null)) {

				}
			} else if (data.get(position).getStatus() == 4) {
				zujian.tv_status.setText(Html
						.fromHtml("状态:<font color='#00BCD4'><b>暂时无法处理</b></font>"));
				// Only status 4 shows the reason row, filled with the item's reason. Statuses 1 to
				// 3 hide it again on a recycled view.
				zujian.mData_reason.setVisibility(View.VISIBLE);
				zujian.tv_reason_name.setVisibility(View.VISIBLE);
				zujian.tv_reason.setVisibility(View.VISIBLE);
				zujian.tv_reason.setText("理由：" + data.get(position).getReason());
			}
			zujian.tv_create_time.setText(data.get(position).getCreate_time());
			break;
		case TYPE_ADVICE:
			// Advice rows reuse the problem layout but hide the image, status and reason. They
			// show the category in the building-number field.
			zujian.iv_image.setVisibility(View.GONE);
			zujian.tv_buliding_no.setVisibility(View.VISIBLE);
			zujian.tv_buliding_no.setText(data.get(position).getCategory());
			zujian.tv_publisher.setText("发布人:" + data.get(position).getNickname());
			zujian.tv_text.setText(data.get(position).getText());
			zujian.tv_status.setVisibility(View.GONE);
			zujian.mData_reason.setVisibility(View.GONE);
			zujian.tv_create_time.setText(data.get(position).getCreate_time());
			break;
		case TYPE_COMM_MORE:
		case TYPE_NOTICE_MORE:
		case TYPE_SERVICE_MORE:
		case TYPE_ADVICE_MORE:
			// The anonymous listener needs a final reference to the holder so it can swap the
			// label for the spinner.
			final Zujian finalZujian = zujian;
			// A more_flag of 1 puts the footer back to its idle look, with the label shown and the
			// spinner hidden. The flag is then cleared, so later binds keep the spinner shown by a
			// click.
			if (data.get(position).getMore_flag() == 1) {
				zujian.tv_more.setVisibility(View.VISIBLE);
				zujian.pb_progress.setVisibility(View.GONE);
				data.get(position).setMore_flag(0);
			}
			// nomore_flag 0 shows the "load more" label and any other value shows the "last page"
			// label. The click listener is attached in both cases.
			if (data.get(position).getNomore_flag() == 0) {
				zujian.tv_more.setText("点击加载更多");
			} else {
				zujian.tv_more.setText("最后一页啦");
			}
			zujian.tv_more.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The spinner is shown before the activity call and stays up until a bind sees
					// more_flag set to 1.
					finalZujian.tv_more.setVisibility(View.GONE);
					finalZujian.pb_progress.setVisibility(View.VISIBLE);
					// Each footer type calls a static loader on its activity with the footer's
					// position.
					if (type == TYPE_COMM_MORE) {
						CommunityProActivity.getMoreCommunityProblems(position);
					}
					if (type == TYPE_NOTICE_MORE) {
						NoticeActivity.getMoreNotices(position);
					}
					// The lift problems screen's rows share the service types.
					if (type == TYPE_SERVICE_MORE && context instanceof LiftProActivity) {
						LiftProActivity.getMoreLiftProblems(position);
					} else if (type == TYPE_SERVICE_MORE) {
						ServiceActivity.getMoreServices(position);
					}
					// The checks are independent ifs, but each type matches exactly one of them.
					if (type == TYPE_ADVICE_MORE) {
						CommunityAdviceActivity.getMoreAdvices(position);
					}
				}
			});
			break;
		case TYPE_WARNING:
			break;
		}

		// Tapping a comm-problem row opens a bottom sheet only for status 1 or 2. Rows with status
		// 3 or 4 ignore taps.
		if (type == TYPE_COMM_PROBLEM) {
			zujian.click_layout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					/**
					 * 点击后改变问题状态
					 */
					if (data.get(position).getStatus() == 1) {
						// The dialog is shown before its content is set. The window is then pinned
						// to the bottom at full width with no decor padding.
						dialog = new Dialog(context,
								R.style.ActionSheetDialogStyle);
						dialog.show();
						View view1 = layoutInflater.inflate(
								R.layout.view_status_dialog_layout, null);
						tv_processing = (TextView) view1
								.findViewById(R.id.tv_processing);
						tv_processed = (TextView) view1.findViewById(R.id.tv_processed);
						tv_processed_dont = (TextView) view1
								.findViewById(R.id.tv_processed_dont);
						tv_cancel = (TextView) view1.findViewById(R.id.tv_cancel);
						tv_processing.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View view) {
								// qtype is the view type as a string, so a comm problem sends "2".
								questionStatusChange(position, type + "",
										"dealing");
							}
						});
						tv_processed.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View view) {
								// "Processed" and "cannot process" do not post here. They open
								// HandledActivity or ReasonActivity with the question id, and
								// those screens do the rest.
								Intent i = new Intent(context,
										HandledActivity.class);
								i.putExtra("qid", data.get(position).getId());
								context.startActivity(i);
							}
						});
						tv_processed_dont.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View view) {
								Intent i = new Intent(context,
										ReasonActivity.class);
								i.putExtra("qid", data.get(position).getId());
								context.startActivity(i);
							}
						});
						tv_cancel.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
						dialog.setContentView(view1);
						Window dialogWindow = dialog.getWindow();
						dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
						dialogWindow.setGravity(Gravity.BOTTOM);
						WindowManager.LayoutParams lp = dialogWindow.getAttributes();
						lp.width = WindowManager.LayoutParams.MATCH_PARENT;
						lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
						dialogWindow.setAttributes(lp);
					} else if (data.get(position).getStatus() == 2) {
						// From status 2 the only step offered is marking the problem done.
						dialog = new Dialog(context,
								R.style.ActionSheetDialogStyle);
						dialog.show();
						View view1 = layoutInflater.inflate(
								R.layout.view_status_dialog_layout_child, null);
						tv_processed = (TextView) view1.findViewById(R.id.tv_processed);
						tv_cancel = (TextView) view1.findViewById(R.id.tv_cancel);
						tv_processed.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View view) {
								// Posts action "done". A success reply sets the problem's status
								// to 3.
								questionStatusChange(position, type + "",
										"done");
							}
						});
						tv_cancel.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
						dialog.setContentView(view1);
						Window dialogWindow = dialog.getWindow();
						dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
						dialogWindow.setGravity(Gravity.BOTTOM);
						WindowManager.LayoutParams lp = dialogWindow.getAttributes();
						lp.width = WindowManager.LayoutParams.MATCH_PARENT;
						lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
						dialogWindow.setAttributes(lp);
					}
				}
			});
		}
		/**
		 * 公告删除
		 */
		if (type == TYPE_NOTICE) {
			// A long press on a notice reuses the status sheet layout. It hides the first option
			// and turns the second into a red delete button.
			zujian.click_layout.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View view) {

						dialog = new Dialog(context,
								R.style.ActionSheetDialogStyle);
						dialog.show();
						View view1 = layoutInflater.inflate(
								R.layout.view_status_dialog_layout, null);
						tv_processing = (TextView) view1
								.findViewById(R.id.tv_processing);
						tv_processing.setVisibility(View.GONE);
						tv_processed = (TextView) view1.findViewById(R.id.tv_processed);
						tv_processed.setText("删除");
						tv_processed.setTextColor(Color.RED);
						tv_cancel = (TextView) view1.findViewById(R.id.tv_cancel);
						tv_processed.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View view) {
								delNotice(position);
							}
						});
						tv_cancel.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
						dialog.setContentView(view1);
						Window dialogWindow = dialog.getWindow();
						dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
						dialogWindow.setGravity(Gravity.BOTTOM);
						WindowManager.LayoutParams lp = dialogWindow.getAttributes();
						lp.width = WindowManager.LayoutParams.MATCH_PARENT;
						lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
						dialogWindow.setAttributes(lp);

					// Returning true consumes the long press, so the row's normal click does not
					// also open the notice details.
					return true;
				}
			});
		}

		return convertView;
	}

	private void startActivityForResult(Intent intent, int requestCode) {

	}

	/**
	 * Dims or restores the activity window, where 0.0 is fully transparent and 1.0 is opaque.
	 * baseActivity must be non-null.
	 */
	public void backgroundAlpha(float bgAlpha) {
		WindowManager.LayoutParams lp = baseActivity.getWindow().getAttributes();
		lp.alpha = bgAlpha; //0.0-1.0
		baseActivity.getWindow().setAttributes(lp);
	}

	/**
	 * Posts t=dealQuestion with the question type, the action and the id of the item at the given
	 * position. The item is read when the request is built, and the reply changes that item even
	 * if the list has moved meanwhile.
	 */
	private void questionStatusChange(final int position, String qtype,
			final String action) {

		// The Problem is captured here, so the status update below targets this object even if the
		// position now points elsewhere.
		final Problem problem = data.get(position);
		RequestParams params = new RequestParams();

		params.addBodyParameter("t", "dealQuestion");
		params.addBodyParameter("qtype", qtype);
		params.addBodyParameter("action", action);
		// qid is the item's id. It is sent with the type string and action as form body fields.
		params.addBodyParameter("qid", problem.getId());

		HttpUtils httpUtils = new HttpUtils();
		httpUtils.send(HttpRequest.HttpMethod.POST, Url, params,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject jsonObject = new JSONObject(
									responseInfo.result);
							System.out.println(TAG + responseInfo.result);
							int messagecode

							= jsonObject.getInt("message_code");
							String messageinfo

							= jsonObject.getString("message_info");
							// message_code 0 means the server refused. Its message is toasted and
							// the sheet stays open. Any other code closes the sheet and applies
							// the new status.
							if (
							messagecode

							== 0 ) {
								Toast.makeText(context,messageinfo,Toast.LENGTH_SHORT).show();
							} else {
								dialog.dismiss();
								// Maps actions to statuses: dealing becomes 2, done becomes 3, and
								// cannotdone becomes 4. Any other action leaves the status
								// unchanged but still refreshes the list.
								if (action.equals("dealing")) {
									problem
											.setStatus(2);
								} else if (action.equals("done")) {
									problem.setStatus(
											3);
								} else if (action.equals("cannotdone")) {
									problem.setStatus(
											4);
								}

								notifyDataSetChanged();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException e, String arg1) {
						Toast.makeText(context,"连接异常，稍后重试",Toast.LENGTH_SHORT).show();
					}
				});

	}

	/**
	 * Deletes the notice at position on the server (t=delNotice), shows the reply, and on success
	 * drops its row and closes the sheet, as the service details screen deletes a service.
	 */
	private void delNotice(final int position) {
		RequestParams params = new RequestParams();
		params.addBodyParameter("t", "delNotice");
		// The id is read when the request is built, but the removal below uses the position as it
		// stands when the reply arrives.
		params.addBodyParameter("notice_id", data.get(position).getId());
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.send(HttpRequest.HttpMethod.POST, Url, params,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							JSONObject jsonObject = new JSONObject(responseInfo.result);
							int messagecode = jsonObject.getInt("message_code");
							String messageinfo = jsonObject.getString("message_info");
							// The server message is toasted for both outcomes. A non-zero code
							// also closes the sheet and removes the row.
							Toast.makeText(context, messageinfo, Toast.LENGTH_SHORT).show();
							if (messagecode != 0) {
								dialog.dismiss();
								data.remove(position);
								notifyDataSetChanged();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException e, String arg1) {
						Toast.makeText(context, "连接异常，稍后重试", Toast.LENGTH_SHORT).show();
					}
				});
	}

	/**
	 * View holder stored as a row's tag. Each layout fills only the fields its views exist for.
	 */
	public final class Zujian {
		public TextView tv_more, tv_title, tv_title_service, tv_text_service,
				tv_text, tv_buliding_no, tv_publisher, tv_status,
				tv_create_time;
		private TextView tv_reason,tv_reason_name;
		public ImageView iv_image, iv_image_new;
		public ProgressBar pb_progress;
		public LinearLayout click_layout,mData_reason;
	}

	/**
	 * Filters by exact label match. A status label keeps comm problems with that status, a
	 * category label keeps advices whose category contains it, and rows of every other type are
	 * dropped whenever the constraint is non-empty.
	 */
	private class ProblemFilter extends Filter {
		private List<Problem> original;

		public ProblemFilter(List<Problem> list) {
			original = list;
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();
			// A null or empty constraint returns the original list object itself, not a copy, so
			// filtering can be undone.
			if (constraint == null || constraint.length() == 0) {
				results.values = original;
				results.count = original.size();
			} else {
				List<Problem> mList = new ArrayList<Problem>();
				// Example: the constraint "已处理" keeps a type-2 problem with status 3. It drops a
				// type-2 problem with status 1 and drops every advice, because no category branch
				// matches that label.
				for (Problem m : original) {
					if (m.getType() == TYPE_COMM_PROBLEM) {
						if (constraint.toString().equals("待处理")) {
							if (m.getStatus()==1) {
								mList.add(m);
							}
						} else if (constraint.toString().equals(
								"正在处理")) {
							if (m.getStatus()==2) {
								mList.add(m);
							}
						} else if (constraint.toString().equals(
								"已处理")) {
							if (m.getStatus()==3) {
								mList.add(m);
							}
						} else if (constraint.toString().equals(
								"暂时不能处理")) {
							// This branch's label must match the constraint exactly. It differs
							// from the status-4 text shown in the row.
							if (m.getStatus()==4) {
								mList.add(m);
							}
						}
					} else if (m.getType() == TYPE_ADVICE) {
						if (constraint.toString().equals("小区绿化")) {
							// The category match uses contains, so a category holding several
							// labels matches each of them. getCategory must not be null for
							// advices.
							if (m.getCategory().contains("小区绿化")) {
								mList.add(m);
							}
						} else if (constraint.toString().equals("安全管理")) {
							if (m.getCategory().contains("安全管理")) {
								mList.add(m);
							}
						} else if (constraint.toString().equals("车辆管理")) {
							if (m.getCategory().contains("车辆管理")) {
								mList.add(m);
							}
						} else if (constraint.toString().equals("保洁打扫")) {
							if (m.getCategory().contains("保洁打扫")) {
								mList.add(m);
							}
						} else if (constraint.toString().equals("公共设施")) {
							if (m.getCategory().contains("公共设施")) {
								mList.add(m);
							}
						} else if (constraint.toString().equals("小区活动")) {
							if (m.getCategory().contains("小区活动")) {
								mList.add(m);
							}
						}
					}
				}
				results.values = mList;
				results.count = mList.size();
			}
			return results;
		}

		@Override
		protected void publishResults(CharSequence arg0, FilterResults results) {
			// Replaces data with either the original list or a new subset, so getData and later
			// positions refer to this list.
			data = (List<Problem>) results.values;
			notifyDataSetChanged();
		}

	}

	public interface ReasonInterface {
		public void reason(int position);
	}

	/**
	 * Restores full window opacity when a popup closes, undoing a call to backgroundAlpha.
	 */
	class poponDismissListener implements PopupWindow.OnDismissListener {

		@Override
		public void onDismiss() {
			backgroundAlpha(1.0f);
		}
	}


}

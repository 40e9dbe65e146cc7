/*
 * Shows a list of problem reports in an Android ListView and handles what a manager does with each
 * one. getView picks one of three row layouts through getItemViewType and keeps each row's views
 * in a Zujian holder stored as the view tag. It then fills the status badge, pictures and
 * elapsed-time text from each Problem, using daysBetween to format durations. Click handlers start
 * detail, handling and reason screens with the problem's fields as Intent extras, or open a bottom
 * sheet chosen by status; its processing button posts through questionStatusChange, which updates
 * the Problem and redraws the list. ProblemFilter swaps the bound list for a subset by status
 * label and back, and the fields status, dialog and the sheet TextViews are shared by all rows and
 * rewritten by each handler.
 */
package com.taltevo.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.taltevo.R;
import com.taltevo.activity.CommunityProActivity;
import com.taltevo.activity.CommunityProDetailsActivity;
import com.taltevo.activity.CommunityProHandledDetailsActivity;
import com.taltevo.activity.HandledActivity;
import com.taltevo.activity.ReasonActivity;
import com.taltevo.activity.base.BaseActivity;
import com.taltevo.context.AppContext;
import com.taltevo.entity.Problem;
import com.taltevo.view.ImageLoadingDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Filterable so a caller can narrow the rows by status label through getFilter; every
 * data change in this class ends with BaseAdapter's notifyDataSetChanged so the ListView rebinds.
 */
public class CommunityProAdapter extends BaseAdapter implements Filterable {
    /**
     * Rows currently shown. getCount, getItemViewType, getView and every click handler read it,
     * and ProblemFilter.publishResults replaces it, so after filtering it is not the list given to
     * the constructor.
     */
    private List<Problem> data;
    private LayoutInflater layoutInflater;
    private Context context;
    /**
     * Prefix for console debug output only.
     */
    private String TAG = "problem list test ------";
    /**
     * POST endpoint used by questionStatusChange, built once from AppContext.URL when the adapter
     * is created.
     */
    private String Url = AppContext.URL + "index.php";
    /**
     * Views of the bottom sheet opened last; each sheet open reassigns some of them, so they refer
     * to the latest sheet of that layout.
     */
    private TextView tv_processing, tv_processed, tv_processed_dont, tv_processed_details, tv_cancel;
    /**
     * View-type ids; they must lie in 0 .. getViewTypeCount()-1 for the ListView's recycler.
     */
    private final int TYPE_Normal = 0;
    private final int TYPE_Handled = 1;
    private final int TYPE_COMM_MORE = 2;
    /**
     * Three view types (0, 1, 2), so convertView recycling only hands back a row inflated from the
     * same layout as the requested type.
     */
    public final int TYPE_COUNT = TYPE_COMM_MORE + 1;
    /**
     * Built lazily by getFilter and reused afterwards, so it keeps the list that was bound on the
     * first call.
     */
    private ProblemFilter filter;
    /**
     * Window owner whose alpha backgroundAlpha changes.
     */
    BaseActivity baseActivity;
    /**
     * Most recently opened bottom sheet; its buttons and questionStatusChange's success path
     * dismiss whatever sheet this field holds at that moment.
     */
    Dialog dialog;
    /**
     * Clicked row's status as a string, rewritten by each click handler before it goes into an
     * Intent or is compared by the sheet chooser.
     */
    private String status;
    /**
     * This is shared by all rows. Each bind overwrites it with the status-time text of the row
     * bound last, so click handlers read their own row's tv_status_time instead.
     */
    private String status_time = null;

    /**
     * Keeps the caller's list by reference, so changes made to it later appear after
     * notifyDataSetChanged; the inflater comes from the same context used to start activities and
     * dialogs.
     */
    public CommunityProAdapter(Context context, List<Problem> data) {
        super();
        this.context = context;
        this.data = data;
        this.layoutInflater = LayoutInflater.from(context);
    }

    /**
     * After a filter has run this is the filtered subset, not the original list.
     */
    public List<Problem> getData() {
        return data;
    }

    /**
     * Replaces the bound list without telling the ListView, so notifyDataSetChanged is needed
     * afterwards; an existing ProblemFilter still filters the list it was created with.
     */
    public void setData(List<Problem> data) {
        this.data = data;
    }

    /**
     * Counts every entry, load-more footers included, since they live in the same list as
     * problems.
     */
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Position doubles as id, so ids change when the list is filtered or extended.
        return position;
    }

    /**
     * Works in two passes: the first inflates a layout and collects its views into a Zujian tag
     * only when nothing was recycled, the second binds the Problem at position and sets all click
     * listeners again, because a recycled row still carries listeners for its earlier position.
     * Every handler captures position and reads the Problem from data at click time.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Zujian zujian = null;
        // Decided before inflating so the inflated layout and a recycled convertView both match
        // this type; the ListView only recycles views of the same type.
        int type = getItemViewType(position);
        if (convertView == null) {
            switch (type) {
                case TYPE_Normal:
                    // Normal holders get the colour marker iv_image_color; the Handled layout
                    // below never looks it up and shows the done picture in iv_image_new instead.
                    zujian = new Zujian();
                    convertView = layoutInflater.inflate(R.layout.item_problem_list, null);
                    zujian.tv_buliding_no = (TextView) convertView.findViewById(R.id.tv_buliding_no);
                    zujian.iv_image = (ImageView) convertView.findViewById(R.id.iv_image);
                    zujian.iv_image_new = (ImageView) convertView.findViewById(R.id.iv_image_new);
                    zujian.iv_image_color = (ImageView) convertView.findViewById(R.id.iv_image_color);
                    zujian.tv_reason = (TextView) convertView.findViewById(R.id.tv_reason);
                    // tv_reason and tv_reason_name look up the same id, so both fields point at
                    // one TextView.
                    zujian.tv_reason_name = (TextView) convertView.findViewById(R.id.tv_reason);
                    zujian.mData_reason = (LinearLayout) convertView.findViewById(R.id.mData_reason);
                    zujian.tv_publisher = (TextView) convertView.findViewById(R.id.tv_publisher);
                    zujian.tv_text = (TextView) convertView.findViewById(R.id.tv_text);
                    zujian.tv_status = (TextView) convertView.findViewById(R.id.tv_status);
                    zujian.tv_create_time = (TextView) convertView.findViewById(R.id.tv_create_time);
                    zujian.tv_comment_count = (TextView) convertView.findViewById(R.id.tv_comment_count);
                    zujian.tv_status_time = (TextView) convertView.findViewById(R.id.tv_status_time);
                    zujian.click_layout = (LinearLayout) convertView.findViewById(R.id.linear_problem);
                    zujian.layout_top = (RelativeLayout) convertView.findViewById(R.id.layout_top);
                    // Stored as the tag so later binds of this view skip findViewById.
                    convertView.setTag(zujian);
                    break;
                case TYPE_Handled:
                    zujian = new Zujian();
                    // Handled rows inflate item_problem_list_child, which has the separate
                    // done-picture view iv_image_new.
                    convertView = layoutInflater.inflate(R.layout.item_problem_list_child, null);
                    zujian.tv_buliding_no = (TextView) convertView.findViewById(R.id.tv_buliding_no);
                    zujian.iv_image = (ImageView) convertView.findViewById(R.id.iv_image);
                    zujian.iv_image_new = (ImageView) convertView.findViewById(R.id.iv_image_new);
                    zujian.tv_reason = (TextView) convertView.findViewById(R.id.tv_reason);
                    zujian.tv_reason_name = (TextView) convertView.findViewById(R.id.tv_reason);
                    zujian.mData_reason = (LinearLayout) convertView.findViewById(R.id.mData_reason);
                    zujian.tv_publisher = (TextView) convertView.findViewById(R.id.tv_publisher);
                    zujian.tv_text = (TextView) convertView.findViewById(R.id.tv_text);
                    zujian.tv_status = (TextView) convertView.findViewById(R.id.tv_status);
                    zujian.tv_comment_count = (TextView) convertView.findViewById(R.id.tv_comment_count);
                    zujian.tv_status_time = (TextView) convertView.findViewById(R.id.tv_status_time);
                    zujian.tv_create_time = (TextView) convertView.findViewById(R.id.tv_create_time);
                    zujian.click_layout = (LinearLayout) convertView.findViewById(R.id.linear_problem);
                    zujian.layout_top = (RelativeLayout) convertView.findViewById(R.id.layout_top);
                    convertView.setTag(zujian);
                    break;
                // Load-more footer row: only the prompt text and the progress spinner are held.
                case TYPE_COMM_MORE:
                    zujian = new Zujian();
                    convertView = layoutInflater.inflate(R.layout.item_list_more, null);
                    zujian.tv_more = (TextView) convertView.findViewById(R.id.tv_more);
                    zujian.pb_progress = (ProgressBar) convertView.findViewById(R.id.pb_progress);
                    convertView.setTag(zujian);
                    break;
            }
        } else {
            // Recycled row: the tag holds the views found when it was first inflated.
            zujian = (Zujian) convertView.getTag();
        }
        // Final copy so the anonymous listeners can reach this row's own views, chiefly
        // tv_status_time.
        final Zujian rowZujian = zujian;
        switch (type) {
            case TYPE_Normal:
                System.out.println("TYPE_Normal_data.get(position).getImage():" + data.get(position).getImage() + "|" + data.get(position).getText());
                // With no original picture path, both the picture and its marker are hidden;
                // otherwise the picture loads from AppContext.URL plus the stored path with a red
                // marker.
                if (data.get(position).getImage().equals("") || data.get(position).getImage().equals(null)) {//小区图片为空
                    zujian.iv_image.setVisibility(View.GONE);
                    zujian.iv_image_color.setVisibility(View.GONE);
                } else {
                    zujian.iv_image.setVisibility(View.VISIBLE);
                    zujian.iv_image_color.setVisibility(View.VISIBLE);
                    zujian.iv_image_color.setImageResource(R.drawable.image_red);
                    //根据图片的URI显示图片
                    System.out.println(TAG + AppContext.URL + data.get(position).getImage());
                    // AppContext.imageLoader loads the picture into the view asynchronously, using
                    // the shared display options.
                    AppContext.imageLoader.displayImage(AppContext.URL + data.get(position).getImage(), zujian.iv_image,AppContext.options);
                }

                zujian.tv_publisher.setText("发布人:" + data.get(position).getNickname());
                zujian.tv_text.setText(data.get(position).getText());
                // Tapping the text opens the general details screen. handled_time carries the
                // elapsed or total time text currently shown on this row.
                zujian.tv_text.setOnClickListener(new View.OnClickListener() {//未处理跳转详情
                    @Override
                    public void onClick(View view) {
                        // The status field is rewritten on each click, so the extra carries this
                        // row's status even if another row was clicked last.
                        status = data.get(position).getStatus() + "";
                        System.out.println("status1111--->" + status);
                        Intent intent = new Intent(context, CommunityProDetailsActivity.class);
                        intent.putExtra("question_id", data.get(position).getId());
                        intent.putExtra("user_id", data.get(position).getUser_id());
                        intent.putExtra("publisher", data.get(position).getNickname());
                        intent.putExtra("text", data.get(position).getText());
                        intent.putExtra("create_time", data.get(position).getCreate_time());
                        intent.putExtra("image", data.get(position).getImage());//待处理发布时携带图片
                        intent.putExtra("reason", data.get(position).getReason());
                        System.out.println("imageNormal--->" + data.get(position).getImage());
                        intent.putExtra("status", status);
                        System.out.println("status--->" + status);
                        intent.putExtra("done_image", data.get(position).getDone_image());//已处理图片
                        intent.putExtra("comments_num", data.get(position).getComments_num());
                        intent.putExtra("done_time", data.get(position).getDone_time());
                        intent.putExtra("handled_time", rowZujian.tv_status_time.getText().toString());
                        context.startActivity(intent);
                    }
                });
                // Each of the four status values sets its own badge text, background drawable and
                // reason visibility.
                zujian.tv_status.setVisibility(View.VISIBLE);
                if ((data.get(position).getStatus()) == 1) {//处理状态：1待处理；2处理中；3已处理；4暂时无法处理
                    zujian.tv_status.setText(Html.fromHtml("<font color='#ffffff'>待处理</b></font>"));
                    Resources resource = context.getResources();
                    Drawable drawable = resource.getDrawable(R.drawable.shape_bt_red_child);
                    zujian.tv_status.setBackground(drawable);
                    zujian.mData_reason.setVisibility(View.GONE);
                } else if ((data.get(position).getStatus()) == 2) {
                    zujian.tv_status.setText(Html.fromHtml("<font color='#ffffff'>正在处理</b></font>"));
                    Resources resource = context.getResources();
                    Drawable drawable = resource.getDrawable(R.drawable.shape_bt_yellow);
                    zujian.tv_status.setBackground(drawable);
                    zujian.mData_reason.setVisibility(View.GONE);
                } else if ((data.get(position).getStatus()) == 3) {
                    zujian.tv_status.setText(Html.fromHtml("<font color='#ffffff'>已处理</b></font>"));
                    Resources resource = context.getResources();
                    Drawable drawable = resource.getDrawable(R.drawable.shape_bt_green_child);
                    zujian.tv_status.setBackground(drawable);
                    zujian.mData_reason.setVisibility(View.GONE);
                    // For a handled problem the picture area shows if either path is non-empty.
                    // The original picture is preferred, with a red marker; the done picture is
                    // used only when there is no original, with a green marker.
                    if (!(data.get(position).getImage().equals(null)) && data.get(position).getImage().length() > 0 || !(data.get(position).getDone_image().equals("")) && data.get(position).getDone_image().length() > 0) {
                        System.out.println("data.get(position).getDone_image()--->" + data.get(position).getDone_image());
                        zujian.iv_image.setVisibility(View.VISIBLE);
                        zujian.iv_image_color.setVisibility(View.VISIBLE);
                        if (!(data.get(position).getImage().equals(null)) && data.get(position).getImage().length() > 0) {
                            zujian.iv_image_color.setImageResource(R.drawable.image_red);
                            AppContext.imageLoader.displayImage(AppContext.URL + data.get(position).getImage(), zujian.iv_image,AppContext.options);
                        } else if (!(data.get(position).getDone_image().equals(null)) && data.get(position).getDone_image().length() > 0) {
                            AppContext.imageLoader.displayImage(AppContext.URL + data.get(position).getDone_image(), zujian.iv_image,AppContext.options);
                            zujian.iv_image_color.setImageResource(R.drawable.image_green);
                        }
                    } else {
                        // Neither picture path is present, so the picture and its marker are
                        // hidden.
                        zujian.iv_image.setVisibility(View.GONE);
                        zujian.iv_image_color.setVisibility(View.GONE);
                    }
                } else if ((data.get(position).getStatus()) == 4) {
                    zujian.tv_status.setText(Html.fromHtml("<font color='#ffffff'>暂时无法处理</b></font>"));
                    Resources resource = context.getResources();
                    Drawable drawable = resource.getDrawable(R.drawable.shape_bt_grey_child);
                    zujian.tv_status.setBackground(drawable);
                    // Only status 4 shows the reason block, filled with a label followed by the
                    // Problem's reason text.
                    zujian.mData_reason.setVisibility(View.VISIBLE);
                    zujian.tv_reason_name.setVisibility(View.VISIBLE);
                    zujian.tv_reason.setVisibility(View.VISIBLE);
                    zujian.tv_reason.setText("理由：" + data.get(position).getReason());
                }
                // Statuses 1 and 2 show the time elapsed from creation until now; 3 and 4 show the
                // total time from creation to done_time. Both go through daysBetween, so
                // create_time and done_time must follow the pattern yyyy-MM-dd HH:mm:ss.
                if ((data.get(position).getStatus()) == 1 || (data.get(position).getStatus()) == 2) {//已用时
                    //创建时间
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    // Now is formatted in the same pattern so daysBetween can parse it back; a
                    // problem created 90 minutes ago gives 0 days, then 1 hour, so 1小时.
                    Date curDate = new Date(System.currentTimeMillis());//获取当前时间
                    String str = formatter.format(curDate);
                    System.out.println("str--->" + str);
                    // Elapsed text, e.g. created 3 days 5 hours ago gives 3天.
                    String daysCount = daysBetween(data.get(position).getCreate_time(), str);
                    if ((data.get(position).getStatus()) == 1) {
                        zujian.tv_status_time.setText(Html.fromHtml("<font color='#FF787D'><b>已用时：" + daysCount + "</b>" + "</font>"));
                    }else if ((data.get(position).getStatus()) == 2) {
                        zujian.tv_status_time.setText(Html.fromHtml("<font color='#FF8400'><b>已用时：" + daysCount + "</b>" + "</font>"));
                    }
                } else if((data.get(position).getStatus()) == 3 || (data.get(position).getStatus()) == 4){////已完成总用时
                    //处理状态已处理
                    String create_time = data.get(position).getCreate_time();
                    // Total time runs to done_time rather than to now, so it stays fixed once the
                    // problem is closed.
                    String done_time = data.get(position).getDone_time();
                    // e.g. created and finished 5 hours 20 minutes apart gives 5小时.
                    String daysCount = daysBetween(create_time, done_time);
                    if ((data.get(position).getStatus()) == 3) {
                        zujian.tv_status_time.setText(Html.fromHtml("<font color='#50D797'><b>总用时：" + daysCount + "</b>" + "</font>"));
                    }else if ((data.get(position).getStatus()) == 4) {
                        zujian.tv_status_time.setText(Html.fromHtml("<font color='#969696'><b>总用时：" + daysCount + "</b>" + "</font>"));
                    }
                }
                // Creation time is shown exactly as stored.
                zujian.tv_create_time.setText(data.get(position).getCreate_time());
                // The comment count arrives as a string and is set as is here; Handled rows pass
                // it through Html.fromHtml instead.
                String num = data.get(position).getComments_num();
                zujian.tv_comment_count.setText(num);
                //已用时
               status_time = zujian.tv_status_time.getText().toString();
                System.out.println("status_time-->" + status_time);
                // Tapping the comment count opens the same general details screen, with the same
                // extras as tapping the text.
                zujian.tv_comment_count.setOnClickListener(new View.OnClickListener() {//评论数跳转详情
                    @Override
                    public void onClick(View view) {
                        status = data.get(position).getStatus() + "";
                        System.out.println("status1111--->" + status);
                        Intent intent = new Intent(context, CommunityProDetailsActivity.class);
                        intent.putExtra("question_id", data.get(position).getId());
                        intent.putExtra("user_id", data.get(position).getUser_id());
                        intent.putExtra("publisher", data.get(position).getNickname());
                        intent.putExtra("text", data.get(position).getText());
                        intent.putExtra("create_time", data.get(position).getCreate_time());
                        intent.putExtra("image", data.get(position).getImage());//待处理发布时携带图片
                        intent.putExtra("reason", data.get(position).getReason());
                        System.out.println("imageNormal--->" + data.get(position).getImage());
                        intent.putExtra("status", status);
                        System.out.println("status--->" + status);
                        intent.putExtra("done_image", data.get(position).getDone_image());
                        intent.putExtra("comments_num", data.get(position).getComments_num());
                        intent.putExtra("done_time", data.get(position).getDone_time());
                        intent.putExtra("handled_time", rowZujian.tv_status_time.getText().toString());//已用时
                        context.startActivity(intent);
                    }
                });
                // Tapping the picture opens a full-width ImageLoadingDialog for the path the bind
                // step chose: the original picture for statuses 1, 2 and 4, and for status 3 the
                // original if present, otherwise the done picture.
                zujian.iv_image.setOnClickListener(new View.OnClickListener() {//待处理图片点击放大
                    @Override
                    public void onClick(View v) {
                        ImageLoadingDialog dialog = null;
                        if (((data.get(position).getStatus()) == 2 || (data.get(position).getStatus()) == 4 || (data.get(position).getStatus()) == 1) && !(data.get(position).getImage().equals(null)) && data.get(position).getImage().length() > 0) {
                            System.out.println("status1--->" + data.get(position).getStatus());
                            System.out.println("TYPE_Normal_getImage---->" + data.get(position).getImage());
                            dialog = new ImageLoadingDialog(context, data.get(position).getImage());
                        } else if ((data.get(position).getStatus()) == 3 && !(data.get(position).getImage().equals(null)) && data.get(position).getImage().length() > 0) {
                            System.out.println("status2--->" + data.get(position).getStatus());
                            dialog = new ImageLoadingDialog(context, data.get(position).getImage());
                            System.out.println("Done_image--->" + data.get(position).getImage());
                        } else if ((data.get(position).getStatus()) == 3 && !(data.get(position).getDone_image().equals("")) && data.get(position).getDone_image().length() > 0) {
                            System.out.println("status3--->" + data.get(position).getStatus());
                            dialog = new ImageLoadingDialog(context, data.get(position).getDone_image());
                            System.out.println("Done_image--->" + data.get(position).getDone_image());
                        }
                        dialog.show();
                        Window window = dialog.getWindow();
                        // The window is adjusted after show(); zero decor padding and MATCH_PARENT
                        // width make the dialog span the screen, with its height following the
                        // content.
                        window.getDecorView().setPadding(0, 0, 0, 0);
                        WindowManager.LayoutParams lp = window.getAttributes();
                        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                        window.setAttributes(lp);
                    }
                });
                break;
            // Handled rows show the original picture without a marker and put the done picture in
            // the separate iv_image_new.
            case TYPE_Handled:
                System.out.println("TYPE_Handled_data.get(position).getImage():" + data.get(position).getImage() + "|" + data.get(position).getText());
                if (data.get(position).getImage().equals("") || data.get(position).getImage().equals(null)) {//小区图片为空
                    zujian.iv_image.setVisibility(View.GONE);
                } else {
                    zujian.iv_image.setVisibility(View.VISIBLE);
                    //根据图片的URI显示图片
                    System.out.println(TAG + AppContext.URL + data.get(position).getImage());
                    AppContext.imageLoader.displayImage(AppContext.URL + data.get(position).getImage(), zujian.iv_image,AppContext.options);
                }
                zujian.tv_publisher.setText("发布人:" + data.get(position).getNickname());
                zujian.tv_text.setText(data.get(position).getText());
                // A text tap on a handled row still opens the general details screen; only the
                // comment-count tap below opens the handled-details screen.
                zujian.tv_text.setOnClickListener(new View.OnClickListener() {//已处理跳转详情
                    @Override
                    public void onClick(View view) {
                        status = data.get(position).getStatus() + "";
                        System.out.println("status1111--->" + status);
                        Intent intent = new Intent(context, CommunityProDetailsActivity.class);
                        intent.putExtra("question_id", data.get(position).getId());
                        intent.putExtra("user_id", data.get(position).getUser_id());
                        intent.putExtra("publisher", data.get(position).getNickname());
                        intent.putExtra("text", data.get(position).getText());
                        intent.putExtra("create_time", data.get(position).getCreate_time());
                        intent.putExtra("image", data.get(position).getImage());//待处理发布时携带图片
                        intent.putExtra("reason", data.get(position).getReason());
                        System.out.println("imageNormal--->" + data.get(position).getImage());
                        intent.putExtra("status", status);
                        System.out.println("status--->" + status);
                        intent.putExtra("done_image", data.get(position).getDone_image());
                        intent.putExtra("comments_num", data.get(position).getComments_num());
                        intent.putExtra("done_time", data.get(position).getDone_time());
                        intent.putExtra("handled_time", rowZujian.tv_status_time.getText().toString());
                        context.startActivity(intent);
                    }
                });
                zujian.tv_status.setVisibility(View.VISIBLE);
                if ((data.get(position).getStatus()) == 1) {//处理状态：1待处理；2处理中；3已处理；4暂时无法处理
                    zujian.tv_status.setText(Html.fromHtml("<font color='#ffffff'>待处理</b></font>"));
                    Resources resource = context.getResources();
                    Drawable drawable = resource.getDrawable(R.drawable.shape_bt_red_child);
                    zujian.tv_status.setBackground(drawable);
                    zujian.mData_reason.setVisibility(View.GONE);
                    // iv_image_new is hidden for statuses 1, 2 and 4 and shown for status 3 only
                    // when a done picture path exists, so a recycled row drops the done picture of
                    // the problem bound into it before.
                    zujian.iv_image_new.setVisibility(View.GONE);
                } else if ((data.get(position).getStatus()) == 2) {
                    zujian.tv_status.setText(Html.fromHtml("<font color='#ffffff'>正在处理</b></font>"));
                    Resources resource = context.getResources();
                    Drawable drawable = resource.getDrawable(R.drawable.shape_bt_yellow);
                    zujian.tv_status.setBackground(drawable);
                    zujian.mData_reason.setVisibility(View.GONE);
                    zujian.iv_image_new.setVisibility(View.GONE);
                } else if ((data.get(position).getStatus()) == 3) {
                    zujian.tv_status.setText(Html.fromHtml("<font color='#ffffff'>已处理</b></font>"));
                    Resources resource = context.getResources();
                    Drawable drawable = resource.getDrawable(R.drawable.shape_bt_green_child);
                    zujian.tv_status.setBackground(drawable);
                    zujian.mData_reason.setVisibility(View.GONE);
                    // The done picture loads into iv_image_new, so a handled row can show the
                    // original and the done picture at once.
                    if (!(data.get(position).getDone_image().equals("")) && !(data.get(position).getDone_image().equals(null))) {
                        zujian.iv_image_new.setVisibility(View.VISIBLE);
                        AppContext.imageLoader.displayImage(AppContext.URL + data.get(position).getDone_image(), zujian.iv_image_new,AppContext.options);
                    } else {
                        zujian.iv_image_new.setVisibility(View.GONE);
                    }
                } else if ((data.get(position).getStatus()) == 4) {
                    zujian.tv_status.setText(Html.fromHtml("<font color='#ffffff'>暂时无法处理</b></font>"));
                    Resources resource = context.getResources();
                    Drawable drawable = resource.getDrawable(R.drawable.shape_bt_grey_child);
                    zujian.tv_status.setBackground(drawable);
                    zujian.mData_reason.setVisibility(View.VISIBLE);
                    zujian.tv_reason_name.setVisibility(View.VISIBLE);
                    zujian.tv_reason.setVisibility(View.VISIBLE);
                    zujian.iv_image_new.setVisibility(View.GONE);
                    zujian.tv_reason.setText("理由：" + data.get(position).getReason());
                }
                // Opens the done picture at full width. The listener is set for every status, but
                // the view is visible only for status 3 with a done path.
                zujian.iv_image_new.setOnClickListener(new View.OnClickListener() {//已处理图片点击放大
                    @Override
                    public void onClick(View v) {
                        ImageLoadingDialog dialog = new ImageLoadingDialog(context, data.get(position).getDone_image());//展示已完成图片
                        dialog.show();
                        Window window = dialog.getWindow();
                        window.getDecorView().setPadding(0, 0, 0, 0);
                        WindowManager.LayoutParams lp = window.getAttributes();
                        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                        window.setAttributes(lp);
                    }
                });
                // Opens the original picture at full width, using the same window setup as the
                // done picture.
                zujian.iv_image.setOnClickListener(new View.OnClickListener() {//待处理图片点击放大
                    @Override
                    public void onClick(View v) {
                        ImageLoadingDialog dialog = new ImageLoadingDialog(context, data.get(position).getImage());//待处理发布时携带图片
                        dialog.show();
                        Window window = dialog.getWindow();
                        window.getDecorView().setPadding(0, 0, 0, 0);
                        WindowManager.LayoutParams lp = window.getAttributes();
                        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                        window.setAttributes(lp);
                    }
                });
                zujian.tv_create_time.setText(data.get(position).getCreate_time());
                String num_comment = data.get(position).getComments_num();
                // Here the comment count is parsed as HTML, unlike Normal rows, which set the raw
                // string.
                zujian.tv_comment_count.setText(Html.fromHtml(num_comment));
                //已用时
                status_time = zujian.tv_status_time.getText().toString();
                System.out.println("status_time-->" + status_time);
                // This handler opens the handled-details screen and sends no user_id extra.
                zujian.tv_comment_count.setOnClickListener(new View.OnClickListener() {//评论数跳转到详情
                    @Override
                    public void onClick(View view) {
                        status = data.get(position).getStatus() + "";
                        System.out.println("status--->" + status);
                        // The handled-details screen receives both picture paths as image and
                        // done_image.
                        Intent intent = new Intent(context, CommunityProHandledDetailsActivity.class);
                        intent.putExtra("question_id", data.get(position).getId());
                        intent.putExtra("publisher", data.get(position).getNickname());
                        intent.putExtra("text", data.get(position).getText());
                        intent.putExtra("create_time", data.get(position).getCreate_time());
                        intent.putExtra("image", data.get(position).getImage());//待处理发布时携带图片
                        System.out.println("imageNormal--->" + data.get(position).getImage());
                        intent.putExtra("status", status);
                        System.out.println("status--->" + status);
                        intent.putExtra("done_image", data.get(position).getDone_image());
                        System.out.println("imageHandled--->" + data.get(position).getDone_image());
                        intent.putExtra("comments_num", data.get(position).getComments_num());
                        intent.putExtra("done_time", data.get(position).getDone_time());
                        intent.putExtra("handled_time", rowZujian.tv_status_time.getText().toString());
                        intent.putExtra("reason", data.get(position).getReason());
                        context.startActivity(intent);
                    }
                });
                // Handled rows set tv_status_time only for statuses 3 and 4, to the total time
                // from creation to done_time.
                if ((data.get(position).getStatus()) == 3 || (data.get(position).getStatus()) == 4) {//总用时
                    //处理状态已处理
                    String create_time = data.get(position).getCreate_time();
                    String done_time = data.get(position).getDone_time();
                    String daysCount = daysBetween(create_time, done_time);
                    if ((data.get(position).getStatus()) == 3) {
                        zujian.tv_status_time.setText(Html.fromHtml("<font color='#50D797'><b>总用时：" + daysCount + "</b>" + "</font>"));
                    }else if ((data.get(position).getStatus()) == 4) {
                        zujian.tv_status_time.setText(Html.fromHtml("<font color='#969696'><b>总用时：" + daysCount + "</b>" + "</font>"));
                    }
                }
                break;
            // Footer row: no Problem text is shown, only flags that drive the load-more prompt.
            case TYPE_COMM_MORE:
                final Zujian finalZujian = zujian;
                // more_flag 1 asks for a reset to the idle prompt (text shown, spinner hidden). It
                // is cleared to 0 at once so later rebinds of this row keep the spinner while a
                // load runs.
                if (data.get(position).getMore_flag() == 1) {
                    zujian.tv_more.setVisibility(View.VISIBLE);
                    zujian.pb_progress.setVisibility(View.GONE);
                    data.get(position).setMore_flag(0);
                }
                // nomore_flag 0 means more pages exist and shows the load prompt; any other value
                // shows the last-page text.
                if (data.get(position).getNomore_flag() == 0) {
                    zujian.tv_more.setText("点击加载更多");
                } else {
                    zujian.tv_more.setText("最后一页啦");
                }
                // A tap swaps the prompt for the spinner and asks CommunityProActivity's static
                // loader for more items from this position. The prompt comes back only when a bind
                // sees more_flag 1.
                zujian.tv_more.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finalZujian.tv_more.setVisibility(View.GONE);
                        finalZujian.pb_progress.setVisibility(View.VISIBLE);
                        // type is getView's local, which is always TYPE_COMM_MORE inside this
                        // branch.
                        if (type == TYPE_COMM_MORE)
                            CommunityProActivity.getMoreCommunityProblems(position);

                    }
                });
                break;
        }

        // Normal and Handled rows share one whole-row listener that opens a bottom sheet of
        // actions chosen by the Problem's status at click time.
        if (type == TYPE_Normal || type == TYPE_Handled) {
            zujian.click_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Status 1 gets the full sheet (processing, handled, cannot handle, details,
                    // cancel). Statuses 2 and 4 share a layout with handled, details and cancel.
                    // Status 3 offers details and cancel, and any other status opens nothing.
                    status = data.get(position).getStatus() + "";
                    if (status.equals("1")) {
                        // The sheet is created and shown before its content is set; the window
                        // settings below pin it to the bottom at full width.
                        dialog = new Dialog(context, R.style.ActionSheetDialogStyle);
                        dialog.show();
                        // The layout is inflated fresh for each open, and the shared TextView
                        // fields are pointed at this sheet's views.
                        View view1 = layoutInflater.inflate(R.layout.view_status_dialog_layout, null);
                        tv_processing = (TextView) view1.findViewById(R.id.tv_processing);
                        tv_processed = (TextView) view1.findViewById(R.id.tv_processed);
                        tv_processed_dont = (TextView) view1.findViewById(R.id.tv_processed_dont);
                        tv_processed_details = (TextView) view1.findViewById(R.id.tv_processed_details);
                        tv_cancel = (TextView) view1.findViewById(R.id.tv_cancel);
                        tv_processing.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Posts the dealing action. The view type passed as qtype is not
                                // put into the request. On success the sheet closes and the row
                                // changes to status 2.
                                questionStatusChange(position, type + "", "dealing");
                            }
                        });
                        tv_processed.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Marking the problem handled happens in HandledActivity, which
                                // gets only the problem id as qid; the sheet closes right after
                                // the start.
                                Intent intent = new Intent(context, HandledActivity.class);
                                intent.putExtra("qid", data.get(position).getId());
                                context.startActivity(intent);
                                dialog.dismiss();
                            }
                        });
                        tv_processed_dont.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Reporting that the problem cannot be handled for now goes to
                                // ReasonActivity, again with only qid.
                                Intent intent = new Intent(context, ReasonActivity.class);
                                intent.putExtra("qid", data.get(position).getId());
                                context.startActivity(intent);
                                dialog.dismiss();
                            }
                        });
                        // Details from the sheet sends the status string computed when the sheet
                        // was opened, and the same extras as the row's details handlers.
                        tv_processed_details.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(context, CommunityProDetailsActivity.class);
                                intent.putExtra("question_id", data.get(position).getId());
                                intent.putExtra("user_id", data.get(position).getUser_id());
                                intent.putExtra("publisher", data.get(position).getNickname());
                                intent.putExtra("text", data.get(position).getText());
                                intent.putExtra("create_time", data.get(position).getCreate_time());
                                intent.putExtra("image", data.get(position).getImage());//待处理发布时携带图片
                                System.out.println("imageNormal--->" + data.get(position).getImage());
                                intent.putExtra("status", status);
                                System.out.println("status--->" + data.get(position).getStatus());
                                intent.putExtra("done_image", data.get(position).getDone_image());
                                intent.putExtra("comments_num", data.get(position).getComments_num());
                                intent.putExtra("done_time", data.get(position).getDone_time());
                                intent.putExtra("handled_time", rowZujian.tv_status_time.getText().toString());
                                intent.putExtra("reason", data.get(position).getReason());
                                context.startActivity(intent);
                                dialog.dismiss();
                            }
                        });
                        tv_cancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Cancel only dismisses the sheet; nothing else changes.
                                dialog.dismiss();
                            }
                        });
                        // The content is set after show(), then the window is made full width,
                        // content height and bottom-aligned, with no decor padding.
                        dialog.setContentView(view1);
                        Window dialogWindow = dialog.getWindow();
                        dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
                        dialogWindow.setGravity(Gravity.BOTTOM);//可设置dialog的位置
                        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                        lp.width = WindowManager.LayoutParams.MATCH_PARENT;//宽度
                        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;//高度
                        dialogWindow.setAttributes(lp);
                    } else if (status.equals("2")) {
                        dialog = new Dialog(context, R.style.ActionSheetDialogStyle);
                        dialog.show();
                        // The status 2 layout offers only handled, details and cancel, so
                        // tv_processing and tv_processed_dont are not reassigned here.
                        View view1 = layoutInflater.inflate(R.layout.view_status_dialog_layout_child, null);
                        tv_processed = (TextView) view1.findViewById(R.id.tv_processed);
                        tv_cancel = (TextView) view1.findViewById(R.id.tv_cancel);
                        tv_processed_details = (TextView) view1.findViewById(R.id.tv_processed_details);
                        tv_processed.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(context, HandledActivity.class);
                                intent.putExtra("qid", data.get(position).getId());
                                context.startActivity(intent);
                                dialog.dismiss();
                            }
                        });
                        tv_processed_details.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(context, CommunityProDetailsActivity.class);
                                intent.putExtra("question_id", data.get(position).getId());
                                intent.putExtra("publisher", data.get(position).getNickname());
                                intent.putExtra("text", data.get(position).getText());
                                intent.putExtra("create_time", data.get(position).getCreate_time());
                                intent.putExtra("image", data.get(position).getImage());//待处理发布时携带图片
                                System.out.println("imageNormal--->" + data.get(position).getImage());
                                intent.putExtra("status", status);
                                System.out.println("status--->" + data.get(position).getStatus());
                                intent.putExtra("done_image", data.get(position).getDone_image());
                                intent.putExtra("comments_num", data.get(position).getComments_num());
                                intent.putExtra("done_time", data.get(position).getDone_time());
                                intent.putExtra("handled_time", rowZujian.tv_status_time.getText().toString());
                                intent.putExtra("reason", data.get(position).getReason());
                                context.startActivity(intent);
                                dialog.dismiss();
                            }
                        });
                        tv_cancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });
                        dialog.setContentView(view1);
                        Window dialogWindow = dialog.getWindow();
                        dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
                        dialogWindow.setGravity(Gravity.BOTTOM);//可设置dialog的位置
                        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                        lp.width = WindowManager.LayoutParams.MATCH_PARENT;//宽度
                        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;//高度
                        dialogWindow.setAttributes(lp);
                    } else if (status.equals("3")) {
                        dialog = new Dialog(context, R.style.ActionSheetDialogStyle);
                        dialog.show();
                        // The status 3 layout has only details and cancel, since a handled problem
                        // offers no further action.
                        View view1 = layoutInflater.inflate(R.layout.view_status_dialog_layout_child_1, null);
                        tv_cancel = (TextView) view1.findViewById(R.id.tv_cancel);
                        tv_processed_details = (TextView) view1.findViewById(R.id.tv_processed_details);
                        tv_processed_details.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The nested checks below decide between the handled-details
                                // screen, which shows both pictures, and the general details
                                // screen, which also shows a done picture alone. Each branch
                                // passes the same extras.
                                if ((data.get(position).getImage() != null && !(data.get(position).getImage().equals("")) || (data.get(position).getDone_image() == null || data.get(position).getDone_image().equals("")))) {
                                    if ((data.get(position).getImage() == null && (data.get(position).getImage().equals("")) && data.get(position).getImage().length() <= 0) || ((data.get(position).getDone_image() != null) && !(data.get(position).getDone_image().equals("")))) {
                                        if (((data.get(position).getImage() != null) || !(data.get(position).getImage().equals("")) || data.get(position).getImage().length() > 0) && ((data.get(position).getDone_image() != null) || !(data.get(position).getDone_image().equals("")) || data.get(position).getImage().length() > 0)) {
                                            // Both picture paths are non-empty, so the
                                            // handled-details screen opens.
                                            Intent intent = new Intent(context, CommunityProHandledDetailsActivity.class);
                                            intent.putExtra("question_id", data.get(position).getId());
                                            intent.putExtra("publisher", data.get(position).getNickname());
                                            intent.putExtra("text", data.get(position).getText());
                                            intent.putExtra("create_time", data.get(position).getCreate_time());
                                            intent.putExtra("image", data.get(position).getImage());//待处理发布时携带图片
                                            System.out.println("imageNormal--->" + data.get(position).getImage());
                                            intent.putExtra("status", status);
                                            System.out.println("status--->" + data.get(position).getStatus());
                                            intent.putExtra("done_image", data.get(position).getDone_image());
                                            System.out.println("imageHandled--->" + data.get(position).getDone_image());
                                            intent.putExtra("handled_time", rowZujian.tv_status_time.getText().toString());
                                            intent.putExtra("comments_num", data.get(position).getComments_num());
                                            intent.putExtra("done_time", data.get(position).getDone_time());
                                            intent.putExtra("reason", data.get(position).getReason());
                                            context.startActivity(intent);
                                            dialog.dismiss();
                                        }
                                    } else {
                                        // The done picture path is empty while the original
                                        // exists, so the general details screen opens.
                                        Intent intent = new Intent(context, CommunityProDetailsActivity.class);
                                        intent.putExtra("question_id", data.get(position).getId());
                                        intent.putExtra("publisher", data.get(position).getNickname());
                                        intent.putExtra("text", data.get(position).getText());
                                        intent.putExtra("create_time", data.get(position).getCreate_time());
                                        intent.putExtra("image", data.get(position).getImage());//待处理发布时携带图片
                                        System.out.println("imageNormal--->" + data.get(position).getImage());
                                        intent.putExtra("status", status);
                                        System.out.println("status--->" + data.get(position).getStatus());
                                        intent.putExtra("done_image", data.get(position).getDone_image());
                                        System.out.println("imageHandled--->" + data.get(position).getDone_image());
                                        intent.putExtra("handled_time", rowZujian.tv_status_time.getText().toString());
                                        intent.putExtra("comments_num", data.get(position).getComments_num());
                                        intent.putExtra("done_time", data.get(position).getDone_time());
                                        intent.putExtra("reason", data.get(position).getReason());
                                        context.startActivity(intent);
                                        dialog.dismiss();
                                    }
                                } else {
                                    // The original picture path is empty and a done picture is
                                    // present, so the general details screen opens.
                                    Intent intent = new Intent(context, CommunityProDetailsActivity.class);
                                    intent.putExtra("question_id", data.get(position).getId());
                                    intent.putExtra("publisher", data.get(position).getNickname());
                                    intent.putExtra("text", data.get(position).getText());
                                    intent.putExtra("create_time", data.get(position).getCreate_time());
                                    intent.putExtra("image", data.get(position).getImage());//待处理发布时携带图片
                                    System.out.println("imageNormal--->" + data.get(position).getImage());
                                    intent.putExtra("status", status);
                                    System.out.println("status--->" + data.get(position).getStatus());
                                    intent.putExtra("done_image", data.get(position).getDone_image());
                                    System.out.println("imageHandled--->" + data.get(position).getDone_image());
                                    intent.putExtra("handled_time", rowZujian.tv_status_time.getText().toString());
                                    intent.putExtra("comments_num", data.get(position).getComments_num());
                                    intent.putExtra("done_time", data.get(position).getDone_time());
                                    intent.putExtra("reason", data.get(position).getReason());
                                    context.startActivity(intent);
                                    dialog.dismiss();
                                }
                            }
                        });
                        tv_cancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });
                        dialog.setContentView(view1);
                        Window dialogWindow = dialog.getWindow();
                        dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
                        dialogWindow.setGravity(Gravity.BOTTOM);//可设置dialog的位置
                        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                        lp.width = WindowManager.LayoutParams.MATCH_PARENT;//宽度
                        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;//高度
                        dialogWindow.setAttributes(lp);
                    } else if (status.equals("4")) {
                        // Status 4 reuses the status 2 layout, so a problem that could not be
                        // handled can still be marked handled through HandledActivity.
                        dialog = new Dialog(context, R.style.ActionSheetDialogStyle);
                        dialog.show();
                        View view1 = layoutInflater.inflate(R.layout.view_status_dialog_layout_child, null);
                        tv_processed = (TextView) view1.findViewById(R.id.tv_processed);
                        tv_cancel = (TextView) view1.findViewById(R.id.tv_cancel);
                        tv_processed_details = (TextView) view1.findViewById(R.id.tv_processed_details);
                        tv_processed.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(context, HandledActivity.class);
                                intent.putExtra("qid", data.get(position).getId());
                                context.startActivity(intent);
                                dialog.dismiss();
                            }
                        });
                        tv_processed_details.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(context, CommunityProDetailsActivity.class);
                                intent.putExtra("question_id", data.get(position).getId());
                                intent.putExtra("publisher", data.get(position).getNickname());
                                intent.putExtra("text", data.get(position).getText());
                                intent.putExtra("create_time", data.get(position).getCreate_time());
                                intent.putExtra("image", data.get(position).getImage());//待处理发布时携带图片
                                System.out.println("imageNormal--->" + data.get(position).getImage());
                                intent.putExtra("status", status);
                                System.out.println("status--->" + data.get(position).getStatus());
                                intent.putExtra("done_image", data.get(position).getDone_image());
                                intent.putExtra("comments_num", data.get(position).getComments_num());
                                intent.putExtra("done_time", data.get(position).getDone_time());
                                intent.putExtra("handled_time", rowZujian.tv_status_time.getText().toString());
                                intent.putExtra("reason", data.get(position).getReason());
                                context.startActivity(intent);
                                dialog.dismiss();
                            }
                        });
                        tv_cancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });
                        dialog.setContentView(view1);
                        Window dialogWindow = dialog.getWindow();
                        dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
                        dialogWindow.setGravity(Gravity.BOTTOM);//可设置dialog的位置
                        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                        lp.width = WindowManager.LayoutParams.MATCH_PARENT;//宽度
                        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;//高度
                        dialogWindow.setAttributes(lp);
                    }
                }
            });

        }
        return convertView;

    }

    @Override
    public int getItemViewType(int position) {
        // Maps Problem.getType: 1 to the Handled layout, 0 to Normal and any other value to the
        // load-more footer. The numbers 0 and 1 equal the constants, which ProblemFilter relies on
        // when it compares getType with them.
        return data.get(position).getType() == 1 ? TYPE_Handled : data.get(position).getType() == 0 ? TYPE_Normal : TYPE_COMM_MORE;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover every value getItemViewType returns, because the ListView sizes its recycle
        // bins from it.
        return TYPE_COUNT;
    }

    @Override
    public Filter getFilter() {
        // One filter is built on the first call and tied to the list bound then; later setData
        // calls do not reach it.
        if (filter == null) {
            filter = new ProblemFilter(data);
        }
        return filter;
    }

    /**
     * View holder kept as each row's tag. Which fields are filled depends on the row type: footer
     * holders have only tv_more and pb_progress, and Handled holders leave iv_image_color null.
     */
    public final class Zujian {
        public ImageView iv_image;
        public ImageView iv_image_color;
        public ImageView iv_image_new;
        public LinearLayout mData_reason;
        public LinearLayout click_layout;
        public TextView tv_buliding_no;
        public TextView tv_text;
        public TextView tv_status;
        public TextView tv_status_time;
        public TextView tv_publisher;
        public TextView tv_create_time;
        public TextView tv_comment_count;
        public TextView tv_more;
        /**
         * Private, but reachable from the adapter because the holder is an inner class; both
         * fields point at the same TextView.
         */
        private TextView tv_reason;
        private TextView tv_reason_name;
        public ProgressBar pb_progress;
        public RelativeLayout layout_top;
    }

    /**
     * Sets the alpha of baseActivity's window; 1.0 is fully opaque, and lower values make the
     * window more transparent.
     */
    public void backgroundAlpha(float bgAid) {
        WindowManager.LayoutParams lp = baseActivity.getWindow().getAttributes();
        lp.alpha = bgAid;
        baseActivity.getWindow().setAttributes(lp);
    }

    /**
     * Restores full opacity when the PopupWindow it is attached to closes, undoing a change made
     * through backgroundAlpha.
     */
    class poponDismissListener implements PopupWindow.OnDismissListener {
        @Override
        public void onDismiss() {
            backgroundAlpha(1.0f);
        }
    }

    /**
     * Posts a status change for the problem at position. On a non-zero message_code it applies the
     * change locally (dealing to 2, done to 3, cannotdone to 4) and then redraws. This class calls
     * it only from the status 1 sheet's processing button, with dealing.
     */
    private void questionStatusChange(final int position, String qtype, final String action) {
        // The item itself is kept, so the reply changes it even if the list has moved meanwhile.
        final Problem problem = data.get(position);
        // Form body: t selects the server operation, qtype is sent as 2 whatever argument was
        // given, and action and qid name the change and the problem.
        RequestParams params = new RequestParams();
        params.addBodyParameter("t", "dealQuestion");
        params.addBodyParameter("qtype", "2");
        params.addBodyParameter("action", action);
        params.addBodyParameter("qid", problem.getId());
        HttpUtils httpUtils = new HttpUtils();
        // The request is asynchronous: send returns at once and the callback runs later, when the
        // list may already be filtered, which is why the Problem object is captured above rather
        // than the position.
        httpUtils.send(HttpRequest.HttpMethod.POST, Url, params,
                new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(responseInfo.result);
                            System.out.println(TAG + responseInfo.result);
                            // A response without message_code or message_info throws
                            // JSONException. It is only printed, so the sheet stays open and the
                            // status is unchanged.
                            int messagecode = jsonObject.getInt("message_code");
                            String messageinfo = jsonObject.getString("message_info");
                            // message_code 0 is a refusal: its message_info is toasted and the
                            // sheet stays open. Any other code counts as success.
                            if (0 == messagecode) {
                                Toast.makeText(context, messageinfo, Toast.LENGTH_SHORT).show();
                            } else {
                                // dialog is the shared field, so this closes whichever sheet is
                                // open now, normally the one that sent the request.
                                dialog.dismiss();
                                if (action.equals("dealing")) {
                                    problem.setStatus(2);
                                } else if (action.equals("done")) {
                                    problem.setStatus(3);
                                } else if (action.equals("cannotdone")) {
                                    problem.setStatus(4);
                                }
                                // The Problem was changed in place, so the rebind redraws its
                                // badge, time text and sheet choice.
                                CommunityProAdapter.this.notifyDataSetChanged();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        Toast.makeText(context, "连接异常，稍后重试", Toast.LENGTH_SHORT).show();
                    }
                });

    }

    /**
     * Filters rows by status label. Per the Filter contract, performFiltering runs on a worker
     * thread and publishResults on the UI thread.
     */
    private class ProblemFilter extends Filter {
        /**
         * List captured at construction. Each pass starts from it rather than from the bound data,
         * so filters do not stack; e.g. filtering for status 3 after status 1 still finds all
         * status-3 rows.
         */
        private List<Problem> original;

        public ProblemFilter(List<Problem> list) {
            super();
            this.original = list;
        }

        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // A null or empty constraint restores the original list.
            if (constraint != null && constraint.length() != 0) {
                List<Problem> mList = new ArrayList<Problem>();
                for (Problem m : original) {
                    // Footer rows, or any type other than 0 or 1, are dropped from filtered
                    // results.
                    if (m.getType() == TYPE_Normal||m.getType() == TYPE_Handled) {
                        // The constraint must equal one of four labels exactly, each keeping a
                        // single status; e.g. the status 2 label keeps only status-2 problems, and
                        // an unknown label yields an empty list.
                        if (constraint.toString().equals("待处理")) {
                            if (m.getStatus() == 1) {
                                mList.add(m);
                            }
                        } else if (constraint.toString().equals("正在处理")) {
                            if (m.getStatus() == 2) {
                                mList.add(m);
                            }
                        } else if (constraint.toString().equals("已处理")) {
                            if (m.getStatus() == 3) {
                                mList.add(m);
                            }
                        }else if (constraint.toString().equals("暂时不能处理")) {
                            if (m.getStatus() == 4) {
                                mList.add(m);
                            }
                        }
                    }
                }
                // The matches go into a new list, so the original stays untouched.
                results.values = mList;
                results.count = mList.size();
            } else {
                // The same list object, not a copy, so publishing it binds the adapter back to the
                // original.
                results.values = original;
                results.count = original.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // FilterResults.values is an Object, so this cast is unchecked; the new list replaces
            // data before the redraw.
            data = (List<Problem>) results.values;
            notifyDataSetChanged();
        }
    }

    //时间比较
    public static String daysBetween(String smdate, String bdate) {
        // Formats the span from smdate to bdate, both in yyyy-MM-dd HH:mm:ss. It gives whole days
        // when the span is at least one day, otherwise whole hours, otherwise whole minutes, with
        // integer division dropping the rest: 26 hours gives 1天, 150 minutes gives 2小时 and 59
        // minutes gives 59分钟.
        String differenceTime = "";
        // A new formatter on each call; SimpleDateFormat is not thread-safe, so one shared
        // instance would need locking.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Calendar only turns each parsed Date into epoch milliseconds, in the default time zone.
        Calendar cal = Calendar.getInstance();
        // Both stay 0 if parsing throws. A failure on smdate leaves both at 0, which yields 0分钟.
        long time1 = 0 ;
        long time2 = 0 ;
        try {
            cal.setTime(sdf.parse(smdate));
            time1 = cal.getTimeInMillis();
             cal.setTime(sdf.parse(bdate));
            time2 = cal.getTimeInMillis();
        }catch (Exception e){
            e.printStackTrace();
        }
        // 1000*3600*24 is 86,400,000 ms, within int range; the division is done in long because
        // the difference is a long.
        long between_days=(time2 - time1)/(1000*3600*24);
        // A span where bdate is earlier than smdate also takes this branch and gives negative
        // hours or minutes.
        if(between_days<1){
            long  between_hours=(time2-time1)/(1000*3600);
            System.out.println("between_hours--->"+between_hours);
           // Under one hour the result is in minutes, e.g. 45 minutes gives 45分钟; spans under a
           // minute print 0分钟.
           if(between_hours == 0){
               differenceTime = (time2 - time1)/(1000*60)+ "分钟";
            }else{
               differenceTime =(time2 - time1)/(1000*3600)+ "小时";
            }
            }else{
                // Whole days with the rest dropped, so 3 days 23 hours gives 3天.
                differenceTime=String.valueOf(between_days)+"天";
            }
        return differenceTime;
    }
}

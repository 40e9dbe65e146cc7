/*
 * Shows a list of manager rows, owner rows and load-more rows, choosing a layout per row from each
 * Member's type. getView inflates a layout only for a fresh row, caches its child views in a
 * Zujian holder kept as the view's tag, then binds text and listeners. The status button opens a
 * confirm dialog, and confirming it calls updateUserStatus. That method posts the change to the
 * server and, once the reply reports success, flips the row's local status and redraws the list.
 * Load-more rows pass their position to a static method on MangerActivity or OwnerActivity.
 * Manager rows build their permission label in the shared role field, which is emptied again after
 * each non-empty label.
 */
package com.taltevo.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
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
import com.taltevo.activity.EditMemberActivity;
import com.taltevo.activity.MangerActivity;
import com.taltevo.activity.OwnerActivity;
import com.taltevo.context.AppContext;
import com.taltevo.entity.Member;
import com.taltevo.view.RoundAngleImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberListAdapter extends BaseAdapter {

    private Context context;
    private List<Member> data;
    private LayoutInflater layoutInflater;
    private String keyWrold = "";
    private ArrayList<Member> mOriginalValues; // 原始数据
    /**
     * Built up while a single manager row is bound and reset to "" once its label is shown, so the
     * next row starts empty.
     */
    private String role = "";//角色：公告、电梯问题、小区问题、建议、用户管理员

    private final Object mLock = new Object();
    /**
     * Every status change is posted to this one endpoint; the "t" body parameter selects the
     * server action.
     */
    private String Url = AppContext.URL + "index.php";//接口路径
    private String TAG = "member list adapter test ------ ";


    /**
     * Row types must stay within 0 to TYPE_COUNT - 1, because the list keeps one recycle pool per
     * value returned by getItemViewType.
     */
    public final int TYPE_MANAGER = 0;
    public final int TYPE_OWNER = 1;
    public final int TYPE_MANAGER_MORE = 2;
    public final int TYPE_OWNER_MORE = 3;

    public final int TYPE_COUNT = 4;

    /**
     * FORBID (2) equals STATUS_UNNORMAL and RECOVER (1) equals STATUS_NORMAL, so the value sent to
     * the server is the status the row switches to on success.
     */
    public final int FORBID = 2; //修改用户状态禁用
    public final int RECOVER = 1;  //修改用户状态恢复

    public final int STATUS_UNNORMAL = 2;  //用户异常状态
    public final int STATUS_NORMAL = 1;  //用户正常状态

    public MemberListAdapter(Context context, List<Member> data) {
        this.context = context;
        this.data = data;
        this.layoutInflater = LayoutInflater.from(context);
    }

    public List<Member> getData() {
        return data;
    }

    /**
     * Replaces only the list reference; the rows redraw once notifyDataSetChanged is called.
     */
    public void setData(List<Member> data) {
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

    @Override
    public int getItemViewType(int position) {
        // Member type 0 gives a manager row, 2 a manager load-more row and 3 an owner load-more
        // row. Every other value, such as 1 or 7, gives an owner row.
        return data.get(position).getType() == 0 ? TYPE_MANAGER : (data.get(position).getType() == 2 ? TYPE_MANAGER_MORE : (data.get(position).getType() == 3 ? TYPE_OWNER_MORE : TYPE_OWNER));
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_COUNT;
    }

    //组件类
    public final class Zujian {
        public Button bt_delete;
        public TextView tv_nickname;
        public TextView tv_building_no;
        public RoundAngleImageView iv_headimg;
        public TextView tv_more;
        public ProgressBar pb_progress;
        public LinearLayout click_layout;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Zujian zujian = null;
        final int type = getItemViewType(position);
        // Manager and owner rows share one layout and the two load-more types share another. With
        // four types reported, a recycled convertView always comes from the same type, so the cast
        // holder has the fields this type needs.
        if (convertView == null) {
            switch (type) {
                case TYPE_MANAGER:
                case TYPE_OWNER:
                    zujian = new Zujian();
                    convertView = layoutInflater.inflate(R.layout.item_member_list, null);// 根据定义好的item布局加载布局
                    zujian.bt_delete = (Button) convertView.findViewById(R.id.bt_delete);
                    zujian.tv_nickname = (TextView) convertView.findViewById(R.id.tv_nickname);
                    zujian.tv_building_no = (TextView) convertView.findViewById(R.id.tv_building_no);
                    zujian.click_layout = (LinearLayout) convertView.findViewById(R.id.member_click_layout);
                    zujian.iv_headimg = (RoundAngleImageView) convertView.findViewById(R.id.iv_headimg);
                    convertView.setTag(zujian);
                    break;
                // The literals 2 and 3 equal TYPE_MANAGER_MORE and TYPE_OWNER_MORE.
                case 2://加载更多布局
                    zujian = new Zujian();
                    convertView = layoutInflater.inflate(R.layout.item_list_more, null);
                    zujian.tv_more = (TextView) convertView.findViewById(R.id.tv_more);
                    zujian.pb_progress = (ProgressBar) convertView.findViewById(R.id.pb_progress);
                    convertView.setTag(zujian);
                    break;
                case 3://加载更多布局
                    zujian = new Zujian();
                    convertView = layoutInflater.inflate(R.layout.item_list_more, null);
                    zujian.tv_more = (TextView) convertView.findViewById(R.id.tv_more);
                    zujian.pb_progress = (ProgressBar) convertView.findViewById(R.id.pb_progress);
                    convertView.setTag(zujian);
                    break;
            }
        } else {
            zujian = (Zujian) convertView.getTag();
        }
        switch (type) {
            case TYPE_MANAGER:
                // A null, empty or default "head/touxiang_default.png" path keeps the bundled
                // avatar. Any other value is treated as a path relative to AppContext.URL and
                // loaded over the network.
                if (data.get(position).getHeadimg() == null || data.get(position).getHeadimg().equals("") || data.get(position).getHeadimg().equals("head/touxiang_default.png")) {
                    zujian.iv_headimg.setImageResource(R.drawable.bt_person);
                    System.out.println(TAG + data.get(position).getHeadimg());//----沒有圖片
                } else {
                    AppContext.imageLoader.displayImage(AppContext.URL + data.get(position).getHeadimg(), zujian.iv_headimg, AppContext.options);
                    System.out.println("头像 ------" + AppContext.URL + data.get(position).getHeadimg());
                }
                // The nickname goes through Html.fromHtml inside <b> tags, so it shows in bold and
                // any markup it contains is rendered too.
                zujian.tv_nickname.setText(Html.fromHtml("<b>" + data.get(position).getNickname() + "</b>"));
                // Status 1 gives a red button with the delete label and status 2 a blue one with
                // the restore label. Any other status leaves the button as the recycled view last
                // showed it.
                if (data.get(position).getStatus() == STATUS_NORMAL) {//正常
                    zujian.bt_delete.setBackgroundResource(R.drawable.shape_bt_red);
                    zujian.bt_delete.setText("删除");
                } else if (data.get(position).getStatus() == STATUS_UNNORMAL) {//禁用
                    zujian.bt_delete.setBackgroundResource(R.drawable.shape_bt_blue);
                    zujian.bt_delete.setText("恢复");
                }

                // Permission codes are matched as substrings. For example, "1,3" adds the notice
                // and community-problem labels, giving "公告 小区问题 " before the trailing space is cut
                // below.
                if (data.get(position).getPermission().contains("1")) {
                    role = role + "公告 ";
                }
                if (data.get(position).getPermission().contains("2")) {
                    role = role + "电梯问题 ";
                }
                if (data.get(position).getPermission().contains("3")) {
                    role = role + "小区问题 ";
                }
                if (data.get(position).getPermission().contains("4")) {
                    role = role + "建议 ";
                }
                if (data.get(position).getPermission().contains("5")) {
                    role = role + "用户 ";
                }
                // When no code matched, role is still empty and the label is cleared. Otherwise
                // substring drops the final space and role is emptied for the next row.
                if (role.equals("") || role.equals(null)) {
                    zujian.tv_building_no.setText("");
                } else {
                    zujian.tv_building_no.setText(role.substring(0, role.length() - 1));
                    role = "";
                }
                // Only manager rows get this listener; it opens the edit screen with the member's
                // id, phone, raw permission string and nickname.
                zujian.click_layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, EditMemberActivity.class);
                        intent.putExtra("id", data.get(position).getId());
                        intent.putExtra("phone", data.get(position).getPhone());
                        intent.putExtra("role", data.get(position).getPermission());
                        intent.putExtra("realname", data.get(position).getNickname());
                        context.startActivity(intent);
                    }
                });
                // Status is read again at click time, not at bind time, so the dialog matches any
                // change made since this row was bound.
                zujian.bt_delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (data.get(position).getStatus() == STATUS_NORMAL) {//禁用弹窗
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle("确认删除:" + data.get(position).getNickname());
                            builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The first argument 0 selects the admin endpoint; FORBID
                                    // sends status 2.
                                    updateUserStatus(0, FORBID, position);
                                    dialog.dismiss();
                                }
                            });
                            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.create().show();

                        } else if (data.get(position).getStatus() == STATUS_UNNORMAL) {//恢复弹窗
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle("确认恢复:" + data.get(position).getNickname());
                            builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    updateUserStatus(0, RECOVER, position);
                                    dialog.dismiss();
                                }
                            });
                            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.create().show();
                        }
                    }
                });
                break;
            case TYPE_OWNER:
                if (data.get(position).getHeadimg() == null || data.get(position).getHeadimg().equals("") || data.get(position).getHeadimg().equals("head/touxiang_default.png")) {
                    zujian.iv_headimg.setImageResource(R.drawable.bt_person);
                } else {
                    AppContext.imageLoader.displayImage(AppContext.URL + data.get(position).getHeadimg(), zujian.iv_headimg, AppContext.options);
                    System.out.println("头像 ------" + AppContext.URL + data.get(position).getHeadimg());
                }
                zujian.tv_nickname.setText(Html.fromHtml("<b>" + data.get(position).getNickname() + "</b>"));

                if (data.get(position).getStatus() == STATUS_NORMAL) {//正常
                    zujian.bt_delete.setBackgroundResource(R.drawable.shape_bt_red);
                    zujian.bt_delete.setText("封号");
                } else if (data.get(position).getStatus() == STATUS_UNNORMAL) {//禁用
                    zujian.bt_delete.setBackgroundResource(R.drawable.shape_bt_blue);
                    zujian.bt_delete.setText("恢复");
                }
                // Owner rows show their building and house numbers in place of a permission label.
                zujian.tv_building_no.setText(data.get(position).getBuilding_no() + " " + data.get(position).getHouse_no());

                // Same confirm flow as for managers, but the first argument 1 sends the change to
                // the ordinary-user endpoint.
                zujian.bt_delete.setOnClickListener(new View.OnClickListener() {//封号和恢复
                    @Override
                    public void onClick(View v) {
                        if (data.get(position).getStatus() == STATUS_NORMAL) {//禁用弹窗
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);

                            builder.setTitle("确认封号:" + data.get(position).getNickname());
                            builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    updateUserStatus(1, FORBID, position);
                                    dialog.dismiss();
                                }
                            });
                            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.create().show();

                        } else if (data.get(position).getStatus() == STATUS_UNNORMAL) {//恢复弹窗
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle("确认恢复:" + data.get(position).getNickname());
                            builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    updateUserStatus(1, RECOVER, position);
                                    dialog.dismiss();
                                }
                            });
                            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.create().show();
                        }
                    }
                });
                break;
            case TYPE_MANAGER_MORE:
            case TYPE_OWNER_MORE:
                // zujian is reassigned above, so the anonymous listener needs this final copy to
                // capture it.
                final Zujian finalZujian = zujian;
                // more_flag 1 marks a finished load: the text replaces the spinner again, and
                // clearing the flag makes this happen once.
                if (data.get(position).getMore_flag() == 1) {
                    zujian.tv_more.setVisibility(View.VISIBLE);
                    zujian.pb_progress.setVisibility(View.GONE);
                    data.get(position).setMore_flag(0);
                }
                // Nomore_flag 0 means more pages remain; any other value shows the last-page text.
                if (data.get(position).getNomore_flag() == 0) {
                    zujian.tv_more.setText("点击加载更多");
                } else {
                    zujian.tv_more.setText("最后一页啦");
                }
                zujian.tv_more.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finalZujian.tv_more.setVisibility(View.GONE);
                        finalZujian.pb_progress.setVisibility(View.VISIBLE);
                        // The row's own type decides which screen loads the next page, and the row
                        // position is passed along.
                        if (type == TYPE_MANAGER_MORE) {
                            MangerActivity.getMoreManagers(position);
                        }
                        if (type == TYPE_OWNER_MORE) {
                            OwnerActivity.getMoreMembers(position);
                        }
                    }
                });
        }
        return convertView;
    }

    //禁用与恢复用户封号
    private void updateUserStatus(final int type, int status, final int position) {
        RequestParams params = new RequestParams();
        if (type == 0) {//用户管理员
            params.addBodyParameter("t", "updateAdminStatus");
            params.addBodyParameter("admin_user_id", data.get(position).getId());
        } else if (type == 1) {//用户
            params.addBodyParameter("t", "updateUserStatus");
            params.addBodyParameter("user_id", data.get(position).getId());
        }
        params.addBodyParameter("status", status + "");
        HttpUtils httpUtils = new HttpUtils();
        // 发送请求
        httpUtils.send(HttpRequest.HttpMethod.POST, Url, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject jsonObject = new JSONObject(responseInfo.result);
                    System.out.println(TAG + responseInfo.result);
                    // The reply must be JSON with message_code and message_info. Code 0 is a
                    // failure; any other code counts as success. Either way message_info is shown
                    // as a toast.
                    int messagecode = jsonObject.getInt("message_code");
                    String messageinfo = jsonObject.getString("message_info");
                    if (messagecode == 0) {// 提交失败
                        Toast.makeText(context, messageinfo, Toast.LENGTH_SHORT).show();
                    } else {// 提交成功
                        Toast.makeText(context, messageinfo, Toast.LENGTH_SHORT).show();
                        // On success the local status is toggled rather than set from the sent
                        // value: 1 becomes 2 and 2 becomes 1. Both branches do the same toggle.
                        if (type == 0) {//用户管理员
                            if (data.get(position).getStatus() == STATUS_NORMAL) {//之前是正常状态
                                data.get(position).setStatus(STATUS_UNNORMAL);//改为异常状态
                            } else if (data.get(position).getStatus() == STATUS_UNNORMAL) {//之前是异常状态
                                data.get(position).setStatus(STATUS_NORMAL);//改为正常状态
                            }
                        } else if (type == 1) {//用户
                            if (data.get(position).getStatus() == STATUS_NORMAL) {//之前是正常状态
                                data.get(position).setStatus(STATUS_UNNORMAL);//改为异常状态
                            } else if (data.get(position).getStatus() == STATUS_UNNORMAL) {//之前是异常状态
                                data.get(position).setStatus(STATUS_NORMAL);//改为正常状态
                            }
                        }
                        // notifyDataSetChanged makes getView bind the row again, so the button's
                        // color and label follow the new status.
                        setData(data);
                        notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException e, String message) {
                // Network failure only shows a retry toast; the row keeps its old status.
                Toast.makeText(context, "连接异常，稍后重试", Toast.LENGTH_SHORT).show();
            }
        });
    }
}

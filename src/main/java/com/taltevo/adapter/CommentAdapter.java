/*
 * Backs a comment list whose entries may include load-more rows, and picks one of two layouts per
 * row from the item's type. getView inflates a layout only when no recycled view is passed in. It
 * keeps that layout's child views in a Zujian holder stored as the view's tag, then binds the row.
 * Tapping a load-more row shows its progress bar and passes the row position to a static method on
 * CommunityProDetailsActivity. A later refresh with more_flag set to 1 on that item brings the
 * text back.
 */
package com.taltevo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.taltevo.R;
import com.taltevo.activity.CommunityProDetailsActivity;
import com.taltevo.context.AppContext;
import com.taltevo.entity.Problem;
import com.taltevo.view.RoundAngleImageView;

import java.util.List;

public class CommentAdapter extends BaseAdapter {
	private Context context; 
	private List<Problem> data;
	private LayoutInflater layoutInflater;
	
	/**
	 * View type ids must lie between 0 and TYPE_COUNT - 1, because the list keeps one recycle pool
	 * per id that getItemViewType returns.
	 */
	private static final int TYPE_COMMENT = 0;
	final private int TYPE_COMM_MORE = 1;
	final public int TYPE_COUNT = 2;
	public CommentAdapter(List<Problem> data,Context context){		
		this.data = data;
		this.context = context;
		this.layoutInflater = LayoutInflater.from(context);
	}
	
	public List<Problem> getData() {
		return data;
	}

	/**
	 * Replaces only the list reference; rows redraw once the caller also calls
	 * notifyDataSetChanged.
	 */
	public void setData(List<Problem> data) {
		this.data = data;
	}

	@Override
	public int getCount() { return data.size(); }

	@Override public Object getItem(int position) {
		return data.get(position);
	}

	@Override public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Type 0 maps to a comment row and every other value to a load-more row, so getType() of 1 or
	 * 5 both give TYPE_COMM_MORE.
	 */
	public int getItemViewType(int position) {
		return data.get(position).getType()==0?TYPE_COMMENT:TYPE_COMM_MORE;
    }
	@Override
	public int getViewTypeCount() {
		return TYPE_COUNT;
	}
	
	/**
	 * Comment rows fill tv_getComment, tv_nickname, tv_create_time, iv_headImg and iv_image_tag;
	 * load-more rows fill only tv_more and pb_progress.
	 */
	public final class Zujian{
		public TextView tv_getComment;
		public TextView tv_more;
		public TextView tv_nickname;
		public TextView tv_create_time;
		public RoundAngleImageView iv_headImg;
		public ImageView iv_image_tag;
		public ProgressBar pb_progress;
	}
	
	@Override public View getView(int position, View convertView, ViewGroup parent) {
		Zujian zujian = null;
		final int type = getItemViewType(position);
		// With two view types reported, a recycled convertView comes from a row of the same type,
		// so the holder read from its tag has the fields this branch uses.
		if (convertView==null) {
			switch(type){
			case TYPE_COMMENT:
				zujian = new Zujian();
				convertView= layoutInflater.inflate(R.layout.item_listview_comment, null);
				zujian.tv_getComment = (TextView) convertView.findViewById(R.id.tv_getComment);
				zujian.tv_nickname = (TextView) convertView.findViewById(R.id.tv_nickname);
				zujian.tv_create_time = (TextView) convertView.findViewById(R.id.tv_create_time);
				zujian.iv_headImg = (RoundAngleImageView) convertView.findViewById(R.id.headimg);
				zujian.iv_headImg.setRoundWidthHeight(50, 50);//设置圆角
				zujian.iv_image_tag = (ImageView) convertView.findViewById(R.id.iv_tag);
				convertView.setTag(zujian);
				break;
			case TYPE_COMM_MORE:
				zujian = new Zujian();
				convertView = layoutInflater.inflate(R.layout.item_list_more, null);
				zujian.tv_more = (TextView) convertView.findViewById(R.id.tv_more);
				zujian.pb_progress = (ProgressBar) convertView.findViewById(R.id.pb_progress);
				convertView.setTag(zujian);
			}
		}
		else{ 
			zujian = (Zujian) convertView.getTag();
		}
		switch(type){
		  case TYPE_COMMENT:
			  // A null or empty path shows the default avatar.
			  if (data.get(position).getHead_image()==null||data.get(position).getHead_image().equals("")) {
				  zujian.iv_headImg.setImageResource(R.drawable.bt_person);
					
			}else{
				AppContext.imageLoader.displayImage( AppContext.URL+data.get(position).getHead_image(), zujian.iv_headImg, AppContext.options);
			}
			  zujian.tv_nickname.setText(data.get(position).getNickname());
			  zujian.tv_getComment.setText(data.get(position).getContent());
			  zujian.tv_create_time.setText(data.get(position).getCreate_time());
			  // Only user_type "2" and "1" choose a tag image; any other value leaves whatever
			  // image the recycled view already showed.
			  if (data.get(position).getUser_type().equals("2")) {
				  zujian.iv_image_tag.setImageResource(R.drawable.image_yezhu);
			  }else if (data.get(position).getUser_type().equals("1")) {
				  zujian.iv_image_tag.setImageResource(R.drawable.image_wuye);
			}
			  break;
		  case TYPE_COMM_MORE:
			  // zujian is reassigned above, so the anonymous listener needs this final copy to
			  // capture it.
			  final Zujian finalZujian = zujian;
			  // more_flag 1 marks a finished load: the text replaces the spinner again, and
			  // clearing the flag makes this happen once.
			  if ( data.get(position).getMore_flag() == 1) {
				  zujian.tv_more.setVisibility(View.VISIBLE);
				  zujian.pb_progress.setVisibility(View.GONE);
				  data.get(position).setMore_flag(0);
				 }
			  // Nomore_flag 0 means more pages remain; any other value shows the last-page text.
			  if ( data.get(position).getNomore_flag() == 0) {
				  zujian.tv_more.setText("点击加载更多"); 
	            } else {
	            	zujian.tv_more.setText("最后一页啦");
	            }
			  //加载更多
			  zujian.tv_more.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						// Swaps the text for the spinner, then asks the details screen for the
						// older comments, passing the row's position.
						finalZujian.tv_more.setVisibility(View.GONE);
			            finalZujian.pb_progress.setVisibility(View.VISIBLE);
			            if (type == TYPE_COMM_MORE) {
							CommunityProDetailsActivity.getMoreCommunityProblemsDetails(position);
						}
					}
				});
		  }
		
		return convertView;
	}

}

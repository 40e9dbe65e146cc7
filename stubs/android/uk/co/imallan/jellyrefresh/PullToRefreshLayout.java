// Stand-in for JellyRefreshLayout (uk.co.imallan.jellyrefresh), which no registry serves: a
// layout around one scrolling view; pulling it down from the top shows the loading view and calls
// onRefresh, and setRefreshing(false) hides the loading view again.
package uk.co.imallan.jellyrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class PullToRefreshLayout extends FrameLayout {

	public interface PullToRefreshListener {
		void onRefresh(PullToRefreshLayout pullToRefreshLayout);
	}

	/** How far, in dp, the content must be pulled down to start a refresh. */
	private static final int PULL_DISTANCE_DP = 80;

	private PullToRefreshListener listener;
	private View loadingView;
	private boolean refreshing;
	private float startY;
	private final int touchSlop;

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setPullToRefreshListener(PullToRefreshListener listener) {
		this.listener = listener;
	}

	public void setLoadingView(View view) {
		loadingView = view;
		view.setVisibility(GONE);
		addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.TOP | Gravity.CENTER_HORIZONTAL));
	}

	public void setRefreshing(boolean refreshing) {
		this.refreshing = refreshing;
		if (loadingView != null) {
			loadingView.setVisibility(refreshing ? VISIBLE : GONE);
		}
	}

	/** True while the content can still scroll up, so a downward drag scrolls it instead. */
	private boolean contentCanScrollUp() {
		View content = getChildAt(0);
		return content != null && content != loadingView && content.canScrollVertically(-1);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			startY = event.getY();
		}
		return event.getActionMasked() == MotionEvent.ACTION_MOVE
				&& event.getY() - startY > touchSlop && !contentCanScrollUp();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				startY = event.getY();
				break;
			case MotionEvent.ACTION_UP:
				float pulled = (event.getY() - startY) / getResources().getDisplayMetrics().density;
				if (pulled >= PULL_DISTANCE_DP && !refreshing && !contentCanScrollUp()) {
					setRefreshing(true);
					if (listener != null) {
						listener.onRefresh(this);
					}
				}
				break;
		}
		return true;
	}
}

// Stand-in for JellyRefreshLayout (uk.co.imallan.jellyrefresh), which no registry serves: the
// pull-to-refresh layout that the screens declare; it draws no jelly.
package uk.co.imallan.jellyrefresh;

import android.content.Context;
import android.util.AttributeSet;

public class JellyRefreshLayout extends PullToRefreshLayout {
	public JellyRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

// Stand-in for PhotoView (com.bm.library), which no registry serves: a plain ImageView that shows
// the photo; it neither zooms nor animates.
package com.bm.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends ImageView {
	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void enable() {
	}

	public Info getInfo() {
		return new Info();
	}

	public void animaFrom(Info info) {
	}

	/**
	 * This calls completeCallBack at once, whereas PhotoView calls it only when its closing
	 * animation ends.
	 */
	public void animaTo(Info info, Runnable completeCallBack) {
		completeCallBack.run();
	}
}

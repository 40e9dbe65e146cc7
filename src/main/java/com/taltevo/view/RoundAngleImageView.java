/*
 * Clips an ImageView's drawing to a rounded rectangle whose corner radii come from
 * setRoundWidthHeight, which redraws at once.
 */
package com.taltevo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView drawn with rounded corners of the size given to setRoundWidthHeight.
 */
public class RoundAngleImageView extends ImageView {
	private int roundWidth = 0;
	private int roundHeight = 0;
	private final Path path = new Path();
	private final RectF rect = new RectF();

	public RoundAngleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRoundWidthHeight(int roundWidth, int roundHeight) {
		this.roundWidth = roundWidth;
		this.roundHeight = roundHeight;
		invalidate();
	}

	/**
	 * Each draw rebuilds the reused path from the current size and clips to it before the image
	 * draws, and save and restore keep the clip off later drawing. With both radii still 0, the
	 * clip is a plain rectangle.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		rect.set(0, 0, getWidth(), getHeight());
		path.reset();
		path.addRoundRect(rect, roundWidth, roundHeight, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(path);
		super.onDraw(canvas);
		canvas.restore();
	}
}

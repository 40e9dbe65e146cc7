package com.taltevo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The "add a picture" button of the publish-service screen.
 */
public class DrawableHorizontalButton extends Button {
	/**
	 * Only the constructor the layout inflater uses; creating one in code needs an AttributeSet.
	 */
	public DrawableHorizontalButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

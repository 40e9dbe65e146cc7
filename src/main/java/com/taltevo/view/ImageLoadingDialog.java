/*
 * Opens a server picture enlarged. The constructor puts a bounds-adjusting ImageView in a
 * title-less dialog and asks the shared loader to fill it from AppContext.URL plus path, so path
 * must be relative.
 */
package com.taltevo.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.ImageView;

import com.taltevo.context.AppContext;

/**
 * A dialog that shows the picture at AppContext.URL + path, enlarged.
 */
public class ImageLoadingDialog extends Dialog {
	public ImageLoadingDialog(Context context, String path) {
		super(context, android.R.style.Theme_Holo_Dialog_NoActionBar);
		ImageView imageView = new ImageView(context);
		imageView.setAdjustViewBounds(true);
		setContentView(imageView);
		AppContext.imageLoader.displayImage(AppContext.URL + path, imageView, AppContext.options);
	}
}

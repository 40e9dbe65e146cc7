package com.taltevo.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Reads and writes the picture files of the publish-service screen.
 */
public class BitmapHelper {
	/** Decodes the picture file at path; null when it is missing or not a picture. */
	public static Bitmap getImage(String path) {
		return BitmapFactory.decodeFile(path);
	}

	/** Writes bitmap to path as a JPEG; nothing is written for a null bitmap. */
	public static void savePic(Bitmap bitmap, String path) {
		if (bitmap == null) {
			return;
		}
		// try-with-resources closes the stream even if compress throws; write errors are printed
		// and not passed to the caller.
		try (FileOutputStream out = new FileOutputStream(path)) {
			// JPEG at quality 90 out of 100; a file already at path is overwritten.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}

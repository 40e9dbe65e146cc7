package com.taltevo.context;

import android.app.Application;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.taltevo.R;
import com.taltevo.entity.User;

/**
 * The application: holds the server's base address, the signed-in staff member and the shared
 * image loader that the screens use.
 */
public class AppContext extends Application {
	/** Base address of the office server, read from the server_url setting; ends with "/". */
	public static String URL;
	public static boolean login_flag = false;
	public static ImageLoader imageLoader;
	public static DisplayImageOptions options;
	/**
	 * Null until setUser is called after sign-in; MyRequestParams reads it.
	 */
	private static User user;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set here, before any activity is created; HandledActivity and ImageLoadingDialog put
		// paths after it.
		URL = getString(R.string.server_url);
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		// Shared by every screen; pictures are cached in memory and on disk, so a repeated address
		// is not fetched again.
		options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
	}

	public static void setUser(User user) {
		AppContext.user = user;
	}

	public static User getCurrentUser() {
		return user;
	}
}

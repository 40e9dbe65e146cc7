package com.taltevo;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taltevo.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start example (README): the app under Robolectric, started at its launcher with the office
 * server stand-in running on the shipped seed; prints what the sign-in screen shows.
 */
public class StartApp extends AppTest {
	@Test
	public void start() {
		// setup() takes the activity through create, start and resume, so its layout is inflated
		// before it is printed.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		System.out.println("Sign-in screen (server " + com.taltevo.context.AppContext.URL + "):");
		print(login.getWindow().getDecorView());
	}

	/**
	 * Walks the view tree depth first; a view that is not visible is skipped along with all its
	 * children, and an empty TextView prints its hint in brackets.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			System.out.println("  " + view.getClass().getSimpleName() + ": "
					+ (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}

package com.taltevo.entity;

import com.lidroid.xutils.http.RequestParams;
import com.taltevo.context.AppContext;

/**
 * Request parameters of the comment requests: they also name the signed-in staff member as
 * user_id, the comment's author.
 */
public class MyRequestParams extends RequestParams {
	public MyRequestParams() {
		// Needs a signed-in user: before setUser the current user is null and this call throws.
		addBodyParameter("user_id", AppContext.getCurrentUser().getAdmin_userID());
	}
}

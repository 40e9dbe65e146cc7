package com.taltevo.entity;

/**
 * The signed-in staff member, as the adminLogin reply gives it.
 */
public class User {
	/**
	 * MyRequestParams sends this as user_id, so posted comments carry this staff member's id.
	 */
	private String admin_userID;
	private String phone;
	private String realname;
	private String headimg;
	private String role;
	private String update_time;
	private String create_time;

	public String getAdmin_userID() {
		return admin_userID;
	}

	public void setAdmin_userID(String admin_userID) {
		this.admin_userID = admin_userID;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getRealname() {
		return realname;
	}

	public void setRealname(String realname) {
		this.realname = realname;
	}

	public void setHeadimg(String headimg) {
		this.headimg = headimg;
	}

	/** "-1" for every screen, else the digits 1-5 of the screens allowed, e.g. "1,3". */
	public String getRole() {
		// Returned as stored; checking a screen against it is up to the caller.
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public void setUpdate_time(String update_time) {
		this.update_time = update_time;
	}

	public void setCreate_time(String create_time) {
		this.create_time = create_time;
	}
}

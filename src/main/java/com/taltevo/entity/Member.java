/*
 * Plain data holder for one list row: each field has a getter and setter that store and return the
 * value as given, with no checks or conversions.
 */
package com.taltevo.entity;

/**
 * One row of the staff or owners list, or the list's "load more" row.
 */
public class Member {
	private String id;
	private String phone;
	private String nickname;
	private String headimg;
	private String building_no;
	private String house_no;
	/**
	 * The int fields status, type, more_flag and nomore_flag read as 0 until their setters are
	 * called, while the String fields read as null.
	 */
	private int status;
	/**
	 * permission is kept as a String and is neither split nor parsed here; reading its contents is
	 * left to the code that uses it.
	 */
	private String permission;
	private int type;
	private int more_flag;
	private int nomore_flag;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getHeadimg() {
		return headimg;
	}

	public void setHeadimg(String headimg) {
		this.headimg = headimg;
	}

	public String getBuilding_no() {
		return building_no;
	}

	public void setBuilding_no(String building_no) {
		this.building_no = building_no;
	}

	public String getHouse_no() {
		return house_no;
	}

	public void setHouse_no(String house_no) {
		this.house_no = house_no;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getPermission() {
		return permission;
	}

	public void setPermission(String permission) {
		this.permission = permission;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getMore_flag() {
		return more_flag;
	}

	public void setMore_flag(int more_flag) {
		this.more_flag = more_flag;
	}

	public int getNomore_flag() {
		return nomore_flag;
	}

	public void setNomore_flag(int nomore_flag) {
		this.nomore_flag = nomore_flag;
	}
}

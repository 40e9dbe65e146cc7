/*
 * Data holder shared by the list screens for several kinds of row; fields that a kind does not use
 * are simply left unset. Getters and setters store and return values unchanged. building_no,
 * lift_no, house_no, cache_done_flag and question_id have setters only, so within this class they
 * can be written but not read back.
 */
package com.taltevo.entity;

/**
 * One row of a list screen: a notice, service, problem, suggestion or comment, or the list's "load more" row; type tells the adapter which.
 */
public class Problem {
	private String id;
	private String title;
	private String text;
	private String publisher;
	private String create_time;
	private int type;
	private int more_flag;
	private int nomore_flag;
	private String image;
	/**
	 * For problems, the server stores status as 1 waiting, 2 dealing, 3 handled and 4 cannot be
	 * handled; the list badges and action sheets follow it.
	 */
	private int status;
	/**
	 * done_image holds the picture of the finished work, shown beside image on handled rows; the
	 * server fills done_time when a problem is marked handled.
	 */
	private String done_image;
	private String done_time;
	private String category;
	private String nickname;
	/**
	 * reason holds the text entered on the cannot-be-handled screen; the cannot-be-handled row
	 * shows it, and the dealing row does not.
	 */
	private String reason;
	private String building_no;
	private String lift_no;
	private String house_no;
	private String head_image;
	private boolean cache_done_flag;
	private String user_id;
	/**
	 * comments_num is a String, so the count is shown as the server sent it, without parsing.
	 */
	private String comments_num;
	/**
	 * question_id, user_type and content describe comment rows: question_id names the problem
	 * commented on, and comments posted from this app carry user_type "1".
	 */
	private String question_id;
	private String user_type;
	private String content;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getPublisher() {
		return publisher;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public String getCreate_time() {
		return create_time;
	}

	public void setCreate_time(String create_time) {
		this.create_time = create_time;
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

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getDone_image() {
		return done_image;
	}

	public void setDone_image(String done_image) {
		this.done_image = done_image;
	}

	public String getDone_time() {
		return done_time;
	}

	public void setDone_time(String done_time) {
		this.done_time = done_time;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public void setBuilding_no(String building_no) {
		this.building_no = building_no;
	}

	public void setLift_no(String lift_no) {
		this.lift_no = lift_no;
	}

	public void setHouse_no(String house_no) {
		this.house_no = house_no;
	}

	public String getHead_image() {
		return head_image;
	}

	public void setHead_image(String head_image) {
		this.head_image = head_image;
	}

	public void setCache_done_flag(boolean cache_done_flag) {
		this.cache_done_flag = cache_done_flag;
	}

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public String getComments_num() {
		return comments_num;
	}

	public void setComments_num(String comments_num) {
		this.comments_num = comments_num;
	}

	public void setQuestion_id(String question_id) {
		this.question_id = question_id;
	}

	public String getUser_type() {
		return user_type;
	}

	public void setUser_type(String user_type) {
		this.user_type = user_type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}

/*
 * Holds one feed post, filled through setters. It keeps the post's fields as strings plus a
 * comment count, the comments as raw JSON text, and the id, name and type of a source group.
 * user_id, photo and type have no getter.
 */
package com.dormelio.gema.model;

import java.io.Serializable;

/**
 * One post of the news feed. Serializable, since the feed screens cache their lists with
 * InternalStorage.
 */
public class NewsFeed implements Serializable {

	/**
	 * Kept fixed so that feed lists cached before can still be deserialized.
	 */
	private static final long serialVersionUID = 1L;

	private String _id;
	private String user_id;
	private String nip;
	private String author_name;
	private String photo;
	private String author_photo_url;
	private String file_url;
	private String date;
	private String type;
	private String content;
	private String group_repost;
	/**
	 * This field is separate from comments_json, so its value can differ from the number of
	 * comments stored there.
	 */
	private int total_comment;
	/**
	 * Comments are kept as JSON text rather than Comment objects. Comment is not Serializable, so
	 * storing them as text keeps the post serializable.
	 */
	private String comments_json;
	private String fromGroupId;
	private String fromGroupName;
	private String fromGroupType;

	public String get_id() {
		return _id;
	}

	public void set_id(String _id) {
		this._id = _id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public String getNip() {
		return nip;
	}

	public void setNip(String nip) {
		this.nip = nip;
	}

	public String getAuthor_name() {
		return author_name;
	}

	public void setAuthor_name(String author_name) {
		this.author_name = author_name;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public String getAuthor_photo_url() {
		return author_photo_url;
	}

	public void setAuthor_photo_url(String author_photo_url) {
		this.author_photo_url = author_photo_url;
	}

	public String getFile_url() {
		return file_url;
	}

	public void setFile_url(String file_url) {
		this.file_url = file_url;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getGroup_repost() {
		return group_repost;
	}

	public void setGroup_repost(String group_repost) {
		this.group_repost = group_repost;
	}

	public int getTotal_comment() {
		return total_comment;
	}

	public void setTotal_comment(int total_comment) {
		this.total_comment = total_comment;
	}

	public String getComments_json() {
		return comments_json;
	}

	public void setComments_json(String comments_json) {
		this.comments_json = comments_json;
	}

	public String getFromGroupId() {
		return fromGroupId;
	}

	public void setFromGroupId(String fromGroupId) {
		this.fromGroupId = fromGroupId;
	}

	public String getFromGroupName() {
		return fromGroupName;
	}

	public void setFromGroupName(String fromGroupName) {
		this.fromGroupName = fromGroupName;
	}

	public String getFromGroupType() {
		return fromGroupType;
	}

	public void setFromGroupType(String fromGroupType) {
		this.fromGroupType = fromGroupType;
	}
}

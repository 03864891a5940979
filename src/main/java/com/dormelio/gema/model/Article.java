/*
 * Holds one article as strings plus a comment count, all filled through setters. Only id, title,
 * date, category and file URL have getters.
 */
package com.dormelio.gema.model;

/**
 * An article of a category's list.
 */
public class Article {

	private String _id;
	private String title;
	private String date;
	private String category;
	private String content;
	private String file_url;
	private String like;
	private String share;
	/**
	 * The comment count is a number, while like and share are kept as strings.
	 */
	private int total_comment;

	public String get_id() {
		return _id;
	}

	public void set_id(String _id) {
		this._id = _id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getFile_url() {
		return file_url;
	}

	public void setFile_url(String file_url) {
		this.file_url = file_url;
	}

	public void setLike(String like) {
		this.like = like;
	}

	public void setShare(String share) {
		this.share = share;
	}

	public void setTotal_comment(int total_comment) {
		this.total_comment = total_comment;
	}
}

/*
 * Holds a comment's author details, date and message as strings, all set once by the constructor.
 * author_id is stored but has no getter.
 */
package com.dormelio.gema.model;

/**
 * A comment on a post: its author and what was written.
 */
public class Comment {

	private String author_id;
	private String author_nip;
	private String author_name;
	private String author_photo;
	private String date;
	private String message;

	/**
	 * All six arguments are strings, so the compiler cannot catch a swapped order. Callers must
	 * keep this exact order.
	 */
	public Comment(String author_id, String author_nip, String author_name, String author_photo,
			String date, String message) {
		this.author_id = author_id;
		this.author_nip = author_nip;
		this.author_name = author_name;
		this.author_photo = author_photo;
		this.date = date;
		this.message = message;
	}

	public String getAuthor_nip() {
		return author_nip;
	}

	public String getAuthor_name() {
		return author_name;
	}

	public String getAuthor_photo() {
		return author_photo;
	}

	public String getDate() {
		return date;
	}

	public String getMessage() {
		return message;
	}
}

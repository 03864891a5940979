/*
 * Holds a server message, set once by the constructor. It pairs the message text and date with the
 * Creator who acted. notif_post is stored but has no getter.
 */
package com.dormelio.gema.model;

/**
 * A message from the server: what another user did on one of the user's posts (notif_id is the
 * post's id), and who did it.
 */
public class Notif {

	private String message_id;
	private String message_date;
	private String notif_post;
	private String notif_id;
	private String message;
	private Creator creator;

	/**
	 * All five text arguments are strings, so the compiler cannot catch a swapped order.
	 */
	public Notif(String message_id, String message_date, String notif_post, String notif_id,
			String message, Creator creator) {
		this.message_id = message_id;
		this.message_date = message_date;
		this.notif_post = notif_post;
		this.notif_id = notif_id;
		this.message = message;
		this.creator = creator;
	}

	public String getMessage_id() {
		return message_id;
	}

	public String getMessage_date() {
		return message_date;
	}

	public String getNotif_id() {
		return notif_id;
	}

	public String getMessage() {
		return message;
	}

	public Creator getCreator() {
		return creator;
	}
}

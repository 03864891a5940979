/*
 * A plain holder with public fields and no constructor. Callers set each field directly.
 */
package com.dormelio.gema.model;

/**
 * A push message kept on the device: the post's id, its text, whether it was read (0 unread, 1
 * read) and when it arrived.
 */
public class GemaNotif {

	public String id;
	public String message;
	public int read;
	public String date;
}

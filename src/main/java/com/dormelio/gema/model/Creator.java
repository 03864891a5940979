/*
 * Holds the acting user's details, set once by the constructor. user_id is stored but has no
 * getter.
 */
package com.dormelio.gema.model;

/**
 * The user whose action made a message: who commented on or reposted the post.
 */
public class Creator {

	private String user_id;
	private String nip;
	private String name;
	private String photoURL;

	public Creator(String user_id, String nip, String name, String photoURL) {
		this.user_id = user_id;
		this.nip = nip;
		this.name = name;
		this.photoURL = photoURL;
	}

	public String getNip() {
		return nip;
	}

	public String getName() {
		return name;
	}

	public String getPhotoURL() {
		return photoURL;
	}
}

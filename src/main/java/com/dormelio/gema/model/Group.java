/*
 * Holds one group as strings, filled through setters. Only id, name and type have getters.
 */
package com.dormelio.gema.model;

import java.io.Serializable;

/**
 * A group of the group list. Serializable, since GroupFragment caches the list with
 * InternalStorage.
 */
public class Group implements Serializable {

	/**
	 * Kept fixed so that cached group lists written before can still be deserialized.
	 */
	private static final long serialVersionUID = 1L;

	private String group_id;
	private String group_name;
	private String group_deskripsi;
	private String group_type;
	private String group_member;
	private String group_status;
	private String group_repost;

	public String getGroup_id() {
		return group_id;
	}

	public void setGroup_id(String group_id) {
		this.group_id = group_id;
	}

	public String getGroup_name() {
		return group_name;
	}

	public void setGroup_name(String group_name) {
		this.group_name = group_name;
	}

	public void setGroup_deskripsi(String group_deskripsi) {
		this.group_deskripsi = group_deskripsi;
	}

	public String getGroup_type() {
		return group_type;
	}

	public void setGroup_type(String group_type) {
		this.group_type = group_type;
	}

	public void setGroup_member(String group_member) {
		this.group_member = group_member;
	}

	public void setGroup_status(String group_status) {
		this.group_status = group_status;
	}

	public void setGroup_repost(String group_repost) {
		this.group_repost = group_repost;
	}
}

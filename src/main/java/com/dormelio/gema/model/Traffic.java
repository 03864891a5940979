/*
 * Holds one traffic report, filled through setters. Everything is a string: the position as
 * longitude and lattitude, the reporter, and the category and latest status names and icons. date,
 * nip, photoURL and statusName have setters only.
 */
package com.dormelio.gema.model;

/**
 * A traffic report: where and when, by whom, its category and its latest status.
 */
public class Traffic {

	private String id;
	private String date;
	private String nip;
	private String name;
	private String photoURL;
	/**
	 * The coordinates are stored as text. Code that places them on a map must parse them into
	 * numbers, and a malformed string fails at that point, not here.
	 */
	private String longitude;
	private String lattitude;
	private String categoryId;
	private String categoryName;
	private String categoryIcon;
	private String statusName;
	private String statusIcon;
	private String statusMessage;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setNip(String nip) {
		this.nip = nip;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPhotoURL(String photoURL) {
		this.photoURL = photoURL;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getLattitude() {
		return lattitude;
	}

	public void setLattitude(String lattitude) {
		this.lattitude = lattitude;
	}

	public String getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public String getCategoryIcon() {
		return categoryIcon;
	}

	public void setCategoryIcon(String categoryIcon) {
		this.categoryIcon = categoryIcon;
	}

	public void setStatusName(String statusName) {
		this.statusName = statusName;
	}

	public String getStatusIcon() {
		return statusIcon;
	}

	public void setStatusIcon(String statusIcon) {
		this.statusIcon = statusIcon;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}
}

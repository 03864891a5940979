/*
 * Holds one status entry of a report, filled through setters with the poster's details and the
 * status fields as strings. Only the poster's name and the status icon can be read back.
 */
package com.dormelio.gema.model;

/**
 * One status given to a traffic report: who gave it, when, and the status.
 */
public class TrafficStatusPost {

	private String userId;
	private String nip;
	private String name;
	private String photoURL;
	private String statusId;
	/**
	 * The date is kept as a string and is never parsed here.
	 */
	private String statusDate;
	private String statusName;
	private String statusIcon;
	private String statusMessage;

	public void setUserId(String userId) {
		this.userId = userId;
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

	public void setStatusId(String statusId) {
		this.statusId = statusId;
	}

	public void setStatusDate(String statusDate) {
		this.statusDate = statusDate;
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

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}
}

/*
 * A status set once by the constructor. The spinner shows its name and icon. categoryName and
 * message are stored but have no getter.
 */
package com.dormelio.gema.model;

/**
 * A status a report of one traffic category can have, as data/traffic_status lists it.
 */
public class TrafficStatus {

	private String statusId;
	private String name;
	private String categoryName;
	private String iconURL;
	private String message;

	public TrafficStatus(String statusId, String name, String categoryName, String iconURL, String message) {
		this.statusId = statusId;
		this.name = name;
		this.categoryName = categoryName;
		this.iconURL = iconURL;
		this.message = message;
	}

	public String getStatusId() {
		return statusId;
	}

	public String getName() {
		return name;
	}

	public String getIconURL() {
		return iconURL;
	}
}

/*
 * A category whose id, name and icon URL are set once by the constructor. The spinner rows load
 * the icon URL.
 */
package com.dormelio.gema.model;

/**
 * A kind of traffic report (jam, accident...), as data/traffic_category lists it, with its icon.
 */
public class TrafficCategory {

	private String id;
	private String name;
	private String iconURL;

	public TrafficCategory(String id, String name, String iconURL) {
		this.id = id;
		this.name = name;
		this.iconURL = iconURL;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getIconURL() {
		return iconURL;
	}
}

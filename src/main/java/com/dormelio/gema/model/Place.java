/*
 * Holds a place id and its description text, set once and unchangeable. getName returns the
 * description.
 */
package com.dormelio.gema.model;

/**
 * A place offered by the Places autocomplete: its place id and its description.
 */
public class Place {

	private String id;
	private String name;

	public Place(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}

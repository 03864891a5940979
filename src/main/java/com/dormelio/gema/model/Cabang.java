/*
 * Holds a branch id and name. toString returns the name, which is what list adapters display.
 */
package com.dormelio.gema.model;

/**
 * A branch of the company, as data/cabang lists it.
 */
public class Cabang {

	private String id;
	private String name;

	public Cabang(String id, String name) {
		this.id = id;
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}

/*
 * An article category whose id, name and icon URL are set once by the constructor and cannot be
 * changed after.
 */
package com.dormelio.gema.model;

import java.io.Serializable;

/**
 * An article category. Serializable, since ArticlesFragment caches the list with InternalStorage.
 */
public class ArticleCategory implements Serializable {

	/**
	 * Kept fixed so that cached lists written with this class can still be read. Changing it makes
	 * readObject throw on files written before.
	 */
	private static final long serialVersionUID = 1L;

	private String _id;
	private String name;
	private String icon_url;

	public ArticleCategory(String _id, String name, String icon_url) {
		this._id = _id;
		this.name = name;
		this.icon_url = icon_url;
	}

	public String get_id() {
		return _id;
	}

	public String getName() {
		return name;
	}

	public String getIcon_url() {
		return icon_url;
	}
}

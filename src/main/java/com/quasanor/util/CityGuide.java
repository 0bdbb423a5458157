/*
 * A mutable holder whose four fields start null and are set one by one through their setters.
 * GuideAdapter reads the title and image url from it to fill a grid cell.
 */
package com.quasanor.util;

/**
 * A downloaded guide as the offline grid shows it.
 */
public class CityGuide {
	private String id;
	private String title;
	private String imageUrl;
	private String iso;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getIso() {
		return iso;
	}

	public void setIso(String iso) {
		this.iso = iso;
	}
}

/*
 * A mutable holder whose five fields start null and are set through their setters. The address is
 * stored by setAddress but read back through getMetaAddress, so the names of that getter and
 * setter differ.
 */
package com.quasanor.util;

/**
 * A liked advice as the favourites list shows it.
 */
public class Favorite {
	private String id;
	private String title;
	private String imageUrl;
	private String address;
	private String arrivalId;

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

	/**
	 * Returns the field that setAddress sets; no getAddress exists.
	 */
	public String getMetaAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getArrivalId() {
		return arrivalId;
	}

	public void setArrivalId(String arrivalId) {
		this.arrivalId = arrivalId;
	}
}

package com.quasanor.beans;

/**
 * Has getters only, but its package-private fields can still be changed from com.quasanor.beans.
 */
public class Spot {

	String imageUrl;
	String ticketUrl;
	double lat;
	double lon;
	public Spot(String imageUrl, String ticketUrl, double lat, double lon) {
		this.imageUrl = imageUrl;
		this.ticketUrl = ticketUrl;
		this.lat = lat;
		this.lon = lon;
	}
	public String getImageUrl() {
		return imageUrl;
	}
	public String getTicketUrl() {
		return ticketUrl;
	}
	public double getLat() {
		return lat;
	}
	public double getLon() {
		return lon;
	}
	
}

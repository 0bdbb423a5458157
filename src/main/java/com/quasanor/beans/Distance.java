/*
 * Mutable pair of a city ISO string and a float distance, with getters and setters; the
 * package-private fields can also be changed directly within com.quasanor.beans.
 */
package com.quasanor.beans;

public class Distance {

	String cityISO;
	float distanceInMtr;
	
	public Distance(String cityISO, float distanceInMtr) {
		super();
		this.cityISO = cityISO;
		this.distanceInMtr = distanceInMtr;
	}
	public String getCityISO() {
		return cityISO;
	}
	public void setCityISO(String cityISO) {
		this.cityISO = cityISO;
	}
	public float getDistanceInMtr() {
		return distanceInMtr;
	}
	public void setDistanceInMtr(float distanceInMtr) {
		this.distanceInMtr = distanceInMtr;
	}
	
}

/*
 * A mutable GPS track sample that holds position, altitude, time, speed and a running distance
 * along the track. A point is filled from an Android Location or copied from another point.
 * setNext then carries the running distance forward by adding the leg length to this point's
 * total. The distance and bearing helpers all reuse one scratch array passed to
 * Location.distanceBetween.
 */
package com.dornefen.maverick.full.objects;

import android.location.Location;

public class TrackPoint {
	
	private double latitude;
	private double longitude;
	private double altitude;
	private boolean isNewSegment;
	private long time;
	/**
	 * Scratch output for Location.distanceBetween: index 0 receives metres and index 1 the initial
	 * bearing. The set methods do not copy it.
	 */
	private float[] distances = new float[2];
	/**
	 * Running metres from the track start, written into this point by the previous point's
	 * setNext.
	 */
	private double distance;
	private float speed;
	
	public TrackPoint(){
		distance = 0.0;
	}
	
	public TrackPoint(TrackPoint point){
		set(point);
	}

	public void set(TrackPoint p) {
		altitude = p.altitude;
		latitude = p.latitude;
		longitude = p.longitude;
		isNewSegment = p.isNewSegment;
		time = p.time;
		distance = p.distance;
		speed = p.speed;
	}

	/**
	 * Resets distance to 0 and clears the segment flag, so the running total is only restored by a
	 * later setNext call from the prior point.
	 */
	public void set(Location l) {
		altitude = l.getAltitude();
		latitude = l.getLatitude();
		longitude = l.getLongitude();
		isNewSegment = false;
		time = l.getTime();
		speed = l.getSpeed();
		distance = 0;
	}

	public TrackPoint(boolean newSegment, Double latitude, Double longitude){
		this();
		setNewSegment(newSegment);
		setLatitude(latitude);
		setLongitude(longitude);
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public boolean isNewSegment() {
		return isNewSegment;
	}

	public void setNewSegment(boolean isNewSegment) {
		this.isNewSegment = isNewSegment;
	}

	public double getAltitude() {
		return altitude;
	}

	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}
	
	public void setNext(TrackPoint nextPoint){
		// For example, if this point's distance is 120 and the leg is 30 metres, nextPoint's
		// distance becomes 150.
		nextPoint.distance = distance + distanceTo(nextPoint);
	}
	
	public double distanceTo(TrackPoint point){
		Location.distanceBetween(latitude, longitude,
				point.latitude, point.longitude,
				distances);
		return distances[0];
	}
	
	public float distanceTo(Location location){
		Location.distanceBetween(latitude, longitude,
				location.getLatitude(), location.getLongitude(),
				distances);
		return distances[0];
	}

	public double getDistance() {
		return distance;
	}

	public float getSpeed() {
		return speed;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	public float bearingTo(TrackPoint location) {
		Location.distanceBetween(latitude, longitude,
				location.getLatitude(), location.getLongitude(),
				distances);
		// Index 1 holds the initial bearing in degrees, not a distance.
		return distances[1];
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}
}

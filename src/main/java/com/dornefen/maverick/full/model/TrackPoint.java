/*
 * Represents one point of a recorded track: position, altitude, time, speed and distance travelled
 * so far. Points are filled from a Location or copied from another point, and setNext is called on
 * each point with its successor to carry the running distance forward and fill in a missing speed,
 * so cumulative distances are right only when points are linked in order.
 */
package com.dornefen.maverick.full.model;

import android.location.Location;

public class TrackPoint {

	private double altitude;
	private double latitude;
	private double longitude;
	private boolean isNewSegment;
	private long time;
	private double distance;
	/**
	 * Scratch buffer reused by every distance and bearing call on this point; each call overwrites
	 * it, index 0 getting the distance in meters and index 1 the initial bearing in degrees.
	 */
	private float[] distances = new float[2];
	private float speed;

	public TrackPoint() {
		distance = 0;
	}

	public TrackPoint(final TrackPoint point) {
		set(point);
	}

	/**
	 * The Double arguments are unboxed for the setters, so a null latitude or longitude throws
	 * NullPointerException.
	 */
	public TrackPoint(boolean isNewSegment, Double latitude, Double longitude) {
		this();

		setNewSegment(isNewSegment);
		setLatitude(latitude);
		setLongitude(longitude);
	}

	public float bearingTo(TrackPoint point) {
		Location.distanceBetween(latitude, longitude, point.getLatitude(), point.getLongitude(), distances);
		return distances[1];
	}

	public double distanceTo(TrackPoint point) {
		Location.distanceBetween(latitude, longitude, point.latitude, point.longitude, distances);
		return distances[0];
	}

	public float distanceTo(Location location) {
		Location.distanceBetween(latitude, longitude,
				location.getLatitude(), location.getLongitude(), distances);
		return distances[0];
	}

	public double getAltitude() {
		return altitude;
	}

	public double getDistance() {
		return distance;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public float getSpeed() {
		return speed;
	}

	public long getTime() {
		return time;
	}

	public boolean isNewSegment() {
		return isNewSegment;
	}

	/**
	 * Starts an unlinked point: the segment flag and running distance are reset, and the distance
	 * becomes cumulative only once a predecessor's setNext runs.
	 */
	public void set(final Location location) {
		this.altitude = location.getAltitude();
		this.latitude = location.getLatitude();
		this.longitude = location.getLongitude();
		this.isNewSegment = false;
		this.time = location.getTime();
		this.speed = location.getSpeed();
		this.distance = 0;
	}

	public void set(final TrackPoint point) {
		this.altitude = point.altitude;
		this.latitude = point.latitude;
		this.longitude = point.longitude;
		this.isNewSegment = point.isNewSegment;
		this.time = point.time;
		this.distance = point.distance;
		this.speed = point.speed;
	}

	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setNewSegment(boolean isNewSegment) {
		this.isNewSegment = isNewSegment;
	}
	
	/*
	 * Sets the next track-point. So this point is the predecessor...
	 */
	public void setNext(TrackPoint p) {
		// Only p changes. If this point has distance 100, the leg is 50 m and time goes from 1000
		// to 11000 ms, p gets distance 150 and, when its speed is 0, speed 1e3 * 50 / 10000 = 5
		// m/s; equal times skip the speed step, so no infinite speed is stored.
		long thisTime = getTime();
		long nextTime = p.getTime();

		double legDistance = distanceTo(p);
		p.setDistance(distance + legDistance);

		// A next point without its own speed gets the speed of the leg, when time has passed
		if (p.speed == 0f && nextTime != thisTime) {
			p.setSpeed((float) (1e3 * (legDistance / (nextTime - thisTime))));
		}
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	public void setTime(long time) {
		this.time = time;
	}

}

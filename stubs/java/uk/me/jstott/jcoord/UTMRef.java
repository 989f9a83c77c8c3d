/*
 * Stand-in for jcoord's UTMRef: a UTM zone, latitude band, easting and northing (see LatLng).
 */
package uk.me.jstott.jcoord;

public class UTMRef {
	private final int lngZone;
	private final char latZone;
	private final double easting;
	private final double northing;

	UTMRef(int lngZone, char latZone, double easting, double northing) {
		this.lngZone = lngZone;
		this.latZone = latZone;
		this.easting = easting;
		this.northing = northing;
	}

	public int getLngZone() {
		return lngZone;
	}

	public char getLatZone() {
		return latZone;
	}

	public double getEasting() {
		return easting;
	}

	public double getNorthing() {
		return northing;
	}
}

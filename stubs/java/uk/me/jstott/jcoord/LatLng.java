/*
 * Stand-in for the jcoord library (not served by any registry): a latitude/longitude that converts
 * to UTM and, after a WGS84 to OSGB36 datum shift, to the British National Grid. The projections
 * are done by proj4j.
 */
package uk.me.jstott.jcoord;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

public class LatLng {
	private static final CRSFactory CRS = new CRSFactory();
	private static final String WGS84 = "+proj=longlat +datum=WGS84 +no_defs";
	private static final String OSGB36 = "+proj=longlat +ellps=airy"
			+ " +towgs84=446.448,-125.157,542.06,0.15,0.247,0.842,-20.489 +no_defs";
	private static final String BNG = "+proj=tmerc +lat_0=49 +lon_0=-2 +k=0.9996012717"
			+ " +x_0=400000 +y_0=-100000 +ellps=airy +units=m +no_defs";
	private static final String BANDS = "CDEFGHJKLMNPQRSTUVWXX";

	private double latitude;
	private double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	static ProjCoordinate transform(String from, String to, double x, double y) {
		ProjCoordinate out = new ProjCoordinate();
		new CoordinateTransformFactory()
				.createTransform(CRS.createFromParameters(null, from), CRS.createFromParameters(null, to))
				.transform(new ProjCoordinate(x, y), out);
		return out;
	}

	/** Shifts this point from the WGS84 datum to OSGB36 in place. */
	public void toOSGB36() {
		ProjCoordinate p = transform(WGS84, OSGB36, longitude, latitude);
		longitude = p.x;
		latitude = p.y;
	}

	/** The British National Grid reference of this point, taken as OSGB36. */
	public OSRef toOSRef() {
		ProjCoordinate p = transform("+proj=longlat +ellps=airy +no_defs", BNG, longitude, latitude);
		return new OSRef(p.x, p.y);
	}

	public UTMRef toUTMRef() {
		int zone = (int) Math.floor((longitude + 180) / 6) + 1;
		if (latitude >= 56 && latitude < 64 && longitude >= 3 && longitude < 12)
			zone = 32;
		else if (latitude >= 72 && latitude < 84 && longitude >= 0 && longitude < 42)
			zone = longitude < 9 ? 31 : longitude < 21 ? 33 : longitude < 33 ? 35 : 37;
		char band = BANDS.charAt((int) Math.floor((latitude + 80) / 8));
		ProjCoordinate p = transform(WGS84, "+proj=utm +zone=" + zone + (latitude < 0 ? " +south" : "")
				+ " +datum=WGS84 +units=m +no_defs", longitude, latitude);
		return new UTMRef(zone, band, p.x, p.y);
	}
}

package com.dornefen.maverick.full.util;

import android.media.ExifInterface;

import com.dornefen.maverick.full.model.Waypoint;

import java.io.File;
import java.io.IOException;

public class Wrapper {

	/**
	 * Writes the waypoint's GPS latitude, longitude and altitude into the JPEG's EXIF.
	 */
	public static void writeEXIF(File file, Waypoint wp) {
		try {
			ExifInterface exif = new ExifInterface(file.getAbsolutePath());
			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toRational(wp.getLatitude()));
			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, wp.getLatitude() < 0 ? "S" : "N");
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toRational(wp.getLongitude()));
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, wp.getLongitude() < 0 ? "W" : "E");
			exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, Math.abs(wp.getAltitude()) + "/1");
			exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, wp.getAltitude() < 0 ? "1" : "0");
			exif.saveAttributes();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// Degrees, minutes and seconds as EXIF rationals, e.g. 48.1173 gives "48/1,7/1,22800/10000".
	private static String toRational(double degrees) {
		double d = Math.abs(degrees);
		int deg = (int) d;
		int min = (int) ((d - deg) * 60);
		long sec = Math.round(((d - deg) * 60 - min) * 60 * 10000);
		return deg + "/1," + min + "/1," + sec + "/10000";
	}
}

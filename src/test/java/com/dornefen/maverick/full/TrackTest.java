/*
 * Exercises model.Track against files written under Maverick/tracks. It covers loading GPX, KML,
 * NMEA logs and PLT, the statistics derived on load and the row cached in the tracks table. It
 * also covers cropping, renaming, deleting, flushing points while recording, and conversion to
 * KML. Each test starts from a fresh Track made by newTrack, and one test runs the older
 * objects.Track reader.
 */
package com.dornefen.maverick.full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.dornefen.maverick.full.model.Track;
import com.dornefen.maverick.full.model.TrackPoint;
import com.dornefen.maverick.full.util.Utils;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class TrackTest extends AppTest {

	/**
	 * Five points in two segments. The first point's elevation is fractional and the second
	 * carries an explicit speed. The third has neither elevation nor time, and the last writes its
	 * time on the same line as its element.
	 */
	static final String GPX = "<?xml version=\"1.0\"?>\n<gpx><trk><name>walk</name>\n<trkseg>\n"
			+ "<trkpt lat=\"51.000000\" lon=\"0.000000\">\n<ele>10.7</ele>\n<time>2024-05-01T10:00:00Z</time>\n</trkpt>\n"
			+ "<trkpt lat=\"51.001000\" lon=\"0.000000\">\n<ele>12</ele>\n<time>2024-05-01T10:01:00Z</time>\n<speed>2.5</speed>\n</trkpt>\n"
			+ "</trkseg>\n<trkseg>\n"
			+ "<trkpt lat=\"51.002000\" lon=\"0.001000\"/>\n"
			+ "<trkpt lat=\"51.003000\" lon=\"0.002000\">\n<time>2024-05-01T10:05:00Z</time>\n</trkpt>\n"
			+ "<trkpt lat=\"51.004000\" lon=\"0.002000\"><time>2024-05-01T10:10:00Z</time></trkpt>\n"
			+ "</trkseg>\n</trk></gpx>\n";

	private Track track;

	@Before
	public void init() {
		// Main.root is static, so it is set again before every test.
		Main.root = file("");
		track = newTrack();
	}

	private static Track newTrack() {
		Track t = new Track();
		t.init(file(""), "Maverick/tracks", null, RuntimeEnvironment.getApplication());
		return t;
	}

	private static double distance(double lat1, double lon1, double lat2, double lon2) {
		float[] r = new float[1];
		Location.distanceBetween(lat1, lon1, lat2, lon2, r);
		return r[0];
	}

	/**
	 * Returns {distance, duration} for the named file, or null when the table has no row for it.
	 * The rename and delete checks depend on that null.
	 */
	private static Object[] dbRow(String name) {
		SQLiteDatabase db = Track.openDB(file(""));
		Cursor c = db.query("tracks", new String[] { "distance", "duration" }, "name = ?", new String[] { name }, null, null, null);
		Object[] row = c.moveToFirst() ? new Object[] { c.getDouble(0), c.getLong(1) } : null;
		c.close();
		db.close();
		return row;
	}

	/**
	 * The -1 limit keeps trailing empty strings, so a tag at the very end still counts: "a<x>b<x>"
	 * splits into three pieces, giving 2. The tag is used as a regular expression.
	 */
	private static int count(String text, String tag) {
		return text.split(tag, -1).length - 1;
	}

	@Test
	public void gpxLoadsSegmentsPointsAndStatistics() throws Exception {
		write("Maverick/tracks/walk.gpx", GPX);
		assertTrue(track.loadTrack("walk.gpx"));
		assertEquals(5, track.size());
		assertFalse(track.get(0).isNewSegment());
		assertTrue(track.get(2).isNewSegment());
		assertFalse(track.get(3).isNewSegment());
		// The 10.7 elevation in the file loads as 10.
		assertEquals(10, track.get(0).getAltitude(), 0);
		// The distance covers all four steps, including the one across the segment break.
		double expected = distance(51, 0, 51.001, 0) + distance(51.001, 0, 51.002, 0.001)
				+ distance(51.002, 0.001, 51.003, 0.002) + distance(51.003, 0.002, 51.004, 0.002);
		assertEquals(expected, track.getDistance(), 0.01);
		// From the first to the last timestamp, 10:00 to 10:10, is 600000 ms.
		assertEquals(10 * 60 * 1000, track.getDuration());
		assertEquals(2.5, track.get(1).getSpeed(), 0);
		// Without a speed element, the speed comes from the step before: distance over the 300 s
		// gap.
		assertEquals(distance(51.003, 0.002, 51.004, 0.002) / 300, track.get(4).getSpeed(), 1e-4);
		// The average is total distance over the 600 s duration.
		assertEquals(Utils.speedToStr(expected / 600, Utils.UNITS_SPD_KMH), track.getAvgSpeed(Utils.UNITS_SPD_KMH));
		// The bounds are ordered minimum latitude, maximum latitude, minimum longitude, maximum
		// longitude.
		double[] bounds = track.getBounds();
		assertEquals(51.0, bounds[0], 0);
		assertEquals(51.004, bounds[1], 0);
		assertEquals(0.0, bounds[2], 0);
		assertEquals(0.002, bounds[3], 0);

		// A second load into the same Track returns false, while the row written by the first load
		// already holds the distance.
		assertFalse(track.loadTrack("walk.gpx"));
		assertEquals(expected, (Double) dbRow("walk.gpx")[0], 0.01);
	}

	@Test
	public void nameWithoutKnownExtensionIsReadAsGpx() throws Exception {
		write("Maverick/tracks/walk.gpx", GPX);
		assertTrue(track.loadTrack("walk"));
		assertEquals(5, track.size());
		assertEquals("walk.gpx", track.getNameExt());
	}

	@Test
	public void dbRowIsUsedOnTheNextLoad() throws Exception {
		write("Maverick/tracks/walk.gpx", GPX);
		track.loadTrack("walk.gpx");
		SQLiteDatabase db = Track.openDB(file(""));
		// Only the row is changed, so a fresh Track reporting 4242 shows it takes its statistics
		// from the table rather than from the file.
		db.execSQL("UPDATE tracks SET duration = ? WHERE name = ?", new Object[] { 4242, "walk.gpx" });
		db.close();
		Track again = newTrack();
		assertTrue(again.loadTrack("walk.gpx"));
		assertEquals(4242, again.getDuration());
	}

	@Test
	public void kmlLineStringLoads() throws Exception {
		// Tuples are longitude, latitude and an optional altitude. The third tuple has none and
		// loads with altitude 0, and with no times the speed stays 0.
		write("Maverick/tracks/ride.kml", "<kml><Document><Placemark><LineString>\n<coordinates>\n"
				+ "0.1,51.1,15 0.2,51.2,25\n0.3,51.3\n</coordinates>\n</LineString></Placemark></Document></kml>\n");
		assertTrue(track.loadTrack("ride.kml"));
		assertEquals(3, track.size());
		assertEquals(51.2, track.get(1).getLatitude(), 0);
		assertEquals(0.2, track.get(1).getLongitude(), 0);
		assertEquals(25, track.get(1).getAltitude(), 0);
		assertEquals(0, track.get(2).getAltitude(), 0);
		assertEquals(0, track.get(1).getSpeed(), 0);
	}

	@Test
	public void nmeaLogReadsRmcWithGgaAndPmgntrk() throws Exception {
		// Positions are ddmm.mmmm followed by a hemisphere letter. The RMC and GGA sentences share
		// a time, so they merge into one point that takes its altitude from GGA. The PMGNTRK
		// sentence adds the second point.
		write("Maverick/tracks/gps.log", "$GPRMC,160635.003,A,4749.2875,N,12222.3844,W,0.35,8.20,080510,,*18\n"
				+ "$GPGGA,160635.003,4749.2875,N,12222.3844,W,1,08,0.9,45.5,M,,,,*47\n"
				+ "$PMGNTRK,4024.3291,N,08656.1355,W,00229.6,T,213808,A,M,110487*79\n");
		assertTrue(track.loadTrack("gps.log"));
		assertEquals(2, track.size());
		assertEquals(47 + 49.2875 / 60, track.get(0).getLatitude(), 1e-9);
		assertEquals(-(122 + 22.3844 / 60), track.get(0).getLongitude(), 1e-9);
		assertEquals(45.5, track.get(0).getAltitude(), 0);
		assertEquals(1273334795003L, track.get(0).getTime());
		assertEquals(-(86 + 56.1355 / 60), track.get(1).getLongitude(), 1e-9);
		assertEquals(545175488000L, track.get(1).getTime());
		assertEquals(229.6, track.get(1).getAltitude(), 0);

		Track bad = newTrack();
		// One truncated GGA sentence fails the whole load and leaves the Track empty and not
		// loading.
		write("Maverick/tracks/bad.log", read("Maverick/tracks/gps.log") + "$GPGGA,160636.003\n");
		assertFalse(bad.loadTrack("bad.log"));
		assertFalse(bad.isLoading());
		assertTrue(bad.isEmpty());
	}

	@Test
	public void flushThatFailsKeepsItsPointsForTheNextFlush() throws Exception {
		write("Maverick/tracks/t.gpx", "<gpx>");
		// Re-initialised with t.gpx, the file in which the flushed points are checked below.
		track.init(file(""), "Maverick/tracks", "t.gpx", RuntimeEnvironment.getApplication());
		for (int i = 0; i < 3; i++) {
			Location l = new Location("gps");
			l.setLatitude(51 + i * 0.001);
			l.setTime(1700000000000L + i * 10000);
			track.newLocation(l);
			if (i == 1) {
				track.writeSection(true);
				assertEquals(2, track.size());
				// The file is deleted between flushes, yet the last flush must still leave a file
				// holding all three points, not only the one added since.
				file("Maverick/tracks/t.gpx").delete();
			}
		}
		track.writeSection(true);
		assertEquals(3, count(read("Maverick/tracks/t.gpx"), "<trkpt "));
	}

	@Test
	public void olderTrackReadsKmlTuplesAndOneLineGpxPoints() throws Exception {
		// The older reader finds the tuples even without enclosing kml or Document elements.
		write("Maverick/tracks/ride.kml", "<LineString>\n<coordinates>0.1,51.1,15 0.2,51.2,25</coordinates>\n");
		com.dornefen.maverick.full.objects.Track old = new com.dornefen.maverick.full.objects.Track();
		old.init(file(""), "Maverick/tracks", null, RuntimeEnvironment.getApplication());
		assertTrue(old.loadTrack("ride.kml"));
		assertEquals(2, old.size());
		assertEquals(51.2, old.get(1).getLatitude(), 0);

		write("Maverick/tracks/walk.gpx", GPX);
		old = new com.dornefen.maverick.full.objects.Track();
		old.init(file(""), "Maverick/tracks", null, RuntimeEnvironment.getApplication());
		assertTrue(old.loadTrack("walk.gpx"));
		// Indexes 3 and 4 check that time is read both from a multi-line point and from a point
		// written on one line.
		assertEquals(java.time.Instant.parse("2024-05-01T10:05:00Z").toEpochMilli(), old.get(3).getTime());
		assertEquals(java.time.Instant.parse("2024-05-01T10:10:00Z").toEpochMilli(), old.get(4).getTime());
	}

	@Test
	public void pltReadsPointsAfterTheHeader() throws Exception {
		// Six header lines precede the points. The fields are latitude, longitude, segment flag,
		// altitude and a day count whose fraction gives the time of day.
		write("Maverick/tracks/trip.plt", "OziExplorer Track Point File Version 2.1\nWGS 84\nAltitude is in Feet\n"
				+ "Reserved 3\n0,2,255,trip,0,0,2,8421376\n2\n"
				+ "48.1,11.5,0,1700,45000.5,,\n48.2,11.6,1,1800,45000.75,,\n");
		assertTrue(track.loadTrack("trip.plt"));
		assertEquals(2, track.size());
		assertTrue(track.get(1).isNewSegment());
		// The header says feet, yet 1800 is kept as written; a segment flag of 1 made this point
		// start a segment.
		assertEquals(1800, track.get(1).getAltitude(), 0);
		// A fraction of .75 of a day is 18:00, and the expected value is built in the default time
		// zone.
		assertEquals(new java.util.GregorianCalendar(2023, 2, 15, 18, 0).getTimeInMillis(), track.get(1).getTime());
	}

	@Test
	public void cropRenameAndDeleteRewriteTheFileAndTheRow() throws Exception {
		write("Maverick/tracks/walk.gpx", GPX);
		track.loadTrack("walk.gpx");
		// Cropping one point from the start drops 51.0. The distance, the row and the rewritten
		// file all shrink to the three remaining steps.
		track.crop(true, 1);
		assertEquals(4, track.size());
		assertEquals(51.001, track.get(0).getLatitude(), 0);
		double kept = distance(51.001, 0, 51.002, 0.001) + distance(51.002, 0.001, 51.003, 0.002)
				+ distance(51.003, 0.002, 51.004, 0.002);
		assertEquals(kept, track.getDistance(), 0.01);
		assertEquals(kept, (Double) dbRow("walk.gpx")[0], 0.01);
		String gpx = read("Maverick/tracks/walk.gpx");
		assertEquals(4, count(gpx, "<trkpt "));
		assertFalse(gpx.contains("lat=\"51.000000\""));

		// crop(false, 2) leaves two points, both in memory and in the file.
		track.crop(false, 2);
		assertEquals(2, track.size());
		assertEquals(2, count(read("Maverick/tracks/walk.gpx"), "<trkpt "));

		// The rename adds the .gpx extension, moves the file and re-keys the row.
		assertTrue(track.renameTo("stroll"));
		assertFalse(file("Maverick/tracks/walk.gpx").exists());
		assertTrue(file("Maverick/tracks/stroll.gpx").exists());
		assertEquals(null, dbRow("walk.gpx"));
		assertTrue(dbRow("stroll.gpx") != null);

		track.delete();
		assertFalse(file("Maverick/tracks/stroll.gpx").exists());
		assertEquals(null, dbRow("stroll.gpx"));
	}

	@Test
	public void convertTrackWritesOneGxTrackPerSegment() throws Exception {
		File gpx = write("Maverick/tracks/walk.gpx", GPX);
		// The '@' in the display name becomes '-' in the file name but stays verbatim inside CDATA
		// in the output.
		File kml = Utils.convertTrack(gpx.getPath(), "walk @ home", Utils.TRACK_KML, file("Maverick/export"));
		assertEquals("walk - home.kml", kml.getName());
		String out = read("Maverick/export/walk - home.kml");
		assertEquals(2, count(out, "<gx:Track>"));
		assertEquals(5, count(out, "<gx:coord>"));
		// Coordinates are written as longitude, latitude and altitude, with the 10.7 elevation as
		// 10.0, and lines end in CRLF.
		assertTrue(out.contains("<when>2024-05-01T10:00:00.000Z</when>\r\n<gx:coord>0.000000 51.000000 10.0</gx:coord>"));
		assertTrue(out.contains("<![CDATA[walk @ home]]>"));
		assertTrue(out.trim().endsWith("</kml>"));
	}
}

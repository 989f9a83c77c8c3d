/*
 * Drives a whole recording through Main. It grants the location permission, starts recording from
 * the menu, feeds seven simulated GPS locations and stops. It then checks the result three ways:
 * the GPX file under Maverick/tracks, the row in the tracks table and a Track loaded back from
 * that file must agree on five kept points in two segments.
 */
package com.dornefen.maverick.full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.dornefen.maverick.full.model.Track;

import java.io.File;
import java.time.Duration;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;

public class RecordTest extends AppTest {

	private static final long T0 = 1700000000000L;

	/**
	 * Each call first advances the main looper, and with it the Robolectric clock, by one second.
	 * Successive locations therefore carry rising elapsed-realtime stamps, while their GPS time
	 * comes only from the seconds argument.
	 */
	private static void fix(Main main, double lat, double lon, long seconds) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAltitude(100);
		l.setTime(T0 + seconds * 1000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		idle();
	}

	@Test
	public void recordingThroughMainWritesGpxAndDbRowThatLoadBack() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// commit() stores the value synchronously, so it is already saved when startMain runs.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("track_buffer", "3").commit();
		Main main = startMain();
		shadowOf(main).clickMenuItem(R.id.cmd_record);
		fix(main, 51.0, 0.0, 0);
		fix(main, 51.001, 0.0, 0); // too soon
		fix(main, 51.00001, 0.0, 5); // too close
		fix(main, 51.001, 0.0, 10);
		fix(main, 51.05, 0.0, 20); // past the gap: a new segment
		fix(main, 51.051, 0.0, 30);
		fix(main, 51.052, 0.0, 40);
		assertEquals(51.052, Main.mLastLocation.getLatitude(), 0);
		shadowOf(main).clickMenuItem(R.id.cmd_stop);

		File[] files = file("Maverick/tracks").listFiles();
		assertEquals(1, files.length);
		Document gpx = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(files[0]);
		assertEquals(2, gpx.getElementsByTagName("trkseg").getLength());
		// Five of the seven locations are kept: 51.0 and 51.001 form the first segment, and 51.05
		// to 51.052 form the second.
		assertEquals(5, gpx.getElementsByTagName("trkpt").getLength());
		assertEquals(3, ((org.w3c.dom.Element) gpx.getElementsByTagName("trkseg").item(1)).getElementsByTagName("trkpt").getLength());

		SQLiteDatabase db = Track.openDB(file(""));
		Cursor c = db.query("tracks", new String[] { "name", "distance", "duration", "latitude" }, null, null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(files[0].getName(), c.getString(0));
		// Each 0.001° step of latitude is about 111.2 m, and the jump from 51.001 to 51.05 is
		// about 5448 m. The expected sum includes that jump even though it crosses the segment
		// break, within 5 m.
		assertEquals(111.2 + 5448 + 111.2 + 111.2, c.getDouble(1), 5);
		assertTrue(c.getLong(2) > 0);
		// The row keeps the latitude of the last point, not the first.
		assertEquals(51.052, c.getDouble(3), 1e-9);
		c.close();
		db.close();

		Track loaded = new Track();
		loaded.init(file(""), "Maverick/tracks", null, main);
		assertTrue(loaded.loadTrack(files[0].getName()));
		assertEquals(5, loaded.size());
		double[] lats = { 51.0, 51.001, 51.05, 51.051, 51.052 };
		for (int i = 0; i < lats.length; i++)
			assertEquals(lats[i], loaded.get(i).getLatitude(), 1e-9);
		// Times survive the GPX round trip: the fifth point keeps its 40 s offset from T0.
		assertEquals(T0 + 40000, loaded.get(4).getTime());
		// Index 2, the 51.05 point, opens the second segment again after reloading.
		assertTrue(loaded.get(2).isNewSegment());
	}
}

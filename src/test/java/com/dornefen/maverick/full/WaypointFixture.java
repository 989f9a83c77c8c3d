/*
 * Sets up each waypoint test: before every test it writes a three-placemark a.kml into the
 * waypoints folder, names it alone in selected.lst and clears two static fields of the app. A
 * Robolectric shadow gives reverse geocoding a fixed answer without a network. The static helpers
 * drive the screens in the order a user would: open the list from Main's menu, tap a row by name,
 * take the details activity that tap starts, and read or type text views by id.
 */
package com.dornefen.maverick.full;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.dornefen.maverick.full.model.Waypoint;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** A waypoint file a.kml around Main's default center, selected, and the screens reached from it. */
@Config(shadows = WaypointFixture.StreetGeocoder.class)
public abstract class WaypointFixture extends AppTest {

	/** Answers every location with a street named after its latitude. */
	@Implements(Geocoder.class)
	public static class StreetGeocoder {
		/**
		 * Ignores the longitude and max and always gives one address whose first line is the
		 * latitude to four places, so 51.478 becomes "51.4780 Street"; Locale.US keeps the decimal
		 * point a dot whatever the default locale is.
		 */
		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int max) {
			Address a = new Address(Locale.UK);
			a.setAddressLine(0, String.format(Locale.US, "%.4f Street", lat));
			a.setAddressLine(1, "London");
			return Collections.singletonList(a);
		}
	}

	/**
	 * KML orders coordinates as longitude, latitude, altitude, so Near (lat 51.478, lon -0.001,
	 * alt 12) becomes "-0.001,51.478,12". A null address leaves out the address element, and the
	 * strings are pasted in unescaped, so they must hold no XML markup.
	 */
	static String placemark(String name, String description, String address, double lat, double lon, int alt) {
		return "<Placemark><name>" + name + "</name><description>" + description + "</description>"
				+ (address == null ? "" : "<address>" + address + "</address>") + "<Point><coordinates>" + lon + ","
				+ lat + "," + alt + "</coordinates></Point></Placemark>\n";
	}

	static final String A_KML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>\n"
			+ placemark("Far", "far away", "1 Far Road", 52.2, 0.12, 20)
			+ placemark("Near", "close by", "2 Near Lane", 51.478, -0.001, 12)
			+ placemark("Mid", "half way", null, 51.5, -0.1, 35) + "</Document></kml>\n";

	@Before
	public void selectFileA() throws Exception {
		write("Maverick/waypoints/a.kml", A_KML);
		write("Maverick/waypoints/selected.lst", "a.kml\n");
		// Starting new activities does not reset static fields, so they are cleared here to keep
		// one test's loaded index and last location out of the next.
		FragmentWaypoints.loadedIndex = -1;
		Main.mLastLocation = null;
	}

	static Waypoint waypoint(String name) {
		for (Waypoint wp : Main.waypoints)
			if (wp.getName().equals(name))
				return wp;
		return null;
	}

	static ActivityController<FragmentWaypoints> openList(Main main) {
		shadowOf(main).clickMenuItem(R.id.cmd_waypoints);
		return next(main, FragmentWaypoints.class);
	}

	static FragmentWaypoints.WPList wpList(FragmentActivity a) {
		FragmentWaypoints.WPList list = (FragmentWaypoints.WPList) a.getSupportFragmentManager().findFragmentById(R.id.wplist);
		assertNotNull(list);
		return list;
	}

	/** Taps the list row of the named waypoint. */
	static void tapRow(FragmentActivity a, String name) {
		FragmentWaypoints.WPList list = wpList(a);
		// Matches the "line1" text exactly and clicks each matching row, with its position also as
		// the id; a name with no row clicks nothing.
		for (int i = 0; i < FragmentWaypoints.list.size(); i++)
			if (FragmentWaypoints.list.get(i).get("line1").equals(name))
				list.getListView().performItemClick(null, i, i);
	}

	/** Main, its list and the details of the named waypoint. */
	static ActivityController<FragmentWaypoints.DetailsActivity> openDetails(Main main,
			ActivityController<FragmentWaypoints> list, String name) {
		tapRow(list.get(), name);
		return next(list.get(), FragmentWaypoints.DetailsActivity.class);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static String title(Activity a) {
		return ((TextView) a.getActionBar().getCustomView().findViewById(R.id.title)).getText().toString();
	}
}

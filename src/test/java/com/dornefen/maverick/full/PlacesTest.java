package com.dornefen.maverick.full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Gallery;
import android.widget.TextView;
import android.webkit.WebView;

import com.dornefen.maverick.full.FragmentPlaces.PlaceActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import places.PlacesServer;

/** The nearby-places screens against the stand-in of their web services, with data written here. */
public class PlacesTest extends AppTest {

	static final String DATA = """
			{"clients": [{"id": "YOUR_FOURSQUARE_CLIENT_ID", "secret": "YOUR_FOURSQUARE_CLIENT_SECRET"}],
			 "venues": [
			  {"id": "v1", "name": "Cafe Meridian", "url": "http://cafe.example/", "description": "Coffee by the line",
			   "location": {"lat": 51.4780, "lng": -0.0010, "address": "1 Park Row", "city": "London"},
			   "categories": [{"name": "Cafe"}, {"name": "Bakery"}], "stats": {"usersCount": 12, "checkinsCount": 345},
			   "hereNow": {"count": 3}, "tags": ["coffee", "view"], "contact": {"formattedPhone": "+44 20 7946 0001"},
			   "tips": {"groups": [{"items": [{"text": "Try the scones", "createdAt": 1714560000, "user": {"firstName": "Ann"}}]}]},
			   "photos": {"groups": [{"items": [{"prefix": "https://fastly.4sqi.net/img/general/", "suffix": "/p1.jpg"},
			                                    {"prefix": "https://fastly.4sqi.net/img/general/", "suffix": "/p2.jpg"}]}]}},
			  {"id": "v2", "name": "Far Pub", "location": {"lat": 51.50, "lng": -0.05}, "categories": [{"name": "Pub"}],
			   "stats": {"usersCount": 5, "checkinsCount": 9}},
			  {"id": "v3", "name": "Too far", "location": {"lat": 53.5, "lng": 1.0}, "categories": [], "stats": {}}],
			 "articles": [
			  {"title": "Royal Observatory", "lat": 51.4769, "lng": 0.0005, "type": "landmark",
			   "url": "https://en.wikipedia.org/w/index.php?curid=101"},
			  {"title": "Cutty Sark", "lat": 51.4826, "lng": -0.0096, "type": "", "url": "https://en.wikipedia.org/w/index.php?curid=102"},
			  {"title": "Kew", "lat": 51.48, "lng": -0.29, "type": "", "url": "https://en.wikipedia.org/w/index.php?curid=103"}],
			 "places": [{"reference": "ref-1", "result": {
			   "formatted_address": "Blackheath Ave, London SE10 8XJ", "website": "http://www.rmg.example/",
			   "geometry": {"location": {"lat": 51.4769, "lng": -0.0005}}, "international_phone_number": "+44 20 8858 4422",
			   "opening_hours": {"periods": [{"open": {"day": 1, "time": "1000"}, "close": {"day": 1, "time": "1700"}}]},
			   "reviews": [{"author_name": "Bob", "time": 1714560000, "text": "Great views"}],
			   "photos": [{"photo_reference": "g1.jpg"}]}}],
			 "photos": "PHOTOS"}
			""";

	private PlacesServer server;
	private File data;

	@Before
	public void startStandIn() throws Exception {
		FragmentPlaces.wps.clear();
		for (String name : new String[] { "p1.jpg", "p2.jpg", "g1.jpg" })
			image("photos/" + name, "jpg");
		data = write("places.json", DATA.replace("PHOTOS", file("photos").getPath()));
		server = PlacesServer.start(data, new File("target/standin.p12"), "changeit");
	}

	@After
	public void stopStandIn() {
		server.stop();
	}

	private static List<String> rows(String key) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < FragmentPlaces.list.size(); i++)
			rows.add(FragmentPlaces.list.get(i).get(key));
		return rows;
	}

	private static ActivityController<FragmentPlaces> openPlaces(Main main, final int rows) throws Exception {
		shadowOf(main).clickMenuItem(R.id.cmd_places);
		ActivityController<FragmentPlaces> c = next(main, FragmentPlaces.class);
		waitFor(() -> FragmentPlaces.list.size() == rows && !FragmentPlaces.waitDialog.isShowing());
		return c;
	}

	private static PlaceActivity openPlace(FragmentPlaces places, String name) {
		FragmentPlaces.PlacesList list = (FragmentPlaces.PlacesList) places.getSupportFragmentManager()
				.findFragmentById(R.id.placeslist);
		int pos = rows("line1").indexOf(name);
		list.getListView().performItemClick(null, pos, pos);
		return next(places, PlaceActivity.class).get();
	}

	private static String text(PlaceActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void venuesAndArticlesAreListedByDistanceFromTheCenter() throws Exception {
		openPlaces(startMain(), 4);
		assertEquals(Arrays.asList("Cafe Meridian", "Royal Observatory", "Cutty Sark", "Far Pub"), rows("line1"));
		assertEquals(Arrays.asList("4sq \u2022 12p \u2022 Cafe, Bakery", "Wiki  \u2022 Landmark", "Wiki ", "4sq \u2022 5p \u2022 Pub"),
				rows("line2"));
		assertEquals(Arrays.asList(" (35 m)", " (174 m)", " (771 m)", " (4.2 km)"), rows("dist"));
	}

	@Test
	public void failuresShowTheirMessageAndTheScreenStaysUsable() throws Exception {
		server.stop();
		Main main = startMain();
		FragmentPlaces places = openPlaces(main, 0).get();
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Connection refused"));

		write("places.json", DATA.replace("PHOTOS", file("photos").getPath()).replace("YOUR_FOURSQUARE_CLIENT_ID", "other"));
		server = PlacesServer.start(data, new File("target/standin.p12"), "changeit");
		shadowOf(places).clickMenuItem(R.id.cmd_reload);
		waitFor(() -> FragmentPlaces.list.size() == 2 && !FragmentPlaces.waitDialog.isShowing());
		assertEquals(Arrays.asList("Royal Observatory", "Cutty Sark"), rows("line1"));
	}

	@Test
	public void venueDetailsGalleryAndCheckin() throws Exception {
		PlaceActivity place = openPlace(openPlaces(startMain(), 4).get(), "Cafe Meridian");
		final Gallery gallery = (Gallery) place.findViewById(R.id.gallery);
		waitFor(() -> gallery.getAdapter() != null);
		assertEquals(2, gallery.getAdapter().getCount());
		String tips = text(place, R.id.TextViewTips);
		assertTrue(tips, tips.startsWith("Coffee by the line\n\nPeople: 12 / 3 \u2022 Checkins: 345\n\nTags: coffee, view\n\n"));
		assertTrue(tips, tips.contains("Ann in May 2024:\nTry the scones"));
		assertEquals("1 Park Row, London", text(place, R.id.TextViewCacheAddr));
		assertEquals("+44 20 7946 0001", text(place, R.id.TextViewPlacePhone));
		assertEquals("cafe.example", text(place, R.id.TextViewCacheLoc));
		assertEquals("Cafe, Bakery",
				((TextView) place.getActionBar().getCustomView().findViewById(R.id.subtitle)).getText().toString());

		gallery.performItemClick(null, 1, 1);
		waitFor(() -> place.findViewById(R.id.RelativeLayoutImage).getVisibility() == View.VISIBLE);

		place.findViewById(R.id.buttonCheckin).performClick();
		Intent checkin = shadowOf(place).getNextStartedActivity();
		assertEquals("com.joelapenna.foursquared.CheckinGatherInfoActivity", checkin.getComponent().getClassName());
		assertEquals("v1", checkin.getStringExtra("com.joelapenna.foursquared.CheckinGatherInfoActivity.INTENT_EXTRA_VENUE_ID"));
		assertEquals("Cafe Meridian",
				checkin.getStringExtra("com.joelapenna.foursquared.CheckinGatherInfoActivity.INTENT_EXTRA_VENUE_NAME"));
	}

	@Test
	public void wikiArticleLoadsItsUrl() throws Exception {
		PlaceActivity place = openPlace(openPlaces(startMain(), 4).get(), "Royal Observatory");
		assertEquals("https://en.wikipedia.org/w/index.php?curid=101&useformat=mobile",
				shadowOf((WebView) place.findViewById(R.id.WebView)).getLastLoadedUrl());
	}

	@Test
	public void googlePlaceFromExtrasShowsItsDetails() throws Exception {
		startMain();
		Intent intent = new Intent().putExtra("Lat", 51.47788).putExtra("Lon", -0.00147).putExtra("place", "ref-1")
				.putExtra("name", "Royal Observatory").putExtra("description", "Greenwich").putExtra("Lat2", "51.4769")
				.putExtra("Lon2", "-0.0005").putExtra("types", "museum");
		FragmentPlaces places = Robolectric.buildActivity(FragmentPlaces.class, intent).setup().get();
		PlaceActivity place = next(places, PlaceActivity.class).get();
		final Gallery gallery = (Gallery) place.findViewById(R.id.gallery);
		waitFor(() -> gallery.getAdapter() != null);
		assertEquals(1, gallery.getAdapter().getCount());
		assertEquals("Blackheath Ave, London SE10 8XJ", text(place, R.id.TextViewCacheAddr));
		assertEquals("+44 20 8858 4422", text(place, R.id.TextViewPlacePhone));
		assertEquals("www.rmg.example", text(place, R.id.TextViewCacheLoc));
		assertEquals(View.VISIBLE, place.findViewById(R.id.table_place_times).getVisibility());
		assertEquals("10:00", ((TextView) place.getWindow().getDecorView().findViewWithTag("1")).getText().toString());
		assertEquals("17:00", ((TextView) place.getWindow().getDecorView().findViewWithTag("8")).getText().toString());
		assertTrue(text(place, R.id.TextViewTips).startsWith("Bob in May 2024:\nGreat views"));
	}

	@Test
	public void navigateMapAndAddReturnToMain() throws Exception {
		write("Maverick/waypoints/a.kml", "<kml><Document></Document></kml>");
		write("Maverick/waypoints/selected.lst", "a.kml\n");
		Main main = startMain();
		ActivityController<FragmentPlaces> places = openPlaces(main, 4);
		final PlaceActivity cafe = openPlace(places.get(), "Cafe Meridian");
		waitFor(() -> text(cafe, R.id.TextViewCacheAddr).equals("1 Park Row, London"));
		cafe.findViewById(R.id.ButtonCacheAdd).performClick();
		assertEquals("Cafe Meridian", Main.waypoints.get(0).getName());
		String kml = read("Maverick/waypoints/a.kml");
		assertTrue(kml, kml.contains("<name>Cafe Meridian</name>"));
		assertTrue(kml, kml.contains("+44 20 7946 0001"));
		assertTrue(kml, kml.contains("<coordinates>-0.001000,51.478000,0</coordinates>"));

		cafe.findViewById(R.id.ButtonCacheGoTo).performClick();
		assertEquals(7, shadowOf(cafe).getResultCode());
		deliver(places.get(), cafe);
		assertTrue(places.get().isFinishing());
		deliver(main, places.get());
		String screen = ((TextView) main.findViewById(R.id.TextViewMap)).getText().toString();
		assertTrue(screen, screen.contains("Target: Cafe Meridian (51.47800° N, 00.00100° W)"));

		places = openPlaces(main, 4);
		PlaceActivity article = openPlace(places.get(), "Cutty Sark");
		article.findViewById(R.id.ButtonCacheMap).performClick();
		assertEquals(8, shadowOf(article).getResultCode());
		deliver(places.get(), article);
		deliver(main, places.get());
		screen = ((TextView) main.findViewById(R.id.TextViewMap)).getText().toString();
		assertTrue(screen, screen.contains("Center: 51.48260° N, 00.00960° W"));
		assertFalse(main.findViewById(R.id.LayoutPlacePanel).getVisibility() == View.VISIBLE);
	}
}

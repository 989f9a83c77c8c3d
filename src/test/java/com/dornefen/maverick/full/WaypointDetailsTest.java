/*
 * Drives the waypoint details screen end to end. Main is started, the waypoint list is opened and
 * one waypoint's details are shown. Edits are then saved by button, by menu or through the back
 * dialog, or discarded, and the effect is checked in a.kml and in a fresh reload. Further tests
 * cover the Coordinates editor, sharing, taking a photo and repositioning at Main's last location.
 * The main and list fields hold the activities from the latest details() call, which later deliver
 * and openDetails calls reuse.
 */
package com.dornefen.maverick.full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.dornefen.maverick.full.FragmentWaypoints.DetailsActivity;
import com.dornefen.maverick.full.util.Utils;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;

public class WaypointDetailsTest extends WaypointFixture {

	private Main main;
	private ActivityController<FragmentWaypoints> list;

	/**
	 * Replaces main and list from any earlier call in the same test.
	 */
	private ActivityController<DetailsActivity> details(String name) {
		main = startMain();
		list = openList(main);
		return openDetails(main, list, name);
	}

	/**
	 * Sends only the key-down half of the back key, straight to the activity's onKeyDown.
	 */
	private static void back(Activity a) {
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/**
	 * Fails unless the most recent alert dialog is still showing, then presses the given button.
	 */
	private static void answer(int button) {
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dlg.isShowing());
		dlg.getButton(button).performClick();
		idle();
	}

	/** The named waypoint as a fresh start of Main reads it back from a.kml. */
	private static com.dornefen.maverick.full.model.Waypoint reloaded(String name) {
		startMain();
		return waypoint(name);
	}

	/**
	 * Null while no drawable is set, which the waitFor checks use to tell when the photo has
	 * loaded.
	 */
	private static Object photo(DetailsActivity d) {
		BitmapDrawable shown = (BitmapDrawable) ((ImageView) d.findViewById(R.id.ImageViewFootprint)).getDrawable();
		return shown == null ? null : shown.getBitmap();
	}

	/**
	 * With invalid image data disallowed, BitmapFactory yields null for files that are not real
	 * images, so placeholder text files never show as a photo.
	 */
	@Before
	public void realImagesOnly() {
		ShadowBitmapFactory.setAllowInvalidImageData(false);
	}

	@Test
	public void detailsShowTheWaypointsFields() throws Exception {
		image("Maverick/photos/Mid.jpg", "jpg");
		main = startMain();
		// Phone and web are set on the model before the details open, so the screen shows them
		// from the start.
		waypoint("Mid").setPhone("+44 20 7946 0000");
		waypoint("Mid").setWeb("http://mid.example/");
		final DetailsActivity d = openDetails(main, openList(main), "Mid").get();
		// The photo and the address fill in asynchronously, so the test waits for both.
		waitFor(() -> photo(d) != null && text(d, R.id.TextViewPlaceAddr).endsWith("London"));
		assertEquals("Mid", text(d, R.id.EditTextPlace));
		assertEquals("half way", text(d, R.id.EditTextDesc));
		assertEquals(Utils.getNiceLocation(51.5, -0.1, ", ", Main.unitLoc), text(d, R.id.TextViewLoc));
		// The altitude follows an up arrow, in whole metres.
		assertEquals("\u2191 35 m", text(d, R.id.TextViewLocAlt));
		assertEquals("a.kml @ Maverick/waypoints", text(d, R.id.TextViewPlaceFile));
		assertEquals("+44 20 7946 0000", text(d, R.id.TextViewPlacePhone));
		assertEquals(View.VISIBLE, d.findViewById(R.id.TextViewPlacePhone).getVisibility());
		// The web address is shown as its host only.
		assertEquals("mid.example", text(d, R.id.TextViewCacheLoc));
		assertEquals("51.5000 Street\nLondon", text(d, R.id.TextViewPlaceAddr));

		DetailsActivity near = openDetails(main, list = openList(main), "Near").get();
		// Near's address comes from its file.
		assertEquals("2 Near Lane", text(near, R.id.TextViewPlaceAddr));
	}

	@Test
	public void saveButtonRewritesTheFileAndRenamesThePhoto() throws Exception {
		write("Maverick/photos/Near.jpg", "jpeg");
		DetailsActivity d = details("Near").get();
		// Saving rewrites all of a.kml, so Far's web address, which contains '&', must also be
		// written in a form that reads back for the reload and the count of three to hold.
		waypoint("Far").setWeb("http://far.example/?a=1&b=2");
		type(d, R.id.EditTextPlace, "Nearer & closer");
		type(d, R.id.EditTextDesc, "by the river");
		d.findViewById(R.id.ButtonSave).performClick();
		assertTrue(d.isFinishing());
		// The '&' in the name is escaped in the XML, and the photo file follows the new name.
		assertTrue(read("Maverick/waypoints/a.kml").contains("<name>Nearer &amp; closer</name>"));
		assertTrue(file("Maverick/photos/Nearer & closer.jpg").exists());
		assertFalse(file("Maverick/photos/Near.jpg").exists());
		assertEquals("by the river", reloaded("Nearer & closer").getDescription());
		assertEquals(3, Main.waypoints.size());
	}

	@Test
	public void saveFromMenuAndFromBackDialogYes() throws Exception {
		DetailsActivity d = details("Far").get();
		type(d, R.id.EditTextDesc, "saved by menu");
		shadowOf(d).clickMenuItem(R.id.cmd_save);
		assertTrue(d.isFinishing());
		assertEquals("saved by menu", reloaded("Far").getDescription());

		d = details("Far").get();
		type(d, R.id.EditTextDesc, "saved on back");
		back(d);
		// With unsaved edits, back asks first instead of finishing.
		assertFalse(d.isFinishing());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(d.isFinishing());
		assertEquals("saved on back", reloaded("Far").getDescription());
	}

	@Test
	public void backDialogNoAndDiscardLeaveTheFile() throws Exception {
		DetailsActivity d = details("Far").get();
		type(d, R.id.EditTextDesc, "not saved");
		back(d);
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(d.isFinishing());

		d = details("Far").get();
		type(d, R.id.EditTextPlace, "Renamed");
		shadowOf(d).clickMenuItem(R.id.cmd_discard);
		assertTrue(d.isFinishing());
		// Neither answer changed the file: it still equals the fixture's A_KML exactly.
		assertEquals(A_KML, read("Maverick/waypoints/a.kml"));
	}

	@Test
	public void deleteFromTheDetailsMenu() throws Exception {
		DetailsActivity d = details("Mid").get();
		shadowOf(d).clickMenuItem(R.id.cmd_delete);
		// The deletion is reported through the activity's result. The list acts on it only when
		// deliver passes that result on.
		assertEquals(3, shadowOf(d).getResultCode());
		deliver(list.get(), d);
		assertNull(waypoint("Mid"));
		assertEquals(2, FragmentWaypoints.list.size());
		assertFalse(read("Maverick/waypoints/a.kml").contains("Mid"));
		assertTrue(read("Maverick/waypoints/a.kml").contains("<name>Far</name>"));
	}

	@Test
	public void editedLocationComesBackFromCoordinates() throws Exception {
		final DetailsActivity d = details("Mid").get();
		d.findViewById(R.id.ButtonEditLoc).performClick();
		Coordinates c = next(d, Coordinates.class).get();
		// The editor opens with the latitude at five decimals and the altitude as a whole number.
		assertEquals("51.50000", text(c, R.id.EditTextLat));
		assertEquals("35", text(c, R.id.EditTextAlt));
		type(c, R.id.EditTextLat, "51.25");
		// The longitude is given in degrees, minutes and seconds with W: 7'30" is 0.125°, so the
		// value is -0.125.
		type(c, R.id.EditTextLon, "0\u00b007'30\"W");
		type(c, R.id.EditTextAlt, "48");
		c.findViewById(R.id.ButtonOK).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
		Intent result = shadowOf(c).getResultIntent();
		assertEquals(-0.125, result.getDoubleExtra("Lon", 0), 1e-9);
		assertEquals(48, result.getIntExtra("Alt", 0));

		deliver(d, c);
		// Once the new position arrives, the address is looked up again, so the test waits for it.
		waitFor(() -> text(d, R.id.TextViewPlaceAddr).startsWith("51.2500"));
		assertEquals(Utils.getNiceLocation(51.25, -0.125, ", ", Main.unitLoc), text(d, R.id.TextViewLoc));
		assertEquals("\u2191 48 m", text(d, R.id.TextViewLocAlt));
		assertEquals("51.2500 Street\nLondon", text(d, R.id.TextViewPlaceAddr));
		back(d);
		answer(DialogInterface.BUTTON_POSITIVE);
		// Saved coordinates are longitude and latitude at six decimals, then the altitude in whole
		// metres.
		assertTrue(read("Maverick/waypoints/a.kml").contains("<coordinates>-0.125000,51.250000,48</coordinates>"));
	}

	@Test
	public void coordinatesKeepBlankFieldsAndCancelReturnsNothing() {
		DetailsActivity d = details("Mid").get();
		d.findViewById(R.id.ButtonEditLoc).performClick();
		Coordinates c = next(d, Coordinates.class).get();
		// Empty and whitespace-only fields keep the waypoint's current values, 51.5 and -0.1.
		type(c, R.id.EditTextLat, "");
		type(c, R.id.EditTextLon, "  ");
		c.findViewById(R.id.ButtonOK).performClick();
		assertEquals(51.5, shadowOf(c).getResultIntent().getDoubleExtra("Lat", 0), 0);
		assertEquals(-0.1, shadowOf(c).getResultIntent().getDoubleExtra("Lon", 0), 0);

		d.findViewById(R.id.ButtonEditLoc).performClick();
		c = next(d, Coordinates.class).get();
		c.findViewById(R.id.ButtonCancel).performClick();
		assertTrue(c.isFinishing());
		// Cancel finishes without setting any result intent.
		assertNull(shadowOf(c).getResultIntent());
	}

	@Test
	public void shareSendsNameAddressAndCoordinates() throws Exception {
		final DetailsActivity d = details("Mid").get();
		waitFor(() -> text(d, R.id.TextViewPlaceAddr).endsWith("London"));
		String text = share(d);
		assertTrue(text, text.startsWith("Mid\n51.5000 Street\nLondon\n"));
		// The coordinates end the text, each to five decimals, with the longitude padded to two
		// integer digits after its sign.
		assertTrue(text, text.endsWith("\n51.50000,-00.10000"));
		// The next waypoint's address is the one stored in its file
		assertTrue(share(openDetails(main, list = openList(main), "Near").get()).startsWith("Near\n2 Near Lane\n"));
	}

	/**
	 * SharePlace finishes at once after starting an activity whose Intent.EXTRA_INTENT extra
	 * carries the ACTION_SEND intent with the shared text.
	 */
	private static String share(DetailsActivity d) {
		d.findViewById(R.id.ButtonShare).performClick();
		SharePlace share = next(d, SharePlace.class).get();
		assertTrue(share.isFinishing());
		Intent send = (Intent) shadowOf(share).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void photoFromTheCameraMovesUnderTheNameWithGpsExif() throws Exception {
		final DetailsActivity d = details("Mid").get();
		d.findViewById(R.id.ButtonPhoto).performClick();
		Intent camera = shadowOf(d).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera is asked to write into Maverick/temp.jpg. Once the result arrives, that file
		// is moved to photos/Mid.jpg and tagged in EXIF with the waypoint's position and altitude.
		assertEquals(Uri.fromFile(file("Maverick/temp.jpg")), camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

		image("Maverick/temp.jpg", "jpg");
		shadowOf(d).receiveResult(camera, Activity.RESULT_OK, new Intent());
		waitFor(() -> photo(d) != null);
		File photo = file("Maverick/photos/Mid.jpg");
		assertTrue(photo.exists());
		assertFalse(file("Maverick/temp.jpg").exists());
		float[] latLon = new float[2];
		ExifInterface exif = new ExifInterface(photo.getPath());
		assertTrue(exif.getLatLong(latLon));
		assertEquals(51.5, latLon[0], 1e-4);
		assertEquals(-0.1, latLon[1], 1e-4);
		assertEquals(35, exif.getAltitude(0), 1e-9);

		// Tapping the photo opens it with ACTION_VIEW on its file URI.
		d.findViewById(R.id.ImageViewFootprint).performClick();
		Intent view = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("file://" + photo.getPath(), view.getDataString());
	}

	@Test
	public void repositionTakesMainsLastFixAndDoesNothingWithoutOne() throws Exception {
		DetailsActivity d = details("Mid").get();
		// Without the location permission and a known location, reposition shows no dialog.
		shadowOf(d).clickMenuItem(R.id.cmd_reposition);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		d.finish();

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		d = details("Mid").get();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(51.4);
		fix.setLongitude(-0.2);
		// The 61.7 m altitude is later shown and saved as 61, truncated to whole metres.
		fix.setAltitude(61.7);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		idle();
		assertEquals(51.4, Main.mLastLocation.getLatitude(), 1e-9);

		// After confirming, the screen shows the new location, and cmd_save then writes it to the
		// file.
		shadowOf(d).clickMenuItem(R.id.cmd_reposition);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Utils.getNiceLocation(51.4, -0.2, ", ", Main.unitLoc), text(d, R.id.TextViewLoc));
		assertEquals("\u2191 61 m", text(d, R.id.TextViewLocAlt));
		shadowOf(d).clickMenuItem(R.id.cmd_save);
		assertTrue(read("Maverick/waypoints/a.kml").contains("<coordinates>-0.200000,51.400000,61</coordinates>"));
	}
}

/*
 * Exercises the waypoint screens end to end under Robolectric: choosing which KML files load and
 * keeping that choice over a restart, the distance-sorted list, its context menu, the details
 * commands, Main's waypoint panel and the two-pane layout. Results travel back one level at a
 * time, so tests call deliver from details to list and then from list to Main before checking
 * Main. Rows are read from the static FragmentWaypoints.list, which keeps each waypoint's name
 * under "line1".
 */
package com.dornefen.maverick.full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.dornefen.maverick.full.FragmentWaypoints.DetailsActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

public class WaypointListTest extends WaypointFixture {

	private static List<String> rows() {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < FragmentWaypoints.list.size(); i++)
			rows.add(FragmentWaypoints.list.get(i).get("line1"));
		return rows;
	}

	private static int row(String name) {
		return rows().indexOf(name);
	}

	private static String screen(Main main) {
		return ((TextView) main.findViewById(R.id.TextViewMap)).getText().toString();
	}

	/** The list's context menu command on the named row. */
	private static void contextCommand(FragmentWaypoints a, int cmd, String name) {
		// The position is fixed before the menu item is built because the anonymous class can only
		// capture a final local; it is passed as both position and id, and a name not in the list
		// gives -1.
		final int pos = row(name);
		a.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(cmd) {
			@Override
			public ContextMenuInfo getMenuInfo() {
				return new AdapterContextMenuInfo(null, pos, pos);
			}
		});
	}

	@Test
	public void waypointFilesSelectTheLoadedKmlFilesAcrossRestarts() throws Exception {
		// Nothing is selected at the start, and notes.txt shows that only the two .kml files are
		// offered.
		write("Maverick/waypoints/selected.lst", "");
		write("Maverick/waypoints/b.kml", "<kml><Document>" + placemark("Bee", "", null, 51.0, 0.0, 0) + "</Document></kml>");
		write("Maverick/waypoints/notes.txt", "not waypoints");
		Main main = startMain();
		assertTrue(Main.waypoints.isEmpty());
		ActivityController<FragmentWaypoints> list = openList(main);
		assertEquals("No files selected", title(list.get()));

		shadowOf(list.get()).clickMenuItem(R.id.cmd_wp_files);
		ActivityController<WaypointFiles> files = next(list.get(), WaypointFiles.class);
		ListView lv = (ListView) ((ViewGroup) files.get().findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(2, lv.getCount());
		assertEquals(Arrays.asList("a.kml", "b.kml"), Arrays.asList(lv.getItemAtPosition(0), lv.getItemAtPosition(1)));
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		// The choice reaches Main.waypointFiles when the files screen pauses, and the list shows
		// it only after its own pause and resume.
		files.pause();
		assertEquals(Arrays.asList("a.kml"), Main.waypointFiles);
		assertEquals(3, Main.waypoints.size());
		list.pause().resume();
		assertEquals("a.kml", title(list.get()));
		assertEquals(3, FragmentWaypoints.list.size());

		shadowOf(list.get()).clickMenuItem(R.id.cmd_wp_files);
		files = next(list.get(), WaypointFiles.class);
		lv = (ListView) ((ViewGroup) files.get().findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(lv.isItemChecked(0));
		lv.performItemClick(lv.getChildAt(1), 1, 1);
		files.pause();
		list.pause().resume();
		assertEquals("2 files selected", title(list.get()));

		// Starting Main again reads the choice back from selected.lst; Bee gets file index 1
		// because b.kml is second in Main.waypointFiles.
		startMain();
		assertEquals(Arrays.asList("a.kml", "b.kml"), Main.waypointFiles);
		assertEquals(4, Main.waypoints.size());
		assertEquals(1, waypoint("Bee").getFile());
	}

	@Test
	public void listIsSortedByDistanceFromTheCenterAndRowsOpenTheirWaypoint() {
		Main main = startMain();
		ActivityController<FragmentWaypoints> list = openList(main);
		Intent opened = list.get().getIntent();
		// The list is opened with Main's center latitude in the intent, and distances are measured
		// from that center: Near at 35 m comes first, Far at 80.8 km last.
		assertEquals(main.centerLat, opened.getDoubleExtra("Lat", 0), 0);
		assertEquals(Arrays.asList("Near", "Mid", "Far"), rows());
		assertEquals(" (35 m)", FragmentWaypoints.list.get(0).get("dist"));
		assertEquals(" (80.8 km)", FragmentWaypoints.list.get(2).get("dist"));

		tapRow(list.get(), "Far");
		Intent details = shadowOf(list.get()).getNextStartedActivity();
		assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
		// The extra is the waypoint's index in Main.waypoints, not its row: Far is the last row
		// but comes first in a.kml, so it is 0.
		assertEquals(Main.waypoints.indexOf(waypoint("Far")), details.getIntExtra("index", -1));
		assertEquals(0, details.getIntExtra("index", -1));
	}

	@Test
	public void contextMenuDeletesAndSetsCurrentLocation() throws Exception {
		Main main = startMain();
		ActivityController<FragmentWaypoints> list = openList(main);
		contextCommand(list.get(), R.id.cmd_delete, "Mid");
		assertEquals(Arrays.asList("Near", "Far"), rows());
		assertFalse(read("Maverick/waypoints/a.kml").contains("Mid"));

		contextCommand(list.get(), R.id.cmd_im_here, "Far");
		assertTrue(list.get().isFinishing());
		deliver(main, list.get());
		assertEquals(52.2, Main.mLastLocation.getLatitude(), 1e-9);
		assertTrue(screen(main), screen(main).contains("Location: 52.20000° N"));
	}

	@Test
	public void goToShowOnMapAndImHereReachMain() throws Exception {
		Main main = startMain();
		ActivityController<FragmentWaypoints> list = openList(main);
		DetailsActivity d = openDetails(main, list, "Far").get();
		d.findViewById(R.id.ButtonPlaceGoTo).performClick();
		// Go to answers with result code 5; the list passes it on by finishing, and Main then
		// shows Far as its target, with 0.12 written as 00.12000° E.
		assertEquals(5, shadowOf(d).getResultCode());
		deliver(list.get(), d);
		assertTrue(list.get().isFinishing());
		deliver(main, list.get());
		assertTrue(screen(main), screen(main).contains("Target: Far (52.20000° N, 00.12000° E)"));

		list = openList(main);
		d = openDetails(main, list, "Mid").get();
		type(d, R.id.EditTextDesc, "here now");
		shadowOf(d).clickMenuItem(R.id.cmd_im_here);
		assertFalse(d.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(4, shadowOf(d).getResultCode());
		assertTrue(read("Maverick/waypoints/a.kml").contains("<description>here now</description>"));
		deliver(list.get(), d);
		deliver(main, list.get());
		assertEquals(51.5, Main.mLastLocation.getLatitude(), 1e-9);

		list = openList(main);
		d = openDetails(main, list, "Near").get();
		// Show on map centers Main on Near, writing longitude -0.001 as 00.00100° W, and opens
		// Main's panel for it.
		d.findViewById(R.id.ButtonShowMap).performClick();
		deliver(list.get(), d);
		deliver(main, list.get());
		assertTrue(screen(main), screen(main).contains("Center: 51.47800° N, 00.00100° W"));
		View panel = main.findViewById(R.id.LayoutPlacePanel);
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals("Near", ((TextView) main.findViewById(R.id.TextViewPanelName)).getText().toString());

		// A panel tap opens the list, which goes straight on to the details of the panel's
		// waypoint; saving there closes the panel and writes the file.
		panel.performClick();
		ActivityController<FragmentWaypoints> direct = next(main, FragmentWaypoints.class);
		DetailsActivity fromPanel = next(direct.get(), DetailsActivity.class).get();
		assertEquals("Near", text(fromPanel, R.id.EditTextPlace));
		type(fromPanel, R.id.EditTextDesc, "from the panel");
		fromPanel.findViewById(R.id.ButtonSave).performClick();
		assertEquals(View.GONE, panel.getVisibility());
		assertTrue(read("Maverick/waypoints/a.kml").contains("from the panel"));

		list = openList(main);
		d = openDetails(main, list, "Mid").get();
		d.findViewById(R.id.ButtonShowMap).performClick();
		deliver(list.get(), d);
		deliver(main, list.get());
		panel.performClick();
		direct = next(main, FragmentWaypoints.class);
		fromPanel = next(direct.get(), DetailsActivity.class).get();
		// The delete is relayed from details through the list to Main, after which Mid is gone
		// from both Main.waypoints and a.kml.
		shadowOf(fromPanel).clickMenuItem(R.id.cmd_delete);
		deliver(direct.get(), fromPanel);
		deliver(main, direct.get());
		assertNull(waypoint("Mid"));
		assertFalse(read("Maverick/waypoints/a.kml").contains("Mid"));
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void twoPanesShowDetailsBesideTheListAndSaveBeforeSwitching() throws Exception {
		Main main = startMain();
		// An xlarge landscape screen gives two panes: the list starts no details activity and
		// shows the first row, Near, beside itself.
		assertTrue(Main.isTwoPanes());
		ActivityController<FragmentWaypoints> list = openList(main);
		FragmentWaypoints a = list.get();
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals("Near", text(a, R.id.EditTextPlace));

		type(a, R.id.EditTextDesc, "edited beside the list");
		// Tapping another row saves the edit to the shown waypoint before switching, and the
		// checked row follows the shown waypoint.
		tapRow(a, "Far");
		idle();
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals("Far", text(a, R.id.EditTextPlace));
		assertEquals(row("Far"), wpList(a).getListView().getCheckedItemPosition());
		assertTrue(read("Maverick/waypoints/a.kml").contains("edited beside the list"));

		// The photo follows the name through two saves, so Far.jpg ends as Farthest.jpg with no
		// Farther.jpg left, and in two panes saving leaves the activity open.
		write("Maverick/photos/Far.jpg", "jpeg");
		type(a, R.id.EditTextPlace, "Farther");
		a.findViewById(R.id.ButtonSave).performClick();
		type(a, R.id.EditTextPlace, "Farthest");
		a.findViewById(R.id.ButtonSave).performClick();
		assertFalse(a.isFinishing());
		assertTrue(file("Maverick/photos/Farthest.jpg").exists());
		assertFalse(file("Maverick/photos/Farther.jpg").exists());
	}
}

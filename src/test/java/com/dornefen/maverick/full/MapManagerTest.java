package com.dornefen.maverick.full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class MapManagerTest extends AppTest {

	private static ListView list(ActivityController<MapManager> c) {
		return (ListView) c.get().findViewById(R.id.list);
	}

	private static String get(ListView lv, int pos, String key) {
		return ((Map<?, ?>) lv.getItemAtPosition(pos)).get(key).toString();
	}

	private static List<String> names(ListView lv) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < lv.getCount(); i++)
			names.add(get(lv, i, "line1"));
		return names;
	}

	private static int row(ListView lv, String name) {
		int pos = names(lv).indexOf(name);
		assertTrue(name, pos >= 0);
		return pos;
	}

	/** A tap at x: the symbol column at the left, the text beyond 64dp. */
	private static void tap(ListView lv, String name, float x) {
		int pos = row(lv, name);
		lv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 5, 0));
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
	}

	/** A finger held on the row's text, scrolled into sight, past the long-press timeout, then lifted. */
	private static void hold(ListView lv, String name) {
		int pos = row(lv, name);
		lv.setSelection(pos);
		idle();
		lv.layout(lv.getLeft(), lv.getTop(), lv.getRight(), lv.getBottom());
		View row = lv.getChildAt(pos - lv.getFirstVisiblePosition());
		float y = row.getTop() + row.getHeight() / 2f;
		lv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * ViewConfiguration.getLongPressTimeout()));
		lv.dispatchTouchEvent(MotionEvent.obtain(0, 2000, MotionEvent.ACTION_UP, 200, y, 0));
		idle();
	}

	private static ActivityController<MapManager> open(Main main, int cmd) {
		shadowOf(main).clickMenuItem(cmd);
		return next(main, MapManager.class);
	}

	private static String screen(Main main) {
		return ((TextView) main.findViewById(R.id.TextViewMap)).getText().toString();
	}

	@Test
	public void mapsListFavoritesFirstThenBuiltInsFoldersAndAtlases() throws Exception {
		write("Maverick/tiles/favorites.lst", "Esri Topo\nMy Maps\n");
		write("Maverick/tiles/Gold/mapserver.txt", "http://tiles.example/{z}/{x}/{y}.png");
		file("Maverick/tiles/Plain").mkdirs();
		write("Maverick/tiles/Mapnik/mapserver.txt", "http://tiles.example/{z}/{x}/{y}.png");
		write("Maverick/maps/area.sqlitedb", new String(new char[2048]));
		write("Maverick/maps/area.sqlitedb-journal", "x");
		write("Locus/maps/world.mbtiles", "x");
		ActivityController<MapManager> c = open(startMain(), R.id.cmd_maps);
		ListView lv = list(c);
		List<String> names = names(lv);

		assertEquals("Esri Topo", names.get(0));
		assertEquals("My Maps", names.get(1));
		assertEquals(names.indexOf("Esri Topo"), names.lastIndexOf("Esri Topo"));
		assertEquals(c.get().getString(R.string.symb_favorite), get(lv, 0, "favorite"));
		assertEquals("Custom map", get(lv, 1, "line2"));
		assertTrue(get(lv, row(lv, "OSM Mapnik"), "line2").endsWith(" \u25cf Custom server"));
		assertFalse(names.contains("Mapnik"));
		assertEquals("Custom map \u25cf Custom server", get(lv, row(lv, "Gold"), "line2"));
		assertEquals("Custom map", get(lv, row(lv, "Plain"), "line2"));
		assertTrue(row(lv, "Custom Maps") < row(lv, "Gold"));
		assertEquals("SQLite Database \u25cf 2 KB", get(lv, row(lv, "area"), "line2"));
		assertEquals("mbtiles file \u25cf 1 B", get(lv, row(lv, "world"), "line2"));
		assertTrue(row(lv, "Locus Atlases") < row(lv, "world"));
		assertEquals(names.indexOf("area"), names.lastIndexOf("area"));

		tap(lv, "Custom Maps", 300);
		assertFalse(c.get().isFinishing());

		tap(lv, "OSM Mapnik", 10);
		tap(lv, "Esri Topo", 10);
		tap(lv, "area", 10);
		tap(lv, "world", 10);
		assertEquals(c.get().getString(R.string.symb_favorite), get(lv, row(lv, "OSM Mapnik"), "favorite"));
		assertEquals(c.get().getString(R.string.symb_not_favorite), get(lv, row(lv, "Esri Topo"), "favorite"));
		assertEquals(c.get().getString(R.string.symb_square), get(lv, row(lv, "area"), "favorite"));
		assertEquals(c.get().getString(R.string.symb_square_selected), get(lv, row(lv, "world"), "favorite"));

		c.pause();
		assertEquals("My Maps\nOSM Mapnik\n", read("Maverick/tiles/favorites.lst"));
		assertEquals(file("Locus/maps/world.mbtiles").getPath(),
				PreferenceManager.getDefaultSharedPreferences(c.get()).getString("atlas", null));
	}

	@Test
	public void tappingSourceOrAtlasTextSwitchesMain() throws Exception {
		write("Maverick/maps/area.sqlitedb", "x");
		Main main = startMain();
		ActivityController<MapManager> c = open(main, R.id.cmd_maps);
		tap(list(c), "Esri Topo", 300);
		assertTrue(c.get().isFinishing());
		assertEquals(9, shadowOf(c.get()).getResultCode());
		c.pause();
		deliver(main, c.get());
		assertTrue(screen(main), screen(main).contains("Map: Esri Topo\n"));

		c = open(main, R.id.cmd_maps);
		tap(list(c), "area", 300);
		assertEquals(10, shadowOf(c.get()).getResultCode());
		c.pause();
		deliver(main, c.get());
		assertTrue(screen(main), screen(main).contains("Atlas: " + file("Maverick/maps/area.sqlitedb")));
	}

	@Test
	public void overlaysListFavoritesAndFoldersAndSwitchMain() throws Exception {
		write("Maverick/overlays/favorites.lst", "OpenSeaMap\n");
		file("Maverick/overlays/Trails").mkdirs();
		write("Maverick/maps/area.sqlitedb", "x");
		Main main = startMain();
		ActivityController<MapManager> c = open(main, R.id.cmd_overlays);
		ListView lv = list(c);
		assertEquals("OpenSeaMap", names(lv).get(0));
		assertEquals("Custom map", get(lv, row(lv, "Trails"), "line2"));
		assertFalse(names(lv).contains("Atlases"));
		assertFalse(names(lv).contains("area"));

		tap(lv, "Lonvia MTB", 300);
		assertEquals(9, shadowOf(c.get()).getResultCode());
		c.pause();
		deliver(main, c.get());
		assertTrue(screen(main), screen(main).contains("Map: Mapnik\nOverlay: Lonvia MTB\n"));
	}

	@Test
	public void longPressOpensPropertiesWithFolderReadOnlyForBuiltIns() throws Exception {
		file("Maverick/overlays/Trails").mkdirs();
		ActivityController<MapManager> c = open(startMain(), R.id.cmd_overlays);
		ListView lv = list(c);

		hold(lv, "Lonvia Hiking");
		assertFalse(c.get().isFinishing());
		assertEquals(0, shadowOf(c.get()).getResultCode());
		Dialog dlg = ShadowDialog.getLatestDialog();
		EditText folder = (EditText) dlg.findViewById(R.id.edMapFolder);
		assertTrue(dlg.isShowing());
		assertEquals("Lonvia Hiking", folder.getText().toString());
		assertFalse(folder.isEnabled());

		hold(lv, "Trails");
		folder = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edMapFolder);
		assertEquals("Trails", folder.getText().toString());
		assertTrue(folder.isEnabled());
	}
}

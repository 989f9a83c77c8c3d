/*
 * An activity that lists map or overlay sources, depending on the "type" intent extra, and lets
 * the user pick one, mark favorites or choose an atlas file. onResume takes the current atlas from
 * Main, rebuilds the row list and binds a new SimpleAdapter to it. A tap uses the x position saved
 * by the touch listener: past the symbol column it returns the row with result code 9 or 10 and
 * finishes, otherwise it toggles that row's favorite or atlas symbol in place. onPause writes the
 * favorites to a file and the chosen atlas to default shared preferences. The favorites list is
 * the same object Main holds, so edits here change Main's list directly.
 */
package com.dornefen.maverick.full;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.dornefen.maverick.full.model.MapSource;
import com.dornefen.maverick.full.model.OverlaySource;
import com.dornefen.maverick.full.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows are rebuilt on every resume, so symbol changes made by taps last only until then unless
 * they are also stored in favorites or atlas.
 */
public class MapManager extends ActionBarActivity implements AdapterView.OnItemClickListener {

	/**
	 * Holds the same list object as Main.mapSourcesFavorites or Main.overlaySourcesFavorites,
	 * never a copy; its order sets the order of the favorite rows at the top.
	 */
	private ArrayList<String> favorites;
	/**
	 * mType is also the subfolder name under Maverick; atlas is the chosen atlas path, or "" once
	 * it is deselected, and onPause stores it.
	 */
	private String mType, atlas;
	private boolean isMap;
	/**
	 * Each row maps line1 (title), line2 (subtitle), folder (empty for headers and placeholders)
	 * and favorite (the symbol in the third column); built-in rows also carry "internal".
	 */
	ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	private ListView lv;
	private SimpleAdapter adapter;
	/**
	 * scaleUI is the display density; mClickX is the x, in pixels, of the last finger release on
	 * the list.
	 */
	private float scaleUI, mClickX;

	// ==============================================================================================
	private void RebuildList() {
		// Cleared first because onResume calls this on every resume and rows would otherwise pile
		// up.
		list.clear();

		// A null Main.waypoints leaves the list empty and skips every section below.
		if (Main.waypoints == null)
			return;
		// Check internal MapSources
		String[][] knownSources;
		if (isMap)
			knownSources = MapSource.maps;
		else
			knownSources = OverlaySource.maps;
		// Each built-in entry is read as {folder, name, description}.
		for (int i = 0; i < knownSources.length; i++) {
			HashMap<String, String> item = new HashMap<String, String>();
			item.put("line1", knownSources[i][1]);
			item.put("line2", knownSources[i][2]);
			item.put("folder", knownSources[i][0]);
			item.put("favorite", getString(R.string.symb_not_favorite));
			item.put("internal", "true");
			list.add(item);
		}
		// Order maps based on favorites
		for (int i = 0; i < favorites.size(); i++) {
			// Each favorite is put at index i, so favorites lead the list in saved order; a
			// matching built-in row is removed first so it appears once. Example: built-ins A, B,
			// C with favorites [C] gives C, A, B.
			String mapName = favorites.get(i);
			String description = getString(R.string.custom_map);
			// Get the description if necessary
			for (int j = 0; j < list.size(); j++) {
				// Names are matched ignoring case; a favorite with no built-in match keeps the
				// custom_map description.
				if (list.get(j).get("line1").equalsIgnoreCase(mapName)) {
					list.remove(j);
					if (isMap)
						description = MapSource.getMapByName(mapName)[2];
					else
						description = OverlaySource.getMapByName(mapName)[2];
					break;
				}
			}
			HashMap<String, String> item = new HashMap<String, String>();
			item.put("line1", mapName);
			item.put("line2", description);
			if (isMap)
				item.put("folder", MapSource.getFolderByName(mapName));
			else
				item.put("folder", OverlaySource.getFolderByName(mapName));
			item.put("favorite", getString(R.string.symb_favorite));
			list.add(i, item);
		}
		// --------------------------------------
		// Custom section
		HashMap<String, String> item = new HashMap<String, String>();
		// Header row; its empty folder makes onItemClick ignore taps on it.
		item.put("line1", "Custom Maps");
		item.put("line2", "User-created folders are listed below");
		item.put("folder", "");
		item.put("favorite", "\u2756");
		list.add(item);

		// Check external MapSources
		int customCount = 0;
		// The folder is created when missing; listFiles can still return null, which the check
		// below covers.
		File typeDir = new File(Main.root + "/Maverick/" + mType);
		if (!typeDir.exists()) {
			typeDir.mkdirs();
		}
		File[] folders = typeDir.listFiles();
		if (folders != null) {
			for (int i = 0; i < folders.length; i++) {
				// Only subdirectories become rows; plain files here are ignored.
				if (folders[i].isDirectory()) // Check for a custom server definition
				{
					boolean mHasCustomServer = false;
					// Only the presence of mapserver.txt is checked; its content is not read here.
					File serverFile = new File(folders[i], "mapserver.txt");
					if (serverFile.exists()) {
						mHasCustomServer = true;
					}
					// Check to see if its already in the list
					boolean found = false;
					// Every row added so far is checked, favorites and built-ins included,
					// ignoring case. A match only gains the custom server mark and is not counted,
					// so customCount counts new folder rows only.
					for (int j = 0; j < list.size(); j++) {
						if (list.get(j).get("folder")
								.equalsIgnoreCase(folders[i].getName())) {
							if (mHasCustomServer)
								list.get(j).put(
										"line2",
										list.get(j).get("line2")
												+ " \u25cf Custom server");
							found = true;
							break;
						}
					}
					if (!found) {
						HashMap<String, String> mapItem = new HashMap<String, String>();
						String serverMark = "";
						if (mHasCustomServer)
							serverMark = " \u25cf Custom server";
						mapItem.put("line1", folders[i].getName());
						mapItem.put("line2",
								getString(R.string.custom_map) + serverMark);
						mapItem.put("folder", folders[i].getName());
						mapItem.put("favorite",
								getString(R.string.symb_not_favorite));
						list.add(mapItem);
						customCount++;
					}
				}
			}
		}
		// Placeholder when no custom folders were found
		if (customCount == 0) {
			// Its empty folder keeps this placeholder from being picked.
			HashMap<String, String> mapItem = new HashMap<String, String>();
			mapItem.put("line1", "No folders");
			mapItem.put("line2", "Copy maps to to maverick/" + mType);
			mapItem.put("folder", "");
			mapItem.put("favorite", "");
			list.add(mapItem);
		}

		// ==========================================================================
		// Check maps are available
		if (isMap) {
			// Atlases
			HashMap<String, String> atlasItem = new HashMap<String, String>();
			atlasItem.put("line1", "Atlases");
			atlasItem.put("line2", "Maverick/maps");
			atlasItem.put("folder", "");
			atlasItem.put("favorite", "\u2756");
			// Atlas headers show the same symbol as the custom header, so tapping them stays inert
			// because folder is empty.
			list.add(atlasItem);
			// Check mapsDir
			File mapsDir = new File(Main.root + "/Maverick/maps");
			if (!mapsDir.exists()) {
				mapsDir.mkdirs();
			}
			File[] files = mapsDir.listFiles();
			// The null test in the loop condition skips the loop when listFiles fails.
			for (int i = 0; files != null && i < files.length; i++) {
				if (files[i].isFile()) {
					String file = files[i].getName();
					// SQLite journal files sit beside their databases and are not maps themselves.
					if (file.endsWith(".sqlitedb-journal"))
						continue;
					// Add to the list
					HashMap<String, String> mapItem = new HashMap<String, String>();
					mapItem.put("line1", extractFileName(file));
					mapItem.put(
							"line2",
							getFileType(file) + " \u25cf "
									+ Utils.bytes2string(files[i].length()));
					// The full path contains "/", which onItemClick uses to return result 10
					// instead of 9.
					mapItem.put("folder", mapsDir + "/" + file);
					// The row whose path equals Main.currentAtlas, ignoring case, shows the
					// selected square.
					if (Main.currentAtlas != null
							&& Main.currentAtlas.equalsIgnoreCase(mapsDir + "/"
									+ file)) {
						mapItem.put("favorite",
								getString(R.string.symb_square_selected));
					} else
						mapItem.put("favorite", getString(R.string.symb_square));
					list.add(mapItem);
				}
			}
			// Locus dir
			File locusDir = new File(Main.root + "/Locus/maps");
			// Unlike the Maverick folders, the Locus folder is never created; the section appears
			// only if it already exists.
			if (locusDir.exists()) {
				// Atlases
				HashMap<String, String> atlasItem2 = new HashMap<String, String>();
				atlasItem2.put("line1", "Locus Atlases");
				atlasItem2.put("line2", "Locus/maps");
				atlasItem2.put("folder", "");
				atlasItem2.put("favorite", "\u2756");
				list.add(atlasItem2);
				// List files
				File[] locusFiles = locusDir.listFiles();
				for (int i = 0; locusFiles != null && i < locusFiles.length; i++) {
					if (locusFiles[i].isFile()) {
						String file = locusFiles[i].getName();
						if (file.endsWith(".sqlitedb-journal"))
							continue;
						// Add to the list
						HashMap<String, String> mapItem = new HashMap<String, String>();
						mapItem.put("line1", extractFileName(file));
						mapItem.put(
								"line2",
								getFileType(file) + " \u25cf "
										+ Utils.bytes2string(locusFiles[i]
												.length()));
						mapItem.put("folder", locusDir + "/" + file);
						if (Main.currentAtlas != null
								&& Main.currentAtlas
										.equalsIgnoreCase(locusDir
												+ "/" + file)) {
							mapItem.put("favorite",
									getString(R.string.symb_square_selected));
						} else
							mapItem.put("favorite", getString(R.string.symb_square));
						list.add(mapItem);
					}
				}
			}
		}
	}

	// ----------------------------------------------------------------------------------------------------------------------
	private String extractFileName(String txt) {
		// Drops only the last extension: "world.v2.sqlitedb" gives "world.v2", and a name with no
		// dot comes back unchanged.
		if (txt.contains("."))
			return txt.substring(0, txt.lastIndexOf("."));
		else
			return txt;
	}

	// ----------------------------------------------------------------
	private String getFileType(String txt) {
		// Example: "topo.mbtiles" gives "mbtiles file", "a.db" gives "SQLite Database" and
		// "readme" gives "Unknown file".
		if (txt.endsWith(".sqlitedb") || txt.endsWith(".db"))
			return "SQLite Database";
		else {
			if (txt.contains("."))
				return txt.substring(txt.lastIndexOf(".") + 1) + " file";
			else
				return "Unknown file";
		}
	}

	// ----------------------------------------------------------------
	void mapProperties(final HashMap<String, String> item) {
		final Dialog dlg = new Dialog(this);
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.setContentView(R.layout.map_properties);

		final EditText folder = (EditText) dlg.findViewById(R.id.edMapFolder);
		folder.setText(item.get("folder"));
		// Rows built from internal sources show their folder read-only; the others are editable.
		if (item.containsKey("internal"))
			folder.setEnabled(false);
		else
			folder.setEnabled(true);

		// Show the dialog
		dlg.show();
	}

	// ==============================================================================================
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The "type" extra must be present; any value other than MapSource.TYPE is treated as
		// overlays.
		mType = getIntent().getStringExtra("type");
		isMap = mType.equals(MapSource.TYPE);
		if (isMap)
			favorites = Main.mapSourcesFavorites;
		else
			favorites = Main.overlaySourcesFavorites;

		setContentView(R.layout.map_manager);
		Utils.setActionBarText(this, getSupportActionBar(), "Map Sources",
				Utils.getNiceRoot(Main.root) + "/Maverick/" + mType);

		// Reference to the list
		lv = (ListView) findViewById(R.id.list);
		lv.setOnItemClickListener(this);
		// A long press opens the properties and is taken as handled, so its release picks no row
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// A null menu is passed because onCreateContextMenu reads only menuInfo.
				onCreateContextMenu(null, parent, new AdapterView.AdapterContextMenuInfo(view, position, id));
				return true;
			}
		});
		// Density turns the 64 dp symbol column width into pixels for the tap test.
		scaleUI = this.getResources().getDisplayMetrics().density;
		// Remember where the last touch ended to tell the symbol column from the text
		lv.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					mClickX = event.getX();
					break;
				}
				// Returning false leaves the touch to the ListView, so the item click still fires
				// after mClickX is set.
				return false;
			}
		});
	}

	// ==============================================================================================
	// Context menu
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// adapter is set in onResume, so it exists before any context menu opens.
		HashMap<String, String> item = (HashMap<String, String>) adapter
				.getItem(info.position);
		mapProperties(item);
	}

	// Once an item is clicked
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// The adapter wraps list directly, so the position indexes the same row.
		HashMap<String, String> item = list.get(position);
		String folder = item.get("folder");
		String file = item.get("line1");
		String favorite = item.get("favorite");
		// Headers and placeholders have an empty folder and do nothing when tapped.
		if (folder.equals(""))
			return;

		// Check if click was on the text
		if (mClickX > 64 * scaleUI) {
			// Example: at density 2.0 the limit is 128 px, so a release at x=200 returns the row
			// and one at x=50 toggles its symbol.
			Bundle bun = new Bundle(); // Load up data
			bun.putString("map", folder);
			bun.putBoolean("isMap", isMap);
			Intent intentMessage = new Intent();
			intentMessage.putExtras(bun);
			// Atlas rows store a full path and return 10; folder rows return 9.
			if (folder.contains("/")) // Atlas
			{
				atlas = folder;
				this.setResult(10, intentMessage);
			} else
				// Should just be a map
				this.setResult(9, intentMessage);
			this.finish(); // Closes activity

		} else {// Check if click was on the left: favorite
			// Check if atlas selection
			if (favorite.equals(getString(R.string.symb_square_selected))) { // Already selected
				// Set symbol to unselected
				atlas = "";
				// Deselecting clears atlas, so onPause stores "" as the atlas.
				item.put("favorite", getString(R.string.symb_square));
			} else if (favorite.equals(getString(R.string.symb_square))) { // Atlas not selected
				// Set
				atlas = folder;
				// Set all others to default symbol
				for (int i = 0; i < list.size(); i++) {
					// Every other selected square is cleared first, so only one atlas is marked at
					// a time.
					HashMap<String, String> item2 = list.get(i);
					if (item2.get("favorite").equals(
							getString(R.string.symb_square_selected))) {
						item2.put("favorite", getString(R.string.symb_square));
					}
				}
				item.put("favorite", getString(R.string.symb_square_selected));
			} else if (favorite.equals(getString(R.string.symb_favorite))) { // Map selection
				// The row keeps its place and only its symbol changes; it leaves the top on the
				// next rebuild.
				favorites.remove(favorites.indexOf(file));
				item.put("favorite", getString(R.string.symb_not_favorite));

			} else if (favorite.equals(getString(R.string.symb_not_favorite))) { // Map selection
				// Appended at the end, so on the next rebuild it becomes the last favorite row.
				favorites.add(file);
				item.put("favorite", getString(R.string.symb_favorite));
			}
			// The rows were changed in place, so the adapter must redraw them.
			adapter.notifyDataSetChanged();
		}
	}

	// ==============================================================================================
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home)
			finish();
		return super.onOptionsItemSelected(item);
	}

	// ==============================================================================================
	@Override
	protected void onPause() {
		// Favorites are saved to Maverick/<type>/favorites.lst on every pause, whether or not they
		// changed.
		Utils.saveListAsFile(favorites, Main.root + "/Maverick/" + mType
				+ "/favorites.lst");
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		// commit writes at once; "atlas" holds "" after a deselect, or whatever atlas held when
		// the screen was left.
		editor.putString("atlas", atlas);
		editor.commit();
		super.onPause();
	}

	// ==============================================================================================
	@Override
	protected void onResume() {
		// Each resume starts from Main.currentAtlas, dropping any choice made before the pause.
		atlas = Main.currentAtlas;
		super.onResume();
		RebuildList();
		// A new adapter maps line1, line2 and favorite to the row's three text views;
		// onCreateContextMenu and onItemClick rely on it existing.
		adapter = new SimpleAdapter(this, list, R.layout.two_line_row_wps,
				new String[] { "line1", "line2", "favorite" }, new int[] {
						R.id.txt, R.id.text2, R.id.text3 });
		lv.setAdapter(adapter);
	}
}

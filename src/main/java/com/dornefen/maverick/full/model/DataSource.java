package com.dornefen.maverick.full.model;

import android.content.Context;

import com.dornefen.maverick.full.Main;

/**
 * Base of MapSource and OverlaySource: one row of a source table (folder, name, locality, tile
 * expression, extension, max zoom, tile size), and where its tiles are kept.
 */
public class DataSource {

	public String folder;
	protected String extension = "png";

	public DataSource() {
	}

	/**
	 * Finds the row of map by folder or by name, ignoring case. A map that is in no row is a
	 * custom folder under Maverick/<type>.
	 */
	public DataSource(Context c, String map, String[][] maps, String type) {
		folder = map;
		for (String[] row : maps) {
			if (row[0].equalsIgnoreCase(map) || row[1].equalsIgnoreCase(map)) {
				folder = row[0];
				extension = row[4];
				break;
			}
		}
	}

	/**
	 * The tile's file: root/Maverick/<type>/<folder>/<zoom>/<x>/<y>.<extension>.
	 */
	public String getTileFileString(int[] tile, int zoom, String type) {
		return Main.root + "/Maverick/" + type + "/" + folder + "/" + zoom + "/" + tile[0] + "/" + tile[1] + "."
				+ extension;
	}
}

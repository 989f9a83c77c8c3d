/*
 * Keeps the table of overlay tile sources, in the same seven-column layout as MapSource, and looks
 * rows up by display name the same way. The constructors and getTileFileString hand the work to
 * DataSource with the "overlays" type key.
 */
package com.dornefen.maverick.full.model;

import android.content.Context;

public class OverlaySource extends DataSource {

	public static String TYPE = "overlays";

	// 0 - Folder Name, 1 - Map Name, 2 - Map Locality, 3 - Tile Source Expression, 4 - Extension, 5 - Max Zoom, 6 - Tile Size
	public static String[][] maps = {
		{	"None",                "None",                 "",            "~~~blank~~~{z}/{x}/{y}", 				  "png",  "25",  "1"},
		{	"Lonvia Hiking",             "Lonvia Hiking",              "Europe",             "http://tile.lonvia.de/hiking/{z}/{x}/{y}.png",             "png", "16", "1"},
		{	"Lonvia Cycling",             "Lonvia Cycling",              "Europe",             "http://tile.lonvia.de/cycling/{z}/{x}/{y}.png",             "png", "16", "1"},
		{	"Lonvia MTB",             "Lonvia MTB",              "Europe",             "http://tile.lonvia.de/mtb/{z}/{x}/{y}.png",             "png", "16", "1"},
		{	"OSM Labels",             "OSM Labels",              "World",              "http://{server}.www.toolserver.org/tiles/osm-labels-en/{z}/{x}/{y}.png", "png", "20", "1"},
		{	"OpenSeaMap",		 "OpenSeaMap",      "World",              "http://tiles.openseamap.org/seamark/{z}/{x}/{y}.png",      "png", "17", "1"}
	};

	/**
	 * Builds a source without context or table, setting the folder of the "None" row directly
	 * instead of looking a name up.
	 */
	public OverlaySource() {
		super();
		this.folder = "None";
	}
	
	public OverlaySource(Context c, String map) {
		super(c, map, maps, TYPE);
	}

	public static String getFolderByName(String name) {
		for (int i = 0; i < maps.length; i++) {
			if (maps[i][1].equalsIgnoreCase(name)) {
				name = maps[i][0];
				break;
			}
		}

		return name;
	}
	
	/**
	 * Same contract as the MapSource lookup: a match returns the shared table row itself, an
	 * unknown name a one-element array.
	 */
	public static String[] getMapByName(String name) {

		for (int i = 0; i < maps.length; i++) {
			if (maps[i][1].equalsIgnoreCase(name)) {
				return maps[i];
			}
		}

		return new String[] { name }; // unknown overlay: only the name is returned
	}

	public String getTileFileString(int[] aTile, int zoom) {
		return super.getTileFileString(aTile, zoom, TYPE);
	}
	
}

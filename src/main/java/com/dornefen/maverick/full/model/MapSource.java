/*
 * Holds a fixed table of base-map tile sources and looks rows up by their display name. Each row
 * has seven string columns, named in the header comment. The constructor hands the whole table and
 * the type key "tiles" to DataSource, which does the per-instance work, and tile file names also
 * come from the parent with this class adding only its key. The two static lookups scan the same
 * table without an instance, so a name can be turned into a folder or a full row before any source
 * is built.
 */
package com.dornefen.maverick.full.model;

import android.content.Context;

public class MapSource extends DataSource {


	/**
	 * Type key passed to DataSource by both the constructor and getTileFileString; OverlaySource
	 * passes "overlays" in the same places, so the two kinds of source share the parent code and
	 * differ in this value.
	 */
	public static String TYPE = "tiles";
	
	/**
	 * The static lookups match column 1 case-insensitively and keep the first match, so a new row
	 * needs a display name not already in use or it can never be found. Max zoom and tile size are
	 * strings like every other column and must be parsed by whoever reads them. Coordinate order
	 * differs between rows, some expressions using {z}/{x}/{y}, others {z}/{y}/{x} or query
	 * parameters, so each row's expression alone fixes where a tile's numbers go.
	 */
	public static String[][] maps = {
		// 0 - Folder Name       1 - Map Name   2 - Map Locality   3 - Tile Source Expression                                                                                                              4 - Extension 5 - Max Zoom 6 - Tile Size
		{   "Blank Map",              "Blank Map",              "",                      "~~~blank~~~{z}/{x}/{y}",                      "png", "25", "1"},
		{   "MapQuest",              "MapQuest",              "World",           "http://otile{stripe1}.mqcdn.com/tiles/1.0.0/osm/{z}/{x}/{y}.png", "png", "18", "1"},
		{   "MapQuest Open Aerial",  "MapQuest Open Aerial",  "World",           "http://oatile{stripe}.mqcdn.com/tiles/1.0.0/sat/{z}/{x}/{y}.jpg",  "jpg", "20", "1"},
		
		{   "Mapnik",                "OSM Mapnik",            "World",           "http://{server}.tile.openstreetmap.org/{z}/{x}/{y}.png",           "png", "18", "1"},
		{   "Osmarender",            "OSM Osmarenderer",      "World",           "http://tah.openstreetmap.org/Tiles/tile/{z}/{x}/{y}.png",          "png", "17", "1"},
		{   "OSMPublicTransport",    "OSM Public Transport",  "World",           "http://{server}.tile2.opencyclemap.org/transport/{z}/{x}/{y}.png", "png", "18", "1"},
		{   "OSM Cycle Map",         "OSM Cycle Map",         "World",           "http://{server}.tile.opencyclemap.org/cycle/{z}/{x}/{y}.png",      "png", "17", "1"},	
		{   "HikeBikeMap",           "Hike and Bike",         "World",           "http://{server}.tiles.wmflabs.org/hikebike/{z}/{x}/{y}.png",       "png", "17", "1"},
		
		{   "National Geographics",  "National Geographic",   "World",           "http://services.arcgisonline.com/ArcGIS/rest/services/NatGeo_World_Map/MapServer/tile/{z}/{y}/{x}?blankTile=false",           "jpg", "20", "1"},
		{   "Esri Topo",             "Esri Topo",             "World",           "http://services.arcgisonline.com/ArcGIS/rest/services/World_Topo_Map/MapServer/tile/{z}/{y}/{x}?blankTile=false",           "jpg", "20", "1"},
		{   "Esri Physical",         "Esri Physical",         "World",           "http://services.arcgisonline.com/ArcGIS/rest/services/World_Physical_Map/MapServer/tile/{z}/{y}/{x}?blankTile=false",           "jpg", "20", "1"},
		{   "Esri Imagery",          "Esri Imagery",          "World",           "http://services.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/{z}/{y}/{x}?blankTile=false",           "jpg", "20", "1"},
		{   "Esri Shaded Relief",    "Esri Shaded Relief",    "World",           "http://services.arcgisonline.com/ArcGIS/rest/services/World_Shaded_Relief/MapServer/tile/{z}/{y}/{x}?blankTile=false",           "jpg", "20", "1"},
		
		{   "Ovi Maps",              "Nokia Maps",            "World",           "http://maptile.maps.svc.ovi.com/maptiler/maptile/newest/normal.day/{z}/{x}/{y}/256/png8",           "png", "18", "1"},
		{   "Ovi Maps Satellite",    "Nokia Maps Satellite",  "World",           "http://maptile.maps.svc.ovi.com/maptiler/maptile/newest/satellite.day/{z}/{x}/{y}/256/png8",           "png", "18", "1"},
		
		{   "Wikimapia",             "Wikimapia",             "World",           "http://i{w}.wikimapia.org/?x={x}&y={y}&zoom={z}", "png", "20", "1"},
		{   "Esri Oceans",           "Esri Oceans",           "World",           "http://services.arcgisonline.com/ArcGIS/rest/services/Ocean_Basemap/MapServer/tile/{z}/{y}/{x}/",           "jpg", "20", "1"},
		{   "Esri USA Topo",         "Esri USA Topo",         "United States",   "http://services.arcgisonline.com/ArcGIS/rest/services/USA_Topo_Maps/MapServer/tile/{z}/{y}/{x}/",           "jpg", "20", "1"},
		{   "USGS National Topo",    "USGS National Topo",    "United States",   "http://basemap.nationalmap.gov/ArcGIS/rest/services/USGSTopo/MapServer/tile/{z}/{y}/{x}", "jpg", "15", "1"},
		
		{   "USGS National Satellite","USGS National Satellite","United States", "http://basemap.nationalmap.gov/ArcGIS/rest/services/USGSImageryOnly/MapServer/tile/{z}/{y}/{x}", "jpg", "15", "1"},
		// WMS sources use a {bbox} placeholder instead of tile coordinates
		{   "NOAA RNC Charts",        "NOAA RNC Charts",                                                                                                                        "United States",   "http://egisws02.nos.noaa.gov/ArcGIS/services/RNC/NOAA_RNC/MapServer/WMSServer?VERSION=1.3.0&REQUEST=GetMap&CRS=EPSG:3857&WIDTH=256&HEIGHT=256&LAYERS=NOAA_RNC&STYLES=&EXCEPTIONS=xml&FORMAT=image/gif&BGCOLOR=0xFEFFFF&TRANSPARENT=FALSE&{bbox}", ".gif", "20", "1"},
		{   "Canada Toporama",        "Canada Toporama",        "Canada",          "http://wms.ess-ws.nrcan.gc.ca/wms/toporama_en?version=1.1.1&request=GetMap&format=image/gif&bgcolor=0xFFFFFF&exceptions=application/vnd.ogc.se_inimage&srs=EPSG:900913&layers=limits,vegetation,builtup_areas,designated_areas,hydrography,hypsography,water_saturated_soils,landforms,constructions,road_network,railway,populated_places,structures,power_network,feature_names&{bbox}&width=256&height=256", "gif", "20", "1"},
		{   "NearMap Australia",      "NearMap Australia",      "Subscribe at nearmap.com", "http://web{stripe}.nearmap.com/maps/?hl=en&v=57&x={x}&y={y}&z={z}&nml=Vert", "png", "21", "1"},
		{   "New Zealand Topo",       "New Zealand Topo",       "New Zealand",     "http://nz1.nztopomaps.com/{z}/{x}/{nzy}.png", "png", "20", "1"},
		{   "OutdoorActive",          "OutdoorActive",          "Europe",          "http://s{stripe}.outdooractive.com/map/AlpsteinSummer/{z}/{x}/{y}.png", "png", "17", "1"},
		{   "UMP-pcPL",               "UMP-pcPL",               "Poland",          "http://{stripe}.tiles.ump.waw.pl/ump_tiles/{z}/{x}/{y}.png", "png", "18", "1"},
		{   "Trail.pl Tourist",       "Trail.pl Tourist",       "Poland",          "http://{server}.osm.trail.pl/{z}/{x}/{y}.png", "png", "18", "1"},
		{   "Trail.pl Terrain",       "Trail.pl Terrain",       "Poland",          "http://{server}.tiles.trail.pl/terrain/{z}/{x}/{y}.png", "png", "18", "1"},
		{   "Statkart Topo 2",        "Statkart Topo 2",        "Norway",          "http://opencache.statkart.no/gatekeeper/gk/gk.open_gmaps?layers=topo2&zoom={z}&x={x}&y={y}", "png", "20", "1"},
		{   "Statkart Topo Raster",   "Statkart Topo Raster",   "Norway",          "http://opencache.statkart.no/gatekeeper/gk/gk.open_gmaps?layers=toporaster2&zoom={z}&x={x}&y={y}", "png", "20", "1"},
		{   "Statkart Sea",           "Statkart Sea",           "Norway",          "http://opencache.statkart.no/gatekeeper/gk/gk.open_gmaps?layers=sjo_hovedkart2&zoom={z}&x={x}&y={y}", "png", "20", "1"},

		{   "Yandex Maps",            "Yandex Maps",        "Russia",          "http://vec0{stripe}.maps.yandex.net/tiles?l=map&v=4.10.1&x={x}&y={y}&z={z}", "png", "17", "2"},
		{   "Yandex Sat",             "Yandex Sattellite",        "Russia",          "http://sat0{stripe}.maps.yandex.net/tiles?l=sat&v=3.141.0&x={x}&y={y}&z={z}", "jpg", "19", "2"},
		{   "Yandex Public",          "Yandex Public Map",        "Russia",          "http://0{stripe}.wvec.maps.yandex.net/?l=wmap&x={x}&y={y}&z={z}", "jpg", "19", "2"},

		{	"GSI Standard", "GSI Standard",		"Japan", "http://cyberjapandata.gsi.go.jp/xyz/std2012/{z}/{x}/{y}.png", "png", "18", "1"},
		{	"GSI Colored", "GSI Colored",		"Japan", "http://cyberjapandata.gsi.go.jp/xyz/transparent2012/{z}/{x}/{y}.png", "png", "18", "1"},
		{	"GSI English", "GSI English",		"Japan", "http://cyberjapandata.gsi.go.jp/xyz/english/{z}/{x}/{y}.png", "png", "18", "1"},
	};

	/**
	 * Passes the map name with this class's table and type key to the parent, so which row the
	 * name selects, and what an unknown name leads to, is decided there.
	 */
	public MapSource(Context c, String map) {
		super(c, map, maps, TYPE);
	}

	/**
	 * Turns a display name (column 1) into its folder name (column 0) by a linear,
	 * case-insensitive scan; for example "osm mapnik" matches the row "OSM Mapnik" and returns
	 * "Mapnik". With no match the argument comes back unchanged, so "Mapnik" itself also returns
	 * "Mapnik", and a null name matches no row and returns null.
	 */
	public static String getFolderByName(String name) {

		for (int i = 0; i < maps.length; i++) {
			if (maps[i][1].equalsIgnoreCase(name)) {
				// Reuses the parameter as the result; the break keeps the first matching row if
				// display names repeat.
				name = maps[i][0];
				break;
			}
		}

		return name;
	}
	
	
	/**
	 * Returns the table row itself, not a copy, so writing into the returned array changes the
	 * shared table seen by later lookups. A matched row has seven entries while the fallback has
	 * one, so callers must check the length before reading past index 0; for example
	 * getMapByName("nothing") yields {"nothing"}, and reading index 3 of it throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static String[] getMapByName(String name) {

		for (int i = 0; i < maps.length; i++) {
			if (maps[i][1].equalsIgnoreCase(name)) {
				return maps[i];
			}
		}

		return new String[] { name }; // unknown map: only the name is returned
	}


	/**
	 * Forwards to the parent's three-argument version with the "tiles" key, so callers supply only
	 * the tile and zoom; the layout of aTile and the form of the result are defined by DataSource.
	 */
	public String getTileFileString(int[] aTile, int zoom) {
		return super.getTileFileString(aTile, zoom, TYPE);
	}
}

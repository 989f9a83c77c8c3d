/*
 * Holds the points of one GPS track in memory and keeps its file and a one-row summary in a SQLite
 * table in step. Points arrive either from newLocation while recording or from loadTrack, which
 * parses GPX, KML, NMEA-style LOG/TXT or PLT files. Both paths go through add, which links the
 * previous point, grows the bounds and refreshes lastPoint. While recording, writeSection moves
 * buffered points into the GPX file by overwriting its closing tags, then empties the list but
 * keeps lastPoint, so distance and spacing checks carry on. The summary row is read by loadFromDB
 * and written by saveToDB, and init must run first because it sets the folders and spacing limits
 * that loading, saving and recording use.
 */
package com.dornefen.maverick.full.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.preference.PreferenceManager;

import com.dornefen.maverick.full.util.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class Track extends ArrayList<TrackPoint> {
	
	private static final String 	tag			= "Maverick.Track";
	
	public static final int 		TRACK 		= 0;
	public static final int 		TRACKBACK 	= 1;
	
	/**
	 * Format codes index both extensions and mimeTypes; EXT_LAST is the highest index getExt
	 * checks.
	 */
	public static final int 		GPX = 0, 			KML = 1, 		LOG = 2, 		TXT = 3, 			PLT = 4, 			EXT_LAST = 4;	

	public static final String[] 	extensions 	= { ".gpx", 		".kml", 		".log", 	".txt", 		".plt" };
	public static final String[] 	mimeTypes 	= { "application/gpx", "application/kml", "text/plain", "text/plain", 	"application/plt" };

	public static boolean canOpenExt(String filename){
		return (getExt(filename) != -1);
	}

	/**
	 * Returns the index of the first extension the lower-cased name ends with, e.g. "Run.GPX"
	 * gives GPX (0) and "a.txt" gives TXT (3); null or any other ending gives -1.
	 */
	public static int getExt(String filename) {
		if(filename != null)
			for (int i=0; i<=EXT_LAST; i++) 
				if (filename.toLowerCase().endsWith(extensions[i])) return i;
		return -1;
	}

	/**
	 * Unknown or null names fall back to the GPX type; LOG and TXT share text/plain.
	 */
	public static String getMimeType(String filename) {
		int iType = Track.getExt(filename);
		if (iType <= -1){ 
			iType = GPX; 	// Set to default ext if none detected
		}
		return mimeTypes[iType];
	} 

	private static final String SQL_TABLE_V2 = "CREATE TABLE tracks (name TEXT PRIMARY KEY UNIQUE, duration INTEGER, distance REAL, topspeed REAL, latitude REAL, longitude REAL );";

	/**
	 * Opens or creates the database under r/Maverick, creating the tracks table when sqlite_master
	 * has no entry for it, or adding the latitude and longitude columns when the stored CREATE
	 * statement lacks them; callers close the returned database after use.
	 */
	public static SQLiteDatabase openDB(File r) {
		SQLiteDatabase myDB = null;
		try {
			myDB = SQLiteDatabase.openDatabase(r + "/Maverick/maverick.db", null, SQLiteDatabase.OPEN_READWRITE
					| SQLiteDatabase.CREATE_IF_NECESSARY);
			Cursor c= myDB.query("sqlite_master", new String[] {"name", "sql"}, "name = 'tracks'", null, "", null, null, null);
			if (!c.moveToFirst()) {
				myDB.execSQL(SQL_TABLE_V2);
			} else {
				String sql = c.getString(c.getColumnIndex("sql"));
				if (!sql.contains("latitude")) {
					myDB.execSQL("ALTER TABLE tracks ADD COLUMN latitude REAL;");
					myDB.execSQL("ALTER TABLE tracks ADD COLUMN longitude REAL;");
				}
			}
			c.close();

		} catch (SQLException e) {
			// could not create/open DB - null is returned to the caller
			myDB = null;
		}
		return myDB;
	}

	private static final long serialVersionUID 		= 1L;

	private int iTrackGap = 200;  									// Min # of meters b/w points to consider a segment is a GAP
	/**
	 * Seconds; newLocation multiplies by 1000 to compare with fix times in milliseconds.
	 */
	private int iMinTimeBetweenPts;
	/**
	 * Meters a new fix must lie beyond the last point before it is added.
	 */
	private int iMinDistBetweenPts;
	/**
	 * Number of buffered points at which writeSection writes them to the file.
	 */
	private int iTrackBufferSize;
	
	private long 			startTime, elapsedTime;					// elapsedTime = prior accumulated time before Track started/Recording
	private boolean 		recording, 								// Set to true after Track.start() called
					loading,
					reloaded;

	/**
	 * Highest speed below 120 seen by newLocation; clear does not reset it.
	 */
	private float 			maxSpeed;
	private File 			root, folder; 
	private String 			name = null, 
					ext = null; 
	private final String 	cr = "\r\n";							// Line terminator for GPX output
	
	private TrackPoint 		lastPoint; 								// Track copy of last point - List.get(size-1) may cause index out of bounds error

	public Track() {
		super();
	}

	/**
	 * All four limits come from string preferences parsed with Integer.parseInt, so a non-numeric
	 * value throws NumberFormatException; the defaults are 1 s, 5 m, 50 points and 200 m.
	 */
	public void init(File myRoot, String trackDir, String defaultName, Context context) {
		root   = myRoot;
		folder = new File(myRoot, trackDir);
		name   = Utils.getFileName(defaultName);
		ext    = Utils.getFileExt(defaultName);
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		iMinTimeBetweenPts 	= Integer.parseInt(p.getString("track_min_time", "1"));
		iMinDistBetweenPts 	= Integer.parseInt(p.getString("track_min_distance", "5"));
		iTrackBufferSize 	= Integer.parseInt(p.getString("track_buffer", "50"));
		iTrackGap 			= Integer.parseInt(p.getString("track_gap", "200"));
	}

	/**
	 * Sets elapsedTime from the point timestamps and refreshes lastPoint from the last list
	 * element.
	 */
	private void recalculateDuration() {
		elapsedTime = recalculateDurationEx();
		if (size() > 0) setLastPoint(get(size() - 1));
	}

	/**
	 * Span between the first and last point times once there are more than two points, else 0;
	 * e.g. times 1000, 5000 and 9000 ms give 8000.
	 */
	private long recalculateDurationEx() {
		return 		size()>2
				? 	(get(size() - 1).getTime() - get(0).getTime())
				: 0;
	}

	/**
	 * Sentinels that any real coordinate replaces; an empty track's getBounds returns them as
	 * {9999, -9999, 9999, -9999}.
	 */
	private double 	mLatMax = -9999, mLatMin = 9999, mLonMin = 9999, mLonMax = -9999;

	/**
	 * Order is latMin, latMax, lonMin, lonMax.
	 */
	public double[] getBounds() {
		return new double[] { mLatMin, mLatMax, mLonMin, mLonMax };
	}

	// Keep track of lastPoint and the bounds while adding points
	public boolean add(TrackPoint pt) {
		// The previous point here is the track's own copy held in lastPoint, linked to the new
		// point before lastPoint moves on.
		if (lastPoint != null) lastPoint.setNext(pt);
		{
			mLatMax = Math.max(pt.getLatitude(), mLatMax);
			mLatMin = Math.min(pt.getLatitude(), mLatMin);
			mLonMax = Math.max(pt.getLongitude(), mLonMax);
			mLonMin = Math.min(pt.getLongitude(), mLonMin);
		}
		setLastPoint(pt);
		// ArrayList.add always returns true.
		return super.add(pt);
	}
	

	/**
	 * Also drops the name, so hasName and getNameExt report no track until a name is set again;
	 * elapsedTime, maxSpeed and ext are kept.
	 */
	public void clear() {
		name 	= null; 
		lastPoint = null;
		mLatMin = 9999;mLatMax = -9999;mLonMin = 9999;mLonMax = -9999; // Reset bounds
		super.clear();
	}
	
	public void clearTimer(){
		elapsedTime = 0;
	}

	private void add(Location loc, boolean isNewTrk) {
		TrackPoint pt = new TrackPoint();
		pt.set(loc);
		pt.setNewSegment(isNewTrk);
		add(pt);
	}

	/**
	 * Copies the metadata but not the points or bounds; lastPoint ends up as the same object as
	 * t's.
	 */
	public void copyInfo(Track t) {
		name 		= t.name;
		ext 		= t.ext;
		startTime 	= t.startTime;
		elapsedTime	= t.elapsedTime;
		recording 	= t.recording;
		lastPoint 	= t.lastPoint;
	}

	/**
	 * With fromStart the first numPoints points are removed, otherwise everything after the first
	 * numPoints. maxIdx is fixed before the loop, so removals don't move it: with 10 points and
	 * numPoints 4, fromStart removes index 0 four times leaving 6, the other case removes index 4
	 * six times leaving 4. numPoints must not exceed size().
	 */
	public void crop(boolean fromStart, int numPoints) {
		for (int i = 0, startIdx = fromStart ? 0 : numPoints,
				maxIdx = fromStart ? numPoints : (size() - numPoints); 
				i < maxIdx; i++)
			remove(startIdx);
		if (fromStart) {
			// The kept points' running distance starts from the new first point
			if (!isEmpty()) get(0).setDistance(0);
			// Update links
			for (int i = 1; i < size(); i++) {
				get(i-1).setNext(get(i));
			}
		}
		save(folder, GPX);
		recalculateDuration();
		saveToDB();
	}

	/**
	 * Writes the whole list as a GPX file; any other type writes nothing.
	 */
	private void save(File dir, int type) {
		switch (type) {
		case GPX: {
			// An ext such as ".gpx" maps back to GPX, so only a track loaded from another format
			// gets a new file name; a GPX track overwrites its own file.
			boolean newExt = type != getExt(ext);
			DecimalFormat coordFmt = Utils.getCoordFormat();
			SimpleDateFormat dateFmt = Utils.getTrackDateFormat();
			SimpleDateFormat timeFmt = Utils.getTrackTimeFormat();
			try {
				if (!dir.exists()) dir.mkdirs();
				File output = new File(dir, this.name + extensions[type]);
				if (newExt) {
					// Find a free file name for the converted track
					String newName = this.name;
					// The plain name is tried first, then "name (2)", "name (3)" and so on; e.g.
					// for Walk.kml with Walk.gpx taken and Walk (2).gpx free, the track becomes
					// Walk (2).
					for (int n = 2; n < 10000; n++) {
						if (!output.exists()) {
							this.name = newName;
							ext = extensions[type];
							break;
						}
						newName = this.name + " (" + n + ")";
						output = new File(dir, newName + extensions[type]);
					}
				}
				BufferedWriter writer = new BufferedWriter(new FileWriter(output), 8192);
				StringBuffer buffer = new StringBuffer();
				int pending = 0;
				boolean first = true;
				for (TrackPoint pt: this) {
					switch (type) {
					case GPX:
						// The header goes straight to the writer with the first point's time,
						// ahead of any buffered points.
						if (first) {
							first = false;
							Utils.writeHeaderGPX(writer, this.name,
									dateFmt.format(new Date(pt.getTime())) + "T" +
									timeFmt.format(new Date(pt.getTime())) + "Z", false);
						}
						Utils.writeTrackPoint(buffer, pt, coordFmt,
								dateFmt.format(pt.getTime()) + "T" +
								timeFmt.format(pt.getTime()) + "Z");
						break;
					default:
						break;
					}
					// Write out every 100 points and after the last one
					if (++pending <= 100 && indexOf(pt) != size() - 1) continue;
					writer.write(buffer.toString());
					buffer.setLength(0);
					pending = 0;
				}
				// These closing tags end the file; writeSection later relies on them being its
				// last bytes.
				writer.write(buffer.append(" </trkseg>" + cr)
						.append("</trk>" + cr)
						.append("</gpx>" + cr).toString());
				writer.flush();
				writer.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Uses the name before clear() nulls it, then resets the points, bounds and timer.
	 */
	public void delete() {
		// Remove the track file
		File file = new File(folder, getNameExt());
		if (file.exists()) file.delete();
		// Remove the DB entry
		SQLiteDatabase myDB = openDB(root);
		if (myDB != null) {
			myDB.delete("tracks", "name = ?", new String[] { getNameExt() });
			myDB.close();
		}
		clear();
		clearTimer();
	}

	/**
	 * e.g. 1500 m over 300000 ms gives 1500 / 300 = 5.0 per second before speedToStr converts it
	 * to the chosen units.
	 */
	public String getAvgSpeed(int units) {
		// Duration is in ms
		double avgSpeed = getDuration() > 0 ? getDistance() / (getDuration() / 1000.0) : 0;
		return Utils.speedToStr(avgSpeed, units);
	}

	/**
	 * lastPoint comes first because writeSection empties the list and loadFromDB may set lastPoint
	 * from the stored row, so the list's last point can be missing.
	 */
	public double getDistance() {
		return 	lastPoint != null 
				? lastPoint.getDistance() 
				: ((this.isEmpty() == false) ? get(size() - 1).getDistance() : 0);
	}

	public String getDistance(int units) {
		return  Utils.metersToString(getDistance(), units);
	}

	/**
	 * Stored elapsedTime plus the running session while recording; e.g. 60000 ms stored and
	 * started 30000 ms ago gives 90000. When that is zero or less, the span of the point times is
	 * used, or 0 with fewer than two points.
	 */
	public long getDuration() {
		long duration = elapsedTime + (recording ? System.currentTimeMillis() - startTime : 0);
		if (duration <= 0)
			duration = size()<2
					? 	0
					: (get(size()-1).getTime()-get(0).getTime());
		return duration;
	}

	// Return last TrackPoint on List or null
	public TrackPoint getLastPoint() {
		// Reads the list, not lastPoint, so it returns null right after writeSection has emptied
		// the list.
		return (isEmpty()) ? null : get(size() - 1);
	}
	
	// Get maximum speed found for this track
	public double getMaxSpeed(){
		return maxSpeed;
	}

	public String getName() {
		return name;
	}

	public String getNameExt() {
		return (name != null) ? name + ext : null;
	}

	/**
	 * Seconds from the first listed point to pt; e.g. pt 90000 ms later passes 90 to the
	 * formatter.
	 */
	public String getRelativeTime(TrackPoint pt) {
		return (size() > 1)
				? Utils.secondsToStringShort((pt.getTime()-get(0).getTime())/1000)
						: "0:00";
	}

	public boolean hasName() {
		return (name != null);
	}

	public boolean isActive(String trackNameExt) {
		return recording && named(trackNameExt);
	}
	
	// Used to query whether the Track is in the process of loading
	public boolean isLoading() {
		return loading;
	}

	// True if the last point is more than a day old
	public boolean isOld() {
		// 24*60*60*1000 is 86400000 ms, which fits in an int.
		return (!isEmpty() && (System.currentTimeMillis() - get(size() - 1).getTime() > 24 * 60 * 60 * 1000));
	}

	public boolean isRecording() {
		return recording;
	}

	// True if the last loadTrack call loaded the track that was already current
	public boolean isStartup() {
		return reloaded;
	}

	/**
	 * Needs a name and looks up the row for name+ext. elapsedTime is reset, then taken from the
	 * stored duration; when a latitude is stored, lastPoint is replaced by a point with the stored
	 * position and distance. Returns true only when a row exists; exceptions are printed, not
	 * thrown.
	 */
	public boolean loadFromDB() {
		boolean 	useDB = false;

		if( hasName() ) {
			try {
				// Initialize no. of seconds spent on track
				clearTimer();
				
				SQLiteDatabase myDB = openDB(root);
				if (myDB != null) {
					Cursor c= myDB.query("tracks", new String[] {"name", "distance", "duration", "latitude", "longitude"}, 
							"name = ?", new String[] { name + ext }, null, null, null); 
					if (c != null) {
						if (c.moveToFirst()) {
							// Initialize no. of m + seconds traveled based on DB Values
							elapsedTime = c.getLong(c.getColumnIndex("duration"));
							if (!c.isNull(c.getColumnIndex("latitude"))) {
								lastPoint = new TrackPoint();
								lastPoint.setLatitude(	c.getDouble(c.getColumnIndex("latitude")));
								lastPoint.setLongitude(c.getDouble(c.getColumnIndex("longitude")));
								lastPoint.setDistance(	c.getLong(c.getColumnIndex("distance")));
							}
							useDB = true;
						}
						c.close();
					}
					myDB.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return useDB;
	}

	/**
	 * Parses a track file from folder into the list, then reconciles it with the stored summary.
	 * Returns false for a null name, when points are already in memory, when the file is missing,
	 * or when parsing fails. reloaded is set even when it returns early.
	 */
	public boolean loadTrack(String filename) {
		boolean 	ok 				= false;	// Fail = default Return condition
		if (filename == null) return ok;

		reloaded 		= filename.equals(name+ext);
		int 		type 			= getExt(filename);
		boolean 	updateDBFlag 	= false;
		TrackPoint 	pt 				= null;	
		Calendar 	cal 			= null;
		SimpleDateFormat sdf 		= null;
		
		// Set up the date parser for the file type
		switch(type) {
		// Each format that carries times gets a GMT or Calendar parser; KML has no case because
		// only coordinates are read from it.
		case LOG:
		case TXT:	sdf = new SimpleDateFormat("ddMMyy HHmmss.SSS");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT")); 
		break;
		case GPX:	sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT")); 
		break;
		case PLT:	{
			cal = Calendar.getInstance();
			break;
		}
		// A name with no known extension is read as GPX with ".gpx" appended, and its summary row
		// is always rewritten.
		case -1:  	filename += Track.extensions[GPX]; updateDBFlag = true; type = GPX;
		sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		}

		File trkFile = new File(folder, filename);
		if(size()>0) return false; 								// Don't reload pts if already loaded
		if (trkFile.exists()) {
			// clear() resets the bounds and lastPoint and nulls the name, which is set again from
			// the file name below.
			clear();			
			loading 	= true; 

			name 		= Utils.getFileName(filename);
			ext 		= Utils.getFileExt(filename);
			Double lat, lon; lat = lon = 0.0;
			Double alt 	= 0.0;
			long time 	= 0;

			boolean 	isNewTrk = false; 
			FileInputStream 	fin = null;
			InputStreamReader isr = null;
			BufferedReader 		br= null;
			String 		tagData	= null;
			int 		lineCtr = 0;
			int 		state 	= 0;

			try {
				fin 	= new FileInputStream(trkFile);
				isr 	= new InputStreamReader(fin);
				br 		= new BufferedReader(isr, 8192); // 8K char buffer

				String line = null;

				while ((line = br.readLine()) != null) {
					lineCtr++;

					switch (type) {
					case GPX: {
						if (line.contains("<trkseg")) {
							// Only segments after the first are marked as new.
							isNewTrk = !isEmpty();
							continue;
						}
						if (line.contains("<trkpt") || line.contains("<rtept")) {
							int idxLat 	= 0;
							idxLat 		= line.indexOf("lat=", idxLat);
							// Assumes lat and lon are double-quoted on the point's own line; the
							// search for the closing quote starts two characters into the value,
							// e.g. lat="47.1" yields 47.1.
							tagData 	= line.substring(idxLat + "lat=\"".length(), line.indexOf("\"", idxLat + "lat=\"".length() + 2));
							lat = Double.valueOf(tagData);
							int idxLon 	= 0;
							idxLon 		= line.indexOf("lon=", idxLon);
							tagData 	= line.substring(idxLon + "lon=\"".length(), line.indexOf("\"", idxLon + "lon=\"".length() + 2));

							lon = Double.valueOf(tagData);
							pt = new TrackPoint(isNewTrk, lat, lon); 			isNewTrk 	= false;
							// A self-closing point has no child tags, so it is added at once;
							// otherwise it is added at its closing tag.
							if (line.contains("/>")) {
								add(pt);
								continue;
							}
						}
						if (line.contains("<time>") && pt != null)
							try {
								// The T becomes a space and parse stops after the seconds field,
								// so a trailing Z or fractional seconds are ignored and the time
								// is read as GMT.
								pt.setTime(sdf.parse(line.substring(line.indexOf("<time>") + 6, line.indexOf("</time>")).replace("T", " ")).getTime());
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						if (line.contains("<ele>") && pt != null)
							try {
								// Altitude is rounded down, e.g. 123.8 becomes 123.0. Each tag
								// must open and close on one line; a bad value is printed and
								// skipped without ending the load.
								alt = Math.floor(Double.valueOf(line.substring(line.indexOf("<ele>") + "<ele>".length(), line.indexOf("</ele>"))));
								pt.setAltitude(alt);
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						if (line.contains("<speed>") && pt != null)
							try {
								pt.setSpeed(Float.valueOf(line.substring(line.indexOf("<speed>") + "<speed>".length(), line.indexOf("</speed>"))));
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						if (line.contains("</trkpt>") || line.contains("</rtept>"))  add(pt); 
					}
					break;
					case KML: {
						if (line.contains("<LineString>")) {
							// state 1 means inside a LineString and 2 means reading its
							// coordinates, so coordinates outside a LineString (state 0) are
							// skipped.
							isNewTrk = !isEmpty();		  		state = Math.max(state, 1);
							continue;
						}
						if (line.contains("<coordinates>")) {
							line = line.trim().replace("<coordinates>", ""); 				if (state >= 1) state = 2;
						}
						// The line holding </coordinates> is still parsed; state only stops the
						// lines after it.
						if (state > 1) {
							if (line.contains("</coordinates>")) {
								line = line.trim().replace("</coordinates>", "");   				state = 0;
							}

							String[] coords = line.trim().split("\\ +");
							for (String coord: coords) {
								String[] tokens = coord.split(",");
								if (tokens.length >= 2) {
									// KML orders lon,lat[,alt]: "-122.3,47.1,15" gives lat 47.1,
									// lon -122.3 and alt 15.
									lat = Double.parseDouble(tokens[1]);
									lon = Double.parseDouble(tokens[0]); 	
									alt = tokens.length >= 3 ? Double.parseDouble(tokens[2]) : 0.0;
									pt = new TrackPoint(isNewTrk, lat, lon);
									pt.setAltitude(alt);
									add(pt);
								}
							}
							// Only the first coordinates line of a LineString carries the
							// new-segment mark.
							isNewTrk = false;
						}
					}
					break;
					case LOG:
					case TXT: {
						// state counts sentences: $PMGNTRK sets it to 2 at once, while $GPRMC and
						// $GPGGA each add one, so a point is made after two of them; two $GPRMC
						// lines in a row also make one, with the previous altitude.
						if (line.startsWith("$PMGNTRK")) {
							//PMGNTRK,4024.3291,N,08656.1355,W,00229.6,T,213808,A,M,110487*79
							String[] parts = line.split(",");
							// Cutting parts[10] to six characters drops the checksum suffix and
							// leaves the ddMMyy field the parser pattern expects.
							lat = Utils.NMEA2Degrees(parts[1], parts[2], true);
							lon = Utils.NMEA2Degrees(parts[3], parts[4], false);
							alt = Double.parseDouble(parts[5]);
							// The PMGNTRK time may come without fractional seconds, which the
							// parser's pattern needs.
							time = sdf.parse(parts[10].substring(0, 6) + " " + parts[7] + (parts[7].contains(".") ? "" : ".000")).getTime();

							state = 2;
						}
						if (line.startsWith("$GPRMC")) {
							//$GPRMC,160635.003,A,4749.2875,N,12222.3844,W,0.35,8.20,080510,,*18
							String[] parts = line.split(",");
							lat = Utils.NMEA2Degrees(parts[3], parts[4], true);
							lon = Utils.NMEA2Degrees(parts[5], parts[6], false);
							// A parse failure here, as in the other non-GPX formats, aborts the
							// whole load, unlike the per-field catches used for GPX.
							time = sdf.parse(parts[9] + " " + parts[1]).getTime();

							state++;
						}
						if (line.startsWith("$GPGGA")) {
							String[] parts = line.split(",");
							alt = Double.parseDouble(parts[9]);

							state++;
						}
						if (state >= 2) {

							state 	= 0;

							pt 		= new TrackPoint(isNewTrk, lat, lon); 		isNewTrk 	= false;
							pt.setTime(time);
							pt.setAltitude(alt);
							add(pt);
						}
					}
					break;
					case PLT:if (lineCtr >= 7) {
						// Point lines start after the 6 header lines
						String[] parts = line.split(",");
						if (parts.length >= 5) {
							lat = Double.parseDouble(parts[0]);
							lon = Double.parseDouble(parts[1]);
							// Flag 1 starts a new segment unless this is the first point.
							isNewTrk = parts[2].equals("1") && (size() > 0);
							pt = new TrackPoint(isNewTrk, lat, lon);
							pt.setAltitude(Double.parseDouble(parts[3]));
							cal.set(1899, 11, 30, 0, 0, 0); // Dates are days since 30 Dec 1899
							cal.set(Calendar.MILLISECOND, 0);
							int days = (int)Double.parseDouble(parts[4]);
							cal.add(Calendar.DATE, days);
							// The day fraction becomes whole minutes, so seconds are dropped; e.g.
							// 40000.5 gives day 40000 plus 720 minutes. cal uses the default time
							// zone.
							cal.add(Calendar.MINUTE, (int)(60*24*(Double.parseDouble(parts[4])-days)));
							pt.setTime(cal.getTimeInMillis());
							add(pt);
						}
					}
					} // END Switch Type
				} // END While BufferedReader Loop

				// fin is nulled so the fallback close below does not close it twice.
				fin.close();
				fin = null;
				br.close();
				isr.close();

				if ( loadFromDB() == false || isTrackModified()) {		// Database info not present OR Track Modified (Need recalc)
					// isTrackModified runs only after loadFromDB succeeds, since it compares
					// against the lastPoint that loadFromDB set.
					recalculateDuration();
					lastPoint = null; 					// Force recalculate
					// With lastPoint null, getDistance reads the last list point and saveToDB
					// stores no latitude or longitude.
					updateDBFlag = true;
				}

				if (updateDBFlag) {
					saveToDB();
				}
				ok = true;

			} catch (IOException ioe) {
			} catch (Exception ex) {
				// An IOException is dropped without printing; either way ok stays false and the
				// list is cleared below.
				ex.printStackTrace();
			}
			if (fin != null) try { fin.close(); } catch (IOException e) { }
			// A failed load leaves no partial track behind
			if (!ok) clear();
			loading = false;
		}

		return ok;
	}

	/**
	 * trackNameExt must be non-null whenever the track has a name, since equals is called on it.
	 */
	public boolean named(String trackNameExt) {
		return getNameExt() != null && trackNameExt.equals(getNameExt()); 
	}
	
	/**
	 * Speeds of 120 or more never become the maximum. A fix is added only when farther than
	 * iMinDistBetweenPts and later than iMinTimeBetweenPts seconds from lastPoint; e.g. with
	 * defaults 5 m and 1 s, a fix 8 m and 1500 ms later is added, and one farther than 200 m
	 * starts a new segment.
	 */
	public boolean newLocation(Location loc) {
		float speed = 0;						// Default new speed is 0f
		boolean isNewTrk = false;
		if (loc.hasSpeed()) {
			speed = loc.getSpeed();
			if (speed < 120 && speed > maxSpeed) {
				maxSpeed = speed;
			}
		}
		if (lastPoint != null) {
			if (lastPoint.distanceTo(loc) > iMinDistBetweenPts) {
				// Add the point only if it is far enough and late enough after the last one
				if (loc.getTime()-lastPoint.getTime() > iMinTimeBetweenPts*1000) {
					if (lastPoint.distanceTo(loc) > iTrackGap)
						isNewTrk = true;
					add(loc, isNewTrk);
					return true;
				}
			}
		} else {
			add(loc, isNewTrk); // First Point
			return true;
		}
		return false;							// Default Result
	}

	// Reloads the track from its file
	public void reload() {
		// Does nothing while points are in memory, since loadTrack returns early then.
		loadTrack(getNameExt());
	}

	/**
	 * Renames the file in root/Maverick/tracks, then updates the summary row under the old name
	 * before setName changes it. A DB failure is caught and ignored, so the result is true once
	 * the file is renamed.
	 */
	public boolean renameTo(String newName) {
		boolean res = false;

		File newDir = new File(root + "/Maverick/tracks");
		File origTrk= new File(newDir, getNameExt());
		File destDir= new File(newDir, newName + ext);
		if (origTrk.exists()) {
			if (origTrk.renameTo(destDir)) {
				try {
					ContentValues initialValues = new ContentValues();
					initialValues.put("name", newName + ext);
					SQLiteDatabase myDB = openDB(this.root);
					Cursor cur = myDB.query("tracks", new String[] {"name"}, "name = ?", 
							new String[] { getNameExt() }, null, null, null);
					if (cur.moveToFirst())
						myDB.update("tracks", initialValues, "name = ?", new String[] { getNameExt() });
					cur.close();
					myDB.close();
				} catch (Exception e) {
				}
				this.setName(newName);
				res = true;
			}
		}
		return res;
	}

	public void setLastPoint(TrackPoint pt) {
		// Stores a new TrackPoint built from pt, not pt itself.
		lastPoint =  (pt!=null) ? new TrackPoint(pt) : null; 
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * A track with no name is named from the start time with the pattern yyyy-MM-dd @ HH-mm-ss and
	 * .gpx, with its timer zeroed; a named track keeps elapsedTime and adds to it on stop.
	 */
	public void start() {
		startTime = System.currentTimeMillis();
		if (name == null) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd @ HH-mm-ss");
			name = sdf.format(startTime);
			ext = extensions[GPX];
			elapsedTime = 0;
		}
		recording = true;
	}

	/**
	 * e.g. a file distance of 5230 against a stored 5100 differs by 130 and counts as modified.
	 */
	private boolean isTrackModified() {
		boolean res = false;
		// Track grew by more than 100 m beyond the stored last point -> Rewrite DB + Recalc stats
		if (isEmpty() == false)				
			if ((get(size() - 1).getDistance() - lastPoint.getDistance()) > 100) // Significant change in trklog
				res = true;
		return res;
	}

	/**
	 * Updates the row for name+ext when the query finds it, otherwise inserts one; topspeed is
	 * never written. A null database from openDB ends in an exception that is printed.
	 */
	private void saveToDB() {
		try {
			SQLiteDatabase myDB = openDB(this.root);
			ContentValues initialValues = new ContentValues();
			initialValues.put("name", name + ext);
			initialValues.put("distance", getDistance());
			initialValues.put("duration", getDuration());
			if (lastPoint != null) {
				initialValues.put("latitude", lastPoint.getLatitude());
				initialValues.put("longitude", lastPoint.getLongitude());
			}
			String query = "name = ?";
			String[] queryArgs = new String[] { name + ext };
			Cursor cur = myDB.query("tracks", new String[] {"name", "distance", "duration", "latitude", "longitude"}, query, queryArgs, null, null, null);
			if (cur.moveToFirst())
				myDB.update("tracks", initialValues, query, queryArgs);
			else
				myDB.insert("tracks", null, initialValues);
			cur.close();
			myDB.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds the session just ended to elapsedTime, so the next start resumes from the total.
	 */
	public void stop() {
		elapsedTime += System.currentTimeMillis() - startTime;
		startTime = 0;
		recording = false;
	}

	/**
	 * Appends the buffered points to the GPX file; the summary row is saved first, even when
	 * forceFlush is set with no points.
	 */
	public void writeSection(boolean forceFlush) {
		if (hasName() 
				&& (size() >= iTrackBufferSize || forceFlush)) // forceFlush writes regardless of the buffer size
		{
			saveToDB();
			if (isEmpty() == false) {
				StringBuffer buffer = new StringBuffer();
				DecimalFormat coordFmt = Utils.getCoordFormat();
				SimpleDateFormat dateFmt = Utils.getTrackDateFormat();
				SimpleDateFormat timeFmt = Utils.getTrackTimeFormat();
				for (TrackPoint pt: this) { 
					String dt = dateFmt.format(pt.getTime()) + "T" +
							timeFmt.format(pt.getTime()) + "Z";
					Utils.writeTrackPoint(buffer, pt, coordFmt, dt);
				}
				File output = new File(folder, this.name + extensions[GPX]);
				// A missing file gets its header first, stamped with the recording start time.
				if (!output.exists()) {
					try {
						if (!folder.exists()) folder.mkdirs();
						BufferedWriter writer = new BufferedWriter(new FileWriter(output), 8192);
						String dt = dateFmt.format(startTime) + "T" +
								timeFmt.format(startTime) + "Z";

						Utils.writeHeaderGPX(writer, this.name, dt, true);
						writer.flush();
						writer.close();
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}
				}

				try {
					long filePos;
					buffer.append(" </trkseg>" + cr)
					.append("</trk>" + cr)
					.append("</gpx>" + cr);

					RandomAccessFile writer = new RandomAccessFile(output, "rwd");
					try {
						filePos = writer.length();
						long closeTags = 28; // Length of the closing tags written after the last segment
						// 28 is " </trkseg>\r\n" (12) plus "</trk>\r\n" (8) plus "</gpx>\r\n" (8);
						// seeking back that far overwrites the old closing tags with the new
						// points and fresh tags, so the file must end with exactly those bytes.
						writer.seek(filePos - closeTags);
						writer.writeBytes(buffer.toString());
					} finally {
						writer.close();
					}
					// The points leave the buffer only once they are in the file. A copy of the
					// last point is kept before the list is emptied, so distance and spacing
					// checks in newLocation still work against it.
					TrackPoint tmp = new TrackPoint(get(size() - 1));// Save in temp variable
					// super.clear() empties only the list; this class's clear() would also drop
					// the name, bounds and lastPoint.
					super.clear();
					setLastPoint(tmp);
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
	}

} // END Class Track

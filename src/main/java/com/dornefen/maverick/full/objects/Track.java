/*
 * Records GPS locations as a list of track points, appends them in batches to a GPX file and keeps
 * a one-row summary per track (duration, distance, last position) in an SQLite table. init must
 * run first, since it sets the storage folders and reads the point-spacing and buffer-size
 * thresholds from preferences. newLocation filters incoming fixes into the list, and writeSection
 * moves the buffered points into the file and empties the list while keeping a copy of the newest
 * point, so distance and spacing carry over between batches. loadTrack rebuilds the list from GPX,
 * KML, NMEA log/text or PLT files and reconciles it with the stored summary; crop rewrites a
 * loaded track as GPX.
 */
package com.dornefen.maverick.full.objects;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dornefen.maverick.full.model.TrackPoint;
import com.dornefen.maverick.full.util.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * The list holds only the points not yet written to the file; lastPoint, the bounds and the timing
 * fields describe the whole track and outlive each flush.
 */
public class Track extends ArrayList<TrackPoint>
{
	private static final long serialVersionUID = 1L;
	private static final String tag = "Maverick.Track";
	/**
	 * Parallel to mimeTypes and indexed by the GPX..PLT constants; getExt returns an index into
	 * both, and EXT_LAST bounds its search.
	 */
	public static final String[]	extensions		= { ".gpx", ".kml", ".log", ".txt", ".plt" };
	public static final String[]	mimeTypes		= { "application/gpx", "application/kml", "text/plain", "text/plain", "application/plt" };
	public static final int			GPX				= 0;
	public static final int			KML				= 1;
	public static final int			LOG				= 2;
	public static final int			TXT				= 3;
	public static final int			PLT				= 4;
	public static final int			EXT_LAST		= PLT;
	public static final int			TRACK			= 0;
	public static final int			TRACKBACK		= 1;
	/**
	 * startTime is the wall-clock start of the current recording run in ms, or 0 when stopped;
	 * elapsedTime sums the earlier runs, and getDuration adds the two.
	 */
	private long					startTime;
	private long					elapsedTime;
	private boolean					recording;
	/**
	 * Highest speed seen by newLocation, from Location.getSpeed (metres per second); readings of
	 * 120 or more are skipped.
	 */
	private float					maxSpeed;
	private String					name			= null;
	private String					ext				= null;
	/**
	 * Built from the newest point by setLastPoint, so it survives the buffer being emptied by
	 * writeSection.
	 */
	private TrackPoint				lastPoint;
	private File					root;
	private File					folder;

	/**
	 * Buffer size (points), minimum time gap (seconds) and minimum distance (metres) between
	 * recorded points; all three come from init.
	 */
	private int						iTrackBufferSize;
	private int						iMinTimeBetweenPts;
	private int						iMinDistBetweenPts;
	private boolean					loading;
	/**
	 * Set by loadTrack when the requested file has the name and extension this track already had.
	 */
	private boolean					reloaded;

	/**
	 * The name column holds name plus extension, e.g. "walk.gpx", and every query below keys on
	 * that full string.
	 */
	private static final String		SQL_TABLE_V2	= "CREATE TABLE tracks (name TEXT PRIMARY KEY UNIQUE, duration INTEGER, distance REAL, topspeed REAL, latitude REAL, longitude REAL );";

	/**
	 * Sentinels outside any valid latitude or longitude, so the first add replaces all four; clear
	 * restores them.
	 */
	private double					mLatMin = 9999, mLatMax = -9999, mLonMin = 9999, mLonMax = -9999;

	private final String			cr				= "\r\n";

	/**
	 * Opens or creates maverick.db under extRoot/Maverick and makes sure the tracks table has the
	 * latitude and longitude columns. Returns null when an SQLException occurs; otherwise the
	 * caller owns the handle and closes it.
	 */
	public static SQLiteDatabase openDB(File extRoot)
	{
		// database location
		SQLiteDatabase db = null;

		try
		{
			db = SQLiteDatabase.openDatabase(extRoot + "/Maverick/maverick.db", null, SQLiteDatabase.CREATE_IF_NECESSARY);

			Cursor cTracks = db.query("sqlite_master", new String[] { "name", "sql" }, "name = 'tracks'", null, "", null, null, null);

			boolean exists = cTracks.moveToFirst();
			if (!exists)
			{
				db.execSQL(SQL_TABLE_V2);
			}
			else
			{
				// An older table is recognised by its stored CREATE statement lacking the latitude
				// column, and is upgraded in place with two ALTER statements.
				String sql = cTracks.getString(cTracks.getColumnIndex("sql"));
				boolean upgraded = sql.contains("latitude");

				if (!upgraded)
				{
					db.execSQL("ALTER TABLE tracks ADD COLUMN latitude REAL;");
					db.execSQL("ALTER TABLE tracks ADD COLUMN longitude REAL;");
				}
			}
			cTracks.close();
		}
		catch (SQLException e)
		{
			Log.e("Maverick.Track", e.getMessage());
			// The handle is closed before null is returned, so a failed upgrade leaves no open
			// database.
			if (db != null) db.close();
			db = null;
		}
		return db;
	}

	/**
	 * Besides storing the point, links the previous newest point to it through setNext, widens the
	 * bounding box and makes a new TrackPoint built from it the lastPoint.
	 */
	@Override
	public boolean add(TrackPoint point)
	{
		if (lastPoint != null) lastPoint.setNext(point);
		mLatMax = Math.max(point.getLatitude(), mLatMax);
		mLatMin = Math.min(point.getLatitude(), mLatMin);
		mLonMax = Math.max(point.getLongitude(), mLonMax);
		mLonMin = Math.min(point.getLongitude(), mLonMin);
		setLastPoint(point);
		return super.add(point);
	}

	private void add(Location loc, boolean firstPoint)
	{
		TrackPoint p = new TrackPoint();
		p.set(loc);
		p.setNewSegment(firstPoint);
		Log.i(tag, "location added");
		this.add(p);
	}

	/**
	 * Decides whether a fix is recorded. The first fix of a track (no lastPoint) is always kept;
	 * later ones must be more than iMinDistBetweenPts metres and more than iMinTimeBetweenPts
	 * seconds from lastPoint. With the defaults 5 m and 1 s, a fix 6 m away and 1500 ms later is
	 * kept, one 4 m away is dropped whatever its time. Returns whether the fix was added.
	 */
	public boolean newLocation(Location loc)
	{
		boolean addLoc = false;
		float speed;

		if (loc.hasSpeed())
		{
			speed = loc.getSpeed();
			if (speed < 120F && speed > maxSpeed)
			{
				maxSpeed = speed;
			}
		}

		if (this.lastPoint != null)
		{
			if (this.lastPoint.distanceTo(loc) > iMinDistBetweenPts)
			{
				// Location times are in milliseconds, hence the factor of 1000 on the preference
				// in seconds.
				if (loc.getTime() - this.lastPoint.getTime() > iMinTimeBetweenPts * 1000)
				{
					addLoc = true;
					// a jump of more than 200 meters starts a new segment
					boolean newSegment = lastPoint.distanceTo(loc) > 200;
					this.add(loc, newSegment);
				}
			}
		}
		else
		{
			addLoc = true;
			this.add(loc, false);
		}
		return addLoc;
	}

	/**
	 * Also forgets the name, the last point and the bounds, which is why writeSection empties the
	 * buffer with super.clear instead.
	 */
	@Override
	public void clear()
	{
		name = null;
		lastPoint = null;

		mLatMin = 9999;
		mLatMax = -9999;
		mLonMin = 9999;
		mLonMax = -9999;

		super.clear();
	}

	/**
	 * Stored time plus the running interval while recording: elapsedTime 60000 and a run started
	 * 30000 ms ago give 90000. A non-positive result falls back to the span between the first and
	 * last buffered point, or 0 with fewer than two points.
	 */
	public long getDuration()
	{
		long elapsed = elapsedTime + (recording ? System.currentTimeMillis() - startTime : 0);

		// fallback and sanity check
		if (elapsed <= 0)
		{
			if (this.size() < 2)
			{
				elapsed = 0;
			}
			else
			{
				long start = this.get(0).getTime();
				long end = this.get(this.size() - 1).getTime();
				elapsed = end - start;
			}
		}
		return elapsed;
	}

	/**
	 * Reads the distance carried by lastPoint, which stays set after a flush empties the list; the
	 * last list element and then 0 are only fallbacks.
	 */
	public double getDistance()
	{
		return lastPoint != null ? lastPoint.getDistance()
				: !this.isEmpty() ? this.get(this.size() - 1).getDistance() : 0;
	}

	public String getDistance(int unitDistance)
	{
		return Utils.metersToString(getDistance(), unitDistance);
	}

	public void setLastPoint(TrackPoint last)
	{
		lastPoint = last != null ? new TrackPoint(last) : null;
	}

	/**
	 * Flushes only a named track, and only when the buffer has reached iTrackBufferSize points (50
	 * by default) or forceSave is set. The summary row is saved first, then the buffered points
	 * are formatted, a header is written if the file does not exist yet, and the points plus a
	 * fresh closing tail overwrite the file's last 28 bytes.
	 */
	public void writeSection(boolean forceSave)
	{
		if (hasName() && (this.size() >= iTrackBufferSize || forceSave))
		{
			Log.i(tag, "Saving track info...");
			saveToDB();

			if (!this.isEmpty())
			{
				Log.i(tag, "Saving track points...");

				StringBuffer trkPts = new StringBuffer();
				NumberFormat df = Utils.getCoordFormat();
				SimpleDateFormat dfD = Utils.getTrackDateFormat();
				SimpleDateFormat dfT = Utils.getTrackTimeFormat();
				for (TrackPoint pt : this)
				{
					// Timestamps are built as date, "T", time and "Z" from the two formats
					// supplied by Utils.
					String strTime = dfD.format(pt.getTime()) + "T" + dfT.format(pt.getTime()) + "Z";
					Utils.writeTrackPoint(trkPts, pt, df, strTime);
				}

				// Kept before the buffer is emptied so it can become lastPoint again afterwards.
				TrackPoint last = new TrackPoint(this.get(this.size() - 1));

				File trkFile = new File(folder, name + extensions[GPX]);

				// The seek below relies on a new file ending with the 28-byte closing tail after
				// the header is written.
				if (!trkFile.exists())
				{
					BufferedWriter trk = null;

					try
					{
						if (!folder.exists()) folder.mkdirs();

						trk = new BufferedWriter(new FileWriter(trkFile), 8192);

						String strTime = dfD.format(new Date(startTime)) + "T" + dfT.format(new Date(startTime)) + "Z";
						Utils.writeHeaderGPX(trk, name, strTime, true);

						trk.flush();
						trk.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}

				try
				{
					trkPts.append(" </trkseg>\r\n");
					trkPts.append("</trk>\r\n");
					trkPts.append("</gpx>\r\n");
					// Mode "rwd" makes each content write reach the storage device synchronously.
					RandomAccessFile trk = new RandomAccessFile(trkFile, "rwd");

					try
					{
						// For a file of 1000 bytes writing starts at offset 972, so the old tail
						// is overwritten and a new one follows the added points.
						trk.seek(trk.length() - 28); // sizeof this text: </trkseg>\r\n</trk>\r\n</gpx>\r\n
						trk.writeBytes(trkPts.toString());
					}
					finally
					{
						trk.close();
					}

					// super.clear() is used instead of clear(), because clear() would also drop the
					// name, the last point and the bounds of the track being recorded. The points
					// leave the buffer only once they are in the file.
					super.clear();
					// Restoring lastPoint keeps getDistance, the next saveToDB and the spacing
					// checks in newLocation continuing from the last written point.
					setLastPoint(last);
					Log.i(tag, "buffer written " + trkFile.getAbsolutePath());
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Copies naming and timing state and shares the same lastPoint object; points, bounds, folders
	 * and thresholds are not copied.
	 */
	public void copyInfo(Track trk)
	{
		name = trk.name;
		ext = trk.ext;
		startTime = trk.startTime;
		elapsedTime = trk.elapsedTime;
		recording = trk.recording;
		lastPoint = trk.lastPoint;
	}

	/**
	 * Only an unnamed track gets a timestamp name, the GPX extension and a zeroed timer; a named
	 * track keeps its elapsedTime, so a further run adds to it.
	 */
	public void start()
	{
		startTime = System.currentTimeMillis();

		if (name == null)
		{
			SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd @ HH-mm-ss");
			name = sd.format(startTime);
			ext = extensions[GPX];
			elapsedTime = 0L;
		}
		recording = true;
	}

	/**
	 * Folds the current run into elapsedTime and clears startTime so getDuration stops adding a
	 * running interval.
	 */
	public void stop()
	{
		elapsedTime += System.currentTimeMillis() - startTime;
		startTime = 0;
		recording = false;
	}

	public String getName()
	{
		return name;
	}

	public boolean hasName()
	{
		return name != null;
	}

	/**
	 * Renames the file in root/Maverick/tracks, keeping the extension, then rewrites the summary
	 * row's key. Database errors are ignored, and once the file rename has succeeded the new name
	 * is adopted and true returned; false means the old file is missing or the rename failed.
	 */
	public boolean renameTo(String newName)
	{
		boolean ok = false;

		File folder = new File(root + "/Maverick/tracks");
		File oldFile = new File(folder, getNameExt());
		File newFile = new File(folder, newName + ext);

		if (oldFile.exists())
		{
			if (oldFile.renameTo(newFile))
			{
				try
				{
					ContentValues values = new ContentValues();
					values.put("name", newName + ext);
					SQLiteDatabase db = openDB(root);
					// getNameExt still yields the old key here, which is why setName runs only
					// after the update.
					Cursor cTracks = db.query("tracks", new String[] { "name" }, "name = ?", new String[] { getNameExt() }, null, null, null);

					if (cTracks.moveToFirst())
					{
						db.update("tracks", values, "name = ?", new String[] { getNameExt() });
					}

					cTracks.close();
					db.close();
				}
				catch (Exception e)
				{

				}

				setName(newName);
				ok = true;
			}
		}
		return ok;
	}

	/**
	 * Replaces duration and lastPoint with the values stored for name plus extension. Returns true
	 * only when a row exists; lastPoint is replaced only when the row has a latitude.
	 */
	public boolean loadFromDB()
	{
		boolean ok = false;

		Log.i(tag, "loading from DB");

		if (hasName())
		{
			// Reset first, so a track without a row ends with a duration of 0.
			clearTimer();
			try
			{
				SQLiteDatabase db = openDB(root);
				if (db != null)
				{
					Cursor c = db.query("tracks", new String[] { "name", "distance", "duration", "latitude", "longitude" }, "name = ?", new String[] { name + ext }, null, null, null);

					if (c != null)
					{
						if (c.moveToFirst())
						{
							elapsedTime = c.getLong(c.getColumnIndex("duration"));
							Log.i(tag, "  time : " + elapsedTime);

							if (!c.isNull(c.getColumnIndex("latitude")))
							{
								lastPoint = new TrackPoint();
								lastPoint.setLatitude(c.getDouble(c.getColumnIndex("latitude")));
								lastPoint.setLongitude(c.getDouble(c.getColumnIndex("longitude")));
								lastPoint.setDistance(c.getLong(c.getColumnIndex("distance")));
							}
							ok = true;
						}
						c.close();
					}
				}
				db.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return ok;
	}

	public void clearTimer()
	{
		elapsedTime = 0;
	}

	/**
	 * Upserts the summary row: updates it when the key exists, inserts it otherwise. Latitude and
	 * longitude are only written when lastPoint is set, so an update without one leaves the stored
	 * position unchanged.
	 */
	private void saveToDB()
	{
		try
		{
			SQLiteDatabase db = openDB(root);
			ContentValues values = new ContentValues();
			values.put("name", name + ext);
			values.put("distance", getDistance());
			values.put("duration", this.getDuration());
			if (lastPoint != null)
			{
				values.put("latitude", lastPoint.getLatitude());
				values.put("longitude", lastPoint.getLongitude());
			}

			Cursor cTracks = db.query("tracks", new String[] { "name", "distance", "duration", "latitude", "longitude" }, "name = ?", new String[] { name + ext }, null, null, null);

			if (cTracks.moveToFirst())
			{
				db.update("tracks", values, "name = ?", new String[] { name + ext });
			}
			else
			{
				db.insert("tracks", null, values);
			}

			cTracks.close();
			Log.i(tag, "saved from DB " + name + ext + " dist: " + getDistance());

			db.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Must run before recording, loading or saving, since it sets the folders, splits name into
	 * base and extension and reads the thresholds. The preferences are strings; Integer.parseInt
	 * throws NumberFormatException if one is not a whole number.
	 */
	public void init(File root, String folder, String name, Context ctx)
	{
		this.root = root;
		this.folder = new File(root, folder);
		this.name = Utils.getFileName(name);
		this.ext = Utils.getFileExt(name);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		iMinTimeBetweenPts = Integer.parseInt(prefs.getString("track_min_time", "1"));
		iMinDistBetweenPts = Integer.parseInt(prefs.getString("track_min_distance", "5"));
		iTrackBufferSize = Integer.parseInt(prefs.getString("track_buffer", "50"));
	}

	/**
	 * Rebuilds the list from a file in folder, choosing the date parser by extension; a name with
	 * no known extension is read as GPX with ".gpx" appended. It refuses when the list already
	 * holds points. Returns true only when the whole file was read; an IOException ends it
	 * silently and any other exception is printed.
	 */
	public boolean loadTrack(String trackName)
	{
		boolean ok = false;

		if (trackName == null) return false;

		Log.i(tag, "loading track: " + trackName);

		reloaded = trackName.equals(name + ext);

		double latitude = 0.0, lognitude = 0.0, altitude = 0d;
		boolean newSegment = false;

		boolean saveExt = false;

		try
		{
			int step = 0;
			long dateTime = 0;
			SimpleDateFormat parser = null;
			Calendar calendarUTC = null;

			// This local index shadows the ext field, which is reset from trackName once the file
			// is found.
			int ext = getExt(trackName);
			switch (ext)
			{
				case GPX:
					parser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					parser.setTimeZone(TimeZone.getTimeZone("GMT"));
					break;

				case KML:
					break;

				case LOG:
				case TXT:
					parser = new SimpleDateFormat("ddMMyy HHmmss.SSS");
					parser.setTimeZone(TimeZone.getTimeZone("GMT"));
					break;

				case PLT:
					calendarUTC = Calendar.getInstance();
					break;

				case -1:
					trackName += extensions[GPX];
					ext = GPX;
					parser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					parser.setTimeZone(TimeZone.getTimeZone("GMT"));
					saveExt = true;
					break;
			}

			File trk = new File(folder, trackName);

			if (this.size() > 0)
			{
				Log.i(tag, "Track is not empty!");
				return false;
			}

			if (trk.exists())
			{
				// clear drops the name too, which is set again from trackName right below.
				this.clear();
				loading = true;
				int lineNo = 0;
				boolean foundTrk = false;
				boolean addEveryLine = false;

				this.name = Utils.getFileName(trackName);
				this.ext = Utils.getFileExt(trackName);

				TrackPoint point = null;

				// read all the points
				FileInputStream fis = new FileInputStream(trk);
				InputStreamReader isr = new InputStreamReader(fis);
				BufferedReader input = new BufferedReader(isr, 8192);

				String line;
				String[] pars;

				while ((line = input.readLine()) != null)
				{
					lineNo++;
					switch (ext)
					{
						case GPX:
						{
							// Reading is line based: each tag or attribute is looked for within a
							// single line. A segment start flags the next point only when points
							// already exist, so the first segment is not marked.
							if (line.contains("<trkseg"))
							{
								newSegment = !this.isEmpty();
								if (newSegment) Log.i("DEBUGTAG", "--------------");
							}
							else if (line.contains("<trkpt") || line.contains("<rtept"))
							{
								// extract data from line
								int iLat = line.indexOf("lat=", 0);
								String strLat = line.substring(iLat + 5, line.indexOf("\"", iLat + 7));
								int iLon = line.indexOf("lon=", 0);
								String strLon = line.substring(iLon + 5, line.indexOf("\"", iLon + 7));

								latitude = Double.valueOf(strLat);
								lognitude = Double.valueOf(strLon);

								point = new TrackPoint(newSegment, latitude, lognitude);
								newSegment = false;

								// A self-closing point is added at once. Otherwise the point is
								// added at its closing tag, on this line or a later one, so any
								// <time> or <ele> up to there is applied to it first.
								if (line.contains("/>"))
									this.add(point);
							}

							// The "T" is replaced with a space to fit the parser; text after the
							// seconds, such as "Z" or fractional seconds, is left unread by
							// SimpleDateFormat.parse. A parse error only leaves this point without
							// a time.
							if (line.contains("<time>"))
							{
								if (point != null)
								{
									try
									{
										String strDate = line.substring(line.indexOf("<time>") + 6, line.indexOf("</time>"));
										strDate = strDate.replace("T", " ");
										dateTime = parser.parse(strDate).getTime();
										point.setTime(dateTime);
									}
									catch (Exception e)
									{
										e.printStackTrace();
									}
								}
							}

							if (line.contains("<ele>"))
							{
								if (point != null)
								{
									try
									{
										String strEle = line.substring(line.indexOf("<ele>") + 5, line.indexOf("</ele>"));
										double altDouble = Double.valueOf(strEle);
										// Elevation is floored to whole metres: 431.7 becomes
										// 431.0 and -2.3 becomes -3.0.
										altitude = Math.floor(altDouble);
										point.setAltitude(altitude);
									}
									catch (Exception e)
									{
										e.printStackTrace();
									}
								}
							}

							if (line.contains("</trkpt>") || line.contains("</rtept>"))
							{
								this.add(point);
							}
						}
							break;
						case KML:
						{
							// Only coordinates that follow a LineString are read. The break ends
							// processing of that line, and each further LineString flags a new
							// segment.
							if (line.contains("<LineString>"))
							{
								newSegment = !this.isEmpty();
								foundTrk = true;
								break;
							}
							else if (line.contains("<coordinates>"))
							{
								line = line.trim().replace("<coordinates>", "");
								addEveryLine = foundTrk;
							}

							if (addEveryLine)
							{
								if (line.contains("</coordinates>"))
								{
									line = line.trim().replace("</coordinates>", "");
									addEveryLine = false;
									foundTrk = false;
								}

								// A line may hold several tuples separated by spaces
								for (String coord : line.trim().split("\\ +"))
								{
									pars = coord.split(",");
									if (pars.length >= 2)
									{
										latitude = Double.parseDouble(pars[1]);
										lognitude = Double.parseDouble(pars[0]);
										altitude = pars.length >= 3 ? Double.parseDouble(pars[2]) : 0;
										point = new TrackPoint(newSegment, latitude, lognitude);
										point.setAltitude(altitude);
										this.add(point);
									}
								}
								newSegment = false;
							}
						}
							break;

						case LOG:
						case TXT:
						{
							// A $PMGNTRK sentence holds a whole point and sets step to 2 at once.
							// $GPRMC supplies position and time and $GPGGA altitude, each adding
							// 1, so one of each in either order completes a point.
							if (line.startsWith("$PMGNTRK"))
							{
								pars = line.split(",");
								latitude = Utils.NMEA2Degrees(pars[1], pars[2], true);
								lognitude = Utils.NMEA2Degrees(pars[3], pars[4], false);
								altitude = Double.parseDouble(pars[5]);
								dateTime = parser.parse(pars[10].substring(0, 6) + " " + pars[7]).getTime();
								step = 2;
							}
							if (line.startsWith("$GPRMC"))
							{
								pars = line.split(",");
								latitude = Utils.NMEA2Degrees(pars[3], pars[4], true);
								lognitude = Utils.NMEA2Degrees(pars[5], pars[6], false);
								dateTime = parser.parse(pars[9] + " " + pars[1]).getTime();
								step++;
							}
							if (line.startsWith("$GPGGA"))
							{
								pars = line.split(",");
								altitude = Double.parseDouble(pars[9]);
								step++;
							}

							// a point is complete once position and altitude are known
							if (step == 2)
							{
								step = 0;
								point = new TrackPoint(newSegment, latitude, lognitude);
								point.setTime(dateTime);
								point.setAltitude(altitude);
								this.add(point);
							}
						}
							break;

						case PLT:
							// The first six lines are header; data lines hold latitude, longitude,
							// a segment flag, altitude and a day count.
							if (lineNo >= 7)
							{
								pars = line.split(",");
								if (pars.length >= 4)
								{
									latitude = Double.parseDouble(pars[0]);
									lognitude = Double.parseDouble(pars[1]);
									// A flag of "1" starts a new segment, except on the first
									// point.
									newSegment = pars[2].equals("1") && this.size() > 0;
									point = new TrackPoint(newSegment, latitude, lognitude);
									point.setAltitude(Double.parseDouble(pars[3]));
									// The day count runs from the fixed epoch set below. Its whole
									// part adds days and its fraction is turned into whole
									// minutes: a fraction of 0.5 is 720 minutes. Seconds are
									// dropped.
									calendarUTC.set(1899, 11, 30, 0, 0);
									int days = (int) Double.parseDouble(pars[4]);
									calendarUTC.add(Calendar.DATE, days);
									int dd = (int) (1440 * (Double.parseDouble(pars[4]) - days));
									calendarUTC.add(Calendar.MINUTE, dd);
									point.setTime(calendarUTC.getTimeInMillis());
									this.add(point);
								}
							}
							break;
					}
				}
				fis.close();
				input.close();
				isr.close();

				ok = true;

				// A stored summary wins; without one, duration and lastPoint are derived from the
				// points and a row is created.
				if (!loadFromDB())
				{
					recalculateDuration();
					saveToDB();
				}

				// Stores the row again under the key that includes the appended ".gpx".
				if (saveExt)
				{
					saveToDB();
				}
			}
		}
		catch (IOException e)
		{
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		loading = false;

		return ok;
	}

	/**
	 * elapsedTime is changed only with more than two points, as the span from the first to the
	 * last time; lastPoint becomes the last element.
	 */
	private void recalculateDuration()
	{
		// recalculate
		if (this.size() > 2)
		{
			long start = this.get(0).getTime();
			long end = this.get(this.size() - 1).getTime();
			elapsedTime = end - start;
		}

		if (this.size() > 0) setLastPoint(this.get(this.size() - 1));
	}

	/**
	 * With begin set, removes the first index points; otherwise removes from index to the end. For
	 * 10 points, crop(true, 3) leaves the old indices 3 to 9 and crop(false, 3) leaves 0 to 2. The
	 * file is then rewritten as GPX, and duration and the summary row are recomputed.
	 */
	public void crop(boolean begin, int index)
	{
		int i;

		int pos, count;

		if (begin)
		{
			count = index;
			pos = 0;
		}
		else
		{
			pos = index;
			count = this.size() - pos;
		}

		// Removing at the same position works because each remove shifts the remaining points down
		// by one.
		for (i = 0; i < count; i++)
			this.remove(pos);

		if (begin)
		{
			// After points are removed from the front, the setNext links are rebuilt between the
			// remaining neighbours.
			for (i = 1; i < this.size(); i++)
			{
				this.get(i - 1).setNext(this.get(i));
			}
		}

		// rewrite the file as GPX
		save(folder, GPX);

		recalculateDuration();
		saveToDB();
	}

	/**
	 * Only GPX output is written. When the current extension is not ".gpx", the first free name
	 * among name, "name (2)", "name (3)" and so on is adopted along with ".gpx"; otherwise the
	 * existing file is overwritten.
	 */
	private void save(File root, int toExt)
	{
		switch (toExt)
		{

			case GPX:
				boolean saveAs = toExt != getExt(this.ext);

				NumberFormat df = Utils.getCoordFormat();
				SimpleDateFormat dfD = Utils.getTrackDateFormat();
				SimpleDateFormat dfT = Utils.getTrackTimeFormat();

				BufferedWriter trk = null;
				try
				{
					if (!root.exists()) root.mkdirs();

					File trkFile = new File(root, name + extensions[toExt]);
					if (saveAs)
					{
						// find a good filename first
						String newName = name;
						for (int i = 2; i < 10000; i++)
						{
							if (!trkFile.exists())
							{
								name = newName;
								ext = extensions[toExt];
								break;
							}
							newName = name + " (" + i + ")";
							trkFile = new File(root, newName + extensions[toExt]);
						}
					}
					trk = new BufferedWriter(new FileWriter(trkFile), 8192);

					StringBuffer trkPts = new StringBuffer();
					int iBufPts = 0;

					boolean firstPt = true;
					for (TrackPoint pt : this)
					{
						switch (toExt)
						{
							case GPX:
								if (firstPt)
								{
									firstPt = false;
									String strTime = dfD.format(new Date(pt.getTime())) + "T" + dfT.format(new Date(pt.getTime())) + "Z";
									// The header takes the time of the first point; an empty list
									// writes only the closing tail.
									Utils.writeHeaderGPX(trk, name, strTime, false);
								}

								String strTime = dfD.format(pt.getTime()) + "T" + dfT.format(pt.getTime()) + "Z";
								Utils.writeTrackPoint(trkPts, pt, df, strTime);
								break;
						}
						iBufPts++;

						// accumulate some data before any write
						if (iBufPts > 100 || this.indexOf(pt) == this.size() - 1)
						{
							trk.write(trkPts.toString());

							// clean and reuse buffer
							trkPts.setLength(0);
							iBufPts = 0;
						}
					}

					trkPts.append(" </trkseg>\r\n");
					trkPts.append("</trk>\r\n");
					trkPts.append("</gpx>\r\n");
					trk.write(trkPts.toString());

					trk.flush();
					trk.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				finally
				{
					if (trk != null) try { trk.close(); } catch (IOException e) { }
				}
				break;

			default:
				break;
		}
	}

	public static boolean canOpenExt(String file)
	{
		return getExt(file) != -1;
	}

	/**
	 * Case-insensitive suffix match: "Run.GPX" gives 0 and "notes.doc" gives -1.
	 */
	public static int getExt(String file)
	{
		int ext = -1;
		for (int i = 0; i <= EXT_LAST; i++)
		{
			if (file.toLowerCase().endsWith(extensions[i]))
			{
				ext = i;
				break;
			}
		}
		return ext;
	}

	public static String getMimeType(String fileName)
	{
		int ext = getExt(fileName);

		// An unrecognised name falls back to the GPX MIME type.
		return mimeTypes[ext > -1 ? ext : 0];
	}

	/**
	 * Has no effect while the list still holds points, since loadTrack refuses a non-empty track.
	 */
	public void reload()
	{
		loadTrack(this.getNameExt());
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getNameExt()
	{
		return name != null ? name + ext : null;
	}

	public double getMaxSpeed()
	{
		return maxSpeed;
	}

	/**
	 * Distance divided by duration in seconds: 1500 over 600000 ms gives 2.5 per second, before
	 * Utils converts it to the chosen unit.
	 */
	public String getAvgSpeed(int unitSpeed)
	{
		// Duration is in ms
		double avgSpeed = getDuration() > 0 ? getDistance() / (getDuration() / 1000.0) : 0;
		return Utils.speedToStr(avgSpeed, unitSpeed);
	}

	/**
	 * True when the newest buffered point is more than 24 hours (86400000 ms) older than now; an
	 * empty list gives false.
	 */
	public boolean isOld()
	{
		return !this.isEmpty() && System.currentTimeMillis() - (this.get(this.size() - 1)).getTime() > 24 * 60 * 60 * 1000;
	}

	public boolean isRecording()
	{
		return recording;
	}

	public boolean isActive(String trackName)
	{
		return recording && named(trackName);
	}

	public boolean named(String trackName)
	{
		return getNameExt() != null && trackName.equals(getNameExt());
	}

	public double[] getBounds()
	{
		// Order is latitude min, latitude max, longitude min, longitude max; the sentinels come
		// back if nothing was added since the last clear.
		return new double[] { mLatMin, mLatMax, mLonMin, mLonMax };
	}

	public boolean isStartup()
	{
		return reloaded;
	}

	public boolean isLoading()
	{
		return loading;
	}

	/**
	 * The file and the row are removed before clear, because clear nulls the name that getNameExt
	 * needs to find them.
	 */
	public void delete()
	{
		File trk = new File(folder, getNameExt());
		if (trk.exists()) trk.delete();

		SQLiteDatabase db = openDB(root);
		if (db != null)
		{
			db.delete("tracks", "name = ?", new String[] { getNameExt() });
			db.close();
		}

		this.clear();
		this.clearTimer();
	}

	/**
	 * Unlike the lastPoint field, returns the newest buffered element, so it is null after a flush
	 * has emptied the list.
	 */
	public TrackPoint getLastPoint()
	{
		return this.isEmpty() ? null : this.get(size() - 1);
	}
}

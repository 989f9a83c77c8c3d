/*
 * Static helpers for a GPS tracking app. They turn raw coordinates from NMEA fields or typed text
 * into decimal degrees, format positions, speeds, distances and durations in the user's chosen
 * units, and read and write track files. Track writing works in two steps: writeHeaderGPX opens a
 * GPX document and writeTrackPoint appends points to a buffer, while convertTrack rewrites a GPX
 * file line by line into KML. The integer constants are selectors that callers pass in and the
 * methods here switch on. The degree formatters use a shared DecimalFormat on Main when one is
 * set; otherwise they build their own with a dot as decimal separator.
 */
package com.dornefen.maverick.full.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dornefen.maverick.full.Main;
import com.dornefen.maverick.full.R;
import com.dornefen.maverick.full.model.TrackPoint;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.apache.http.util.ByteArrayBuffer;

import uk.me.jstott.jcoord.LatLng;
import uk.me.jstott.jcoord.OSRef;
import uk.me.jstott.jcoord.UTMRef;

@SuppressWarnings("javadoc")
public class Utils
{
    public final static String          sD              = "\u00BA";

    /**
     * Track format selectors; each value is also an index into aTrackExt, so convertTrack picks
     * the file extension with aTrackExt[destinationFormat].
     */
    public final static int             TRACK_GPX       = 0;
    public final static int             TRACK_KML       = 1;

    /**
     * Speed unit selectors switched on by getNiceSpeed and speedToStr, both of which convert from
     * metres per second.
     */
    public final static int             UNITS_SPD_KMH   = 0;
    public final static int             UNITS_SPD_MPH   = 1;
    public final static int             UNITS_SPD_KNOTS = 2;

    /**
     * Coordinate display styles for getNiceLocation; getNiceLatitude and getNiceLongtitude treat
     * only DDM and DDMS specially and print decimal degrees for any other value.
     */
    public final static int             LOCATION_FMT_DDM        = 0;
    public final static int             LOCATION_FMT_DDMS       = 1;
    public final static int             LOCATION_FMT_DD         = 2;
    public final static int             LOCATION_FMT_UMT        = 3;
    public final static int             LOCATION_FMT_EASTNORTH  = 4;
    public final static int             LOCATION_FMT_GRIDREF    = 5;

    /**
     * Distance unit selectors for metersToString, metersToStringShort and metersAltToString; any
     * other value yields the text "wrong format".
     */
    public final static int             UNITS_DIST_METERS   = 0;
    public final static int             UNITS_DIST_IMPER    = 1;
    public final static int             UNITS_DIST_NM       = 2;

    /**
     * Slot indices 0 to 21 for a set of displayed values; IND_LAST equals the highest index, so a
     * table sized IND_LAST + 1 holds one slot per index.
     */
    public final static int             IND_LAT         = 0;
    public final static int             IND_LON         = 1;
    public final static int             IND_ALT         = 2;
    public final static int             IND_FIX         = 3;
    public final static int             IND_SAT         = 4;
    public final static int             IND_ACC         = 5;
    public final static int             IND_SPEED       = 6;
    public final static int             IND_BEARING     = 7;
    public final static int             IND_ORIENT      = 8;
    public final static int             IND_PITCH       = 9;
    public final static int             IND_SUNRISE     = 10;
    public final static int             IND_SUNSET      = 11;
    public final static int             IND_UTM_EAST    = 12;
    public final static int             IND_UTM_NORTH   = 13;
    public final static int             IND_UTM_ZONE    = 14;
    public final static int             IND_OSGB_GRID   = 15;
    public final static int             IND_OSGB_EAST   = 16;
    public final static int             IND_OSGB_NORTH  = 17;
    public final static int             IND_DISTANCE    = 18;
    public final static int             IND_ETT         = 19;   // estimated time
                                                               // of the track
    public final static int             IND_TIMER_DISTANCE  = 20;   // distance was
                                                                    // traveled
                                                                    // by timer
    public final static int             IND_TIMER_AVG_SPEED = 21;   // avg speed
                                                                    // by timer
    public final static int             IND_LAST        = 21;   // last string

    /**
     * Altitude value that marks a Location as a segment break rather than a real fix;
     * isLocationSeparator compares against it exactly.
     */
    public final static double          SEGMENT_FAKE_ALT = 9999999;

    /**
     * Extensions without the dot, ordered to match TRACK_GPX and TRACK_KML.
     */
    public static String[]              aTrackExt       = { "gpx", "kml" };

    /**
     * Converts an NMEA ddmm.mmm or dddmm.mmm field to signed decimal degrees: latitude takes two
     * degree digits, longitude three, and the rest is minutes. For example "4807.038" with "N"
     * gives 48 + 7.038/60 = 48.1173, and with "S" it gives -48.1173. A field shorter than the
     * degree width makes substring throw.
     */
    public static double NMEA2Degrees(String raw, String direction, boolean isLatitude)
    {
        int pos = isLatitude ? 2 : 3;
        double deg = Double.parseDouble(raw.substring(0, pos));
        double min = Double.parseDouble(raw.substring(pos));

        // Scaling degrees and minutes to seconds and dividing by 3600 is simply deg + min / 60.
        double result = (deg * 3600 + min * 60) / 3600;

        // The check uses contains rather than equals, so any direction text holding W or S makes
        // the value negative.
        if (direction.contains("W") || direction.contains("S"))
            result = -1 * result;

        return result;
    }

    /**
     * Parses typed coordinates such as 12°30'45" S. Degree, minute and second marks become colons,
     * double quotes and spaces are dropped, and hemisphere letters are stripped after they set the
     * sign. That example becomes "12:30:45", then 12.5125, then -12.5125. Input that
     * location_convert rejects yields 0 after the stack trace is printed.
     */
    public static double String2Degrees(String raw)
    {
        // Uppercasing first lets lowercase hemisphere letters set the sign and be removed as well.
        raw = raw.toUpperCase();

        raw = raw.replace("°", ":");
        raw = raw.replace("'", ":");
        raw = raw.replace("\"", "");
        raw = raw.replace("″", ":");
        raw = raw.replace("′", ":");
        raw = raw.replaceAll(" ", "");

        boolean isMinus = false;

        if (raw.contains("W")) isMinus = true;
        if (raw.contains("S")) isMinus = true;

        raw = raw.replace("N", "");
        raw = raw.replace("E", "");
        raw = raw.replace("W", "");
        raw = raw.replace("S", "");

        double result = 0;

        try
        {
            result = location_convert(raw);

            // Taking Math.abs before negating keeps the result negative even when the text also
            // carried a leading minus sign.
            if (isMinus == true) result = -Math.abs(result);
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Sizes use integer division and are truncated, not rounded: 1,572,864 bytes gives "1 MB" and
     * 1536 gives "1 KB". Below 1024 the raw count is shown with "B".
     */
    public static String bytes2string(long bytes)
    {
        long megabyte = 1048576;
        long kilobyte = 1024;
        if (bytes >= megabyte) return ((int) (bytes / kilobyte / kilobyte) + " MB");
        if (bytes >= kilobyte) return ((int) (bytes / kilobyte) + " KB");
        return (bytes + " B");
    }

    /**
     * Signed shortest turn from one heading to another, in -180..180. From 350 to 10 gives 10 -
     * 350 = -340, which normAngle wraps to 20.
     */
    public static float calcNormDiff(float from, float to)
    {
        return normAngle(to - from);
    }

    /**
     * CRLF line ending used by every KML and GPX line written in this class.
     */
    protected static String cr = "\r\n";

    /**
     * Rewrites a GPX track file as a KML multi-track named outputName in outputDir, deleting any
     * file already at that path. The input is scanned line by line with substring matching rather
     * than an XML parser, so each tag it looks for must sit on one line. Every <trkseg> becomes a
     * <gx:Track>, and each finished <trkpt> becomes a <when> and <gx:coord> pair. Exceptions are
     * caught here, so the returned File is the target path even when the conversion stopped early.
     */
    public static File convertTrack(String inputFile, String outputName, int destinationFormat, File outputDir)
    {
        // All three formats use GMT, so parsed GPX times and written KML times share one zone and
        // are not shifted by the device zone.
        SimpleDateFormat format_day2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format_day2.setTimeZone(TimeZone.getTimeZone("GMT"));
        SimpleDateFormat format_day = new SimpleDateFormat("yyyy-MM-dd");
        format_day.setTimeZone(TimeZone.getTimeZone("GMT"));
        SimpleDateFormat format_time = new SimpleDateFormat("HH:mm:ss");
        format_time.setTimeZone(TimeZone.getTimeZone("GMT"));

        // A dot separator is forced so that coordinates keep the same text form whatever the
        // device locale.
        DecimalFormat df7 = new DecimalFormat("0.000000");
        DecimalFormatSymbols symbols = df7.getDecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        df7.setDecimalFormatSymbols(symbols);

        // lat, lon, alt and ltime carry over between points, so a point with no <ele> or <time>
        // line reuses the previous point's values, or zero before the first point.
        Double lat = 0.0;
        Double lon = 0.0;
        Double alt = 0.0;
        long ltime = 0;
        Location lastLocation = new Location("t");

        // mkdirs also creates any missing parent folders.
        if (outputDir.exists() == false) outputDir.mkdirs();

        // '@' in the track name becomes '-' in the file name only; the KML name elements keep
        // outputName unchanged.
        File result = new File(outputDir, outputName.replace("@", "-") + "." + aTrackExt[destinationFormat]);

        if (result.exists()) result.delete();

        try
        {
            File fl = new File(inputFile);

            FileInputStream fin = new FileInputStream(fl);

            InputStreamReader ir = new InputStreamReader(fin);
            BufferedReader in = new BufferedReader(ir, 8192);
            String s;

            BufferedWriter bw = new BufferedWriter(new FileWriter(result), 8192);

            switch (destinationFormat)
            {
            case TRACK_KML:
                bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + cr);
                bw.write("<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:atom=\"http://www.w3.org/2005/Atom\"" + " xmlns:gx=\"http://www.google.com/kml/ext/2.2\">"
                        + cr);
                bw.write("<Document>" + cr);
                bw.write("<open>1</open>" + cr);
                bw.write("<visibility>1</visibility>" + cr);
                bw.write("" + cr);
                bw.write("<name><![CDATA[" + outputName + "]]></name>" + cr);
                bw.write("<Style id=\"track\">" + cr);
                bw.write("<LineStyle><color>7f0000ff</color><width>4</width></LineStyle>" + cr);
                bw.write("<IconStyle>" + cr);
                bw.write("<scale>1.3</scale>" + cr);
                bw.write("<Icon><href>http://earth.google.com/images/kml-icons/track-directional/track-0.png</href></Icon>" + cr);
                bw.write("</IconStyle>" + cr);
                bw.write("</Style>" + cr);
                bw.write("" + cr);
                bw.write("<Placemark id=\"tour\">" + cr);
                bw.write("<name><![CDATA[" + outputName + "]]></name>" + cr);
                bw.write("<styleUrl>#track</styleUrl>" + cr);
                bw.write("<gx:MultiTrack>" + cr);
                bw.write("<altitudeMode>absolute</altitudeMode>" + cr);
                bw.write("<gx:interpolate>1</gx:interpolate>" + cr);
                break;
            }

            boolean inPoint = false;
            
            while ((s = in.readLine()) != null)
            {
            	// The T between date and time is swapped for a space so the text fits the
            	// yyyy-MM-dd HH:mm:ss pattern. parse reads only as far as the pattern, so a
            	// trailing Z or fraction is ignored. A time that fails to parse leaves ltime at
            	// its previous value.
            	if (s.contains("<time>") && lastLocation != null)
                {

                    try
                    {
                        String timeStr = s.substring(s.indexOf("<time>") + 6, s.indexOf("</time>")).replace("T", " ");
                        ltime = format_day2.parse(timeStr).getTime();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                }

                // Elevation is floored to a whole number before it is stored and later written.
                if (s.contains("<ele>") && lastLocation != null)
                {
                    try
                    {
                        String altStr = s.substring(s.indexOf("<ele>") + 5, s.indexOf("</ele>"));
                        alt = Math.floor(Double.valueOf(altStr));
                        lastLocation.setAltitude(alt);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                // start with segments
                if (s.contains("<trkseg"))
                {
                	// continue skips the point checks below, so a segment line never also writes a
                	// point.
                	bw.write("<gx:Track>" + cr);
                	continue;
                }
                if (s.contains("</trkseg"))
                {
                	bw.write("</gx:Track>" + cr);
                	continue;
                }
                if (s.contains("<trkpt"))
                {
                    // With <trkpt lat="51.5" lon="-0.1">, "lat=" is found at 7. The value starts 5
                    // characters later, after the opening quote, and the closing quote is searched
                    // from 7 characters on, at 16, giving substring(12, 16) = "51.5". lon is read
                    // the same way.
                    int startLatIndex = s.indexOf("lat=", 0);
                    int endLatIndex = s.indexOf("\"", startLatIndex + 7);
                    String latStr = s.substring(startLatIndex + 5, endLatIndex);

                    startLatIndex = s.indexOf("lon=", 0);
                    endLatIndex = s.indexOf("\"", startLatIndex + 7);
                    String lonStr = s.substring(startLatIndex + 5, endLatIndex);

                    // A fresh Location for each point drops the altitude set on the previous one.
                    lastLocation = new Location("t");

                    lat = Double.valueOf(latStr);
                    lon = Double.valueOf(lonStr);

                    lastLocation.setLatitude(lat);
                    lastLocation.setLongitude(lon);

                    // A self-closing <trkpt .../> has no </trkpt> line, so it is written at once.
                    inPoint = s.contains("/>");
                }

                // A point is written when its closing tag arrives, after its <time> and <ele>
                // lines have updated ltime and alt, or at once for a self-closing tag.
                if (inPoint || s.contains("</trkpt>"))
                {
                	bw.write("" + cr);
                	// Date and time are joined with T and a fixed .000Z, so any fraction of a
                	// second from the GPX time is dropped.
                	bw.write("<when>" + format_day.format(new Date(ltime)) + "T" + format_time.format(new Date(ltime)) + ".000Z</when>" + cr);
                	// KML coordinates run longitude, latitude, altitude, which is the reverse of
                	// the lat/lon attribute order read from GPX.
                	bw.write("<gx:coord>" + df7.format(lon) + " " + df7.format(lat) + " " + alt + "</gx:coord>" + cr);
                	inPoint = false;
                }
            }

            fin.close();
            in.close();
            ir.close();

            // The footer closes, in reverse order, the elements opened by the KML header.
            bw.write("</gx:MultiTrack>" + cr);
            bw.write("</Placemark>" + cr);
            bw.write("</Document>" + cr);
            bw.write("</kml>" + cr);

            bw.flush();
            bw.close();

        } catch (IOException e) {
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Decodes only these five named entities; numeric references and other names pass through
     * unchanged. For example "&lt;b&gt;" becomes "<b>".
     */
    public static String decodeHTML(String inp)
    {
        String result = inp;

        result = result.replace("&quot;", "\"");
        result = result.replace("&lt;", "<");
        result = result.replace("&gt;", ">");
        // "&amp;" is decoded last, so "&amp;lt;" becomes the literal "&lt;" rather than "<".
        result = result.replace("&amp;", "&");
        result = result.replace("&euro;", "\u20ac");

        return result;
    }

    /**
     * Uppercases the first character and then turns underscores into spaces, so "walk_to_town"
     * becomes "Walk to town"; an empty string comes back empty.
     */
    public static String firstUpper(String src)
    {
        String result = src;

        if (result.equals("") == false)
        result = result.substring(0, 1).toUpperCase() + result.substring(1);

        result = result.replace("_", " ");

        return result;
    }

    /**
     * Returns a new six-decimal formatter with a dot separator, so 12.5 prints as "12.500000".
     */
    public static DecimalFormat getCoordFormat()
    {
        DecimalFormat result = new DecimalFormat("0.000000");

        DecimalFormatSymbols symbols = result.getDecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        result.setDecimalFormatSymbols(symbols);

        return result;
    }

    /**
     * Decimal degrees without sign, five decimals and at least two integer digits: -5.1 gives
     * "05.10000°". Hemisphere letters are added by getNiceLatitude and getNiceLongtitude from the
     * original sign. Zero returns the preset text directly.
     */
    public static String getDD(double degrees)
    {
        DecimalFormat format5;

        // The shared Main.df5 is used when set; otherwise a local formatter with a dot separator
        // is built on each call.
        if (Main.df5 == null)
        {
            format5 = new DecimalFormat("00.00000");
            DecimalFormatSymbols symbols = format5.getDecimalFormatSymbols();
            symbols.setDecimalSeparator('.');
            format5.setDecimalFormatSymbols(symbols);
        } else format5 = Main.df5;

        String result = "0.00000\u00b0";

        if (degrees == 0) return result;

        double v = degrees;

        if (v < 0) v = -degrees;

        result = String.format("%s\u00b0", format5.format(v));

        return result;
    }

    /**
     * Degrees and decimal minutes without sign: 12.5 splits into 12 whole degrees and 0.5 × 60 =
     * 30 minutes, giving "12°30.000'".
     */
    private static String getDDM(double degrees)
    {
        DecimalFormat format3;

        if (Main.df3 == null)
        {
            format3 = new DecimalFormat("00.000");
            DecimalFormatSymbols symbols = format3.getDecimalFormatSymbols();
            symbols.setDecimalSeparator('.');
            format3.setDecimalFormatSymbols(symbols);
        } else format3 = Main.df3;

        String result = "0\u00b000.000'";

        if (degrees == 0) return result;

        double v = degrees;

        if (v < 0) v = -degrees;

        // Minutes come from the fraction before v is floored, so these two steps must stay in this
        // order.
        double minutes = 60.0 * (v - Math.floor(v));

        v = Math.floor(v);

        result = String.format("%s\u00b0%s'", (int) v, format3.format(minutes));

        return result;
    }

    /**
     * Degrees, whole minutes and seconds to two decimals, without sign. For 12.5125 the minutes
     * are 0.5125 × 60 = 30.75 and the seconds 0.75 × 60 = 45, giving "12°30'45.00\"".
     */
    private static String getDDMS(double degrees)
    {
        DecimalFormat format2;

        if (Main.df2 == null)
        {
            format2 = new DecimalFormat("00.00");
            DecimalFormatSymbols symbols = format2.getDecimalFormatSymbols();
            symbols.setDecimalSeparator('.');
            format2.setDecimalFormatSymbols(symbols);

        } else format2 = Main.df2;

        String result = "0\u00b000'00.00\"";

        if (degrees == 0) return result;

        double v = degrees;

        if (v < 0) v = -degrees;

        double min = 60.0 * (v - Math.floor(v));
        double sec = 60.0 * (min - Math.floor(min));

        v = Math.floor(v);

        // Minutes are truncated to int while seconds keep their fraction, so the seconds alone
        // carry the remainder.
        result = String.format("%s\u00b0%s'%s\"", (int) v, (int) min, format2.format(sec));

        return result;
    }

    /**
     * Reads a text file into a list of lines without line terminators. If opening fails the list
     * is empty. If reading fails midway, the lines read so far are returned. The reader is closed
     * in finally either way.
     */
    public static ArrayList<String> getFileContentsAsList(File f)
    {
        ArrayList<String> result = new ArrayList<String>();
        try
        {
            BufferedReader input = new BufferedReader(new FileReader(f));
            try
            {
                String line = null; // not declared within while loop
                while ((line = input.readLine()) != null)
                    result.add(line);
            }
            finally
            {
                input.close();
            }
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Returns the text from the last dot onward, dot included: "run.gpx" gives ".gpx", a name with
     * no dot gives "", and null gives null.
     */
    public static String getFileExt(String fileName)
    {
        if (fileName == null) return null;

        String result = "";
        int i = fileName.lastIndexOf(".");

        if (i > -1) result = fileName.substring(i);

        return result;
    }

    /**
     * Counterpart of getFileExt: "a.b.gpx" gives "a.b", and with no dot the name is returned
     * whole.
     */
    public static String getFileName(String fileName)
    {
        if (fileName == null) return null;

        String result = fileName;
        int i = fileName.lastIndexOf(".");

        if (i > -1) result = fileName.substring(0, i);

        return result;
    }

    /**
     * Nine entries, with N at both ends so that bearings just under 360 map back to N.
     */
    private static String[] mDirs = new String[]
            { "N", "NE", "E", "SE", "S", "SW", "W", "NW", "N" };

    /**
     * Eight-point compass name. Adding 22.5 centres each 45-degree sector: 100 gives 122.5 / 45 =
     * 2.72, index 2, "E", and 350 gives 8.27, index 8, "N". Bearings above 360 return "ERROR".
     */
    public static String getNiceDirection(float bearing)
    {
        if (bearing > 360)
            return "ERROR";

        return mDirs[(int) ((float) (bearing + 22.5) / 45)];
    }

    /**
     * Time elapsed since m, in epoch milliseconds, shown in the largest nonzero unit and
     * truncated: 90 minutes gives "1 h" and 45 seconds gives "45 s". A time in the future gives
     * "".
     */
    public static String getNiceLastTime(long m)
    {
        long now = (new Date()).getTime();

        long diff = now - m;

        String result = "";

        if (diff < 0)
        {
            result = "";
        }
        else
        {
            // Each unit is computed from the whole difference, not as a remainder, so only the
            // chosen unit is shown.
            long sec = diff / 1000;
            long min = diff / 1000 / 60;
            long hour = diff / 1000 / 60 / 60;
            long day = diff / 1000 / 60 / 60 / 24;

            if (day > 0)
            {
                result = day + " d";
            }
            else if (hour > 0)
            {
                result = hour + " h";
            }
            else if (min > 0)
            {
                result = min + " m";
            }
            else result = sec + " s";
        }

        return result;
    }

    /**
     * Formats one latitude in the chosen style and adds a hemisphere letter from the sign:
     * positive gets N, zero and negative get S.
     */
    public static String getNiceLatitude(double lat, int latformat)
    {
        String degStr;

        switch (latformat)
        {
        case Utils.LOCATION_FMT_DDM:
            degStr = getDDM(lat);
            break;
        case Utils.LOCATION_FMT_DDMS:
            degStr = getDDMS(lat);
            break;
        default:
            degStr = getDD(lat);
            break;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(degStr);

        if (lat > 0)
            sb.append(" N");
        else
            sb.append(" S");

        return sb.toString();
    }

    /**
     * Builds a display string for a position in the chosen style. The three degree styles join
     * latitude and longitude with locDelimeter. UMT shows the longitude and latitude zones, then
     * the easting and northing truncated to whole numbers. The two grid styles use OS grid
     * coordinates. Any other style value returns "".
     */
    public static String getNiceLocation(double lat, double lon, String locDelimeter, int latformat)
    {
        String result = "";

        switch (latformat)
        {
        case Utils.LOCATION_FMT_DDM:
        case Utils.LOCATION_FMT_DDMS:
        case Utils.LOCATION_FMT_DD:
            result = getNiceLatitude(lat, latformat) + locDelimeter + getNiceLongtitude(lon, latformat);
            break;
        case Utils.LOCATION_FMT_UMT:
        {
            LatLng latLng = new LatLng(lat, lon);
            UTMRef utmRef = latLng.toUTMRef();

            result = "" + utmRef.getLngZone() + " " + utmRef.getLatZone() + " " + (int) utmRef.getEasting() + ", " + (int) utmRef.getNorthing();
        }
            break;
        case Utils.LOCATION_FMT_EASTNORTH:
        {
            LatLng latLng = new LatLng(lat, lon);
            // toOSGB36 is called on the same LatLng before toOSRef, so the grid values are derived
            // after the datum change.
            latLng.toOSGB36();
            OSRef mapref = latLng.toOSRef();    

            result = Main.df2.format(mapref.getEasting()) + ", " + Main.df2.format(mapref.getNorthing());
        }
            break;
        case Utils.LOCATION_FMT_GRIDREF:
        {
            LatLng latLng = new LatLng(lat, lon);
            latLng.toOSGB36();
            OSRef mapref = latLng.toOSRef();
            result = mapref.toSixFigureString();
        }
            break;
        }

        return result;
    }

    /**
     * Longitude counterpart of getNiceLatitude: positive gets E, zero and negative get W.
     */
    public static String getNiceLongtitude(double lon, int latformat)
    {
        String degStr;

        switch (latformat)
        {
        case Utils.LOCATION_FMT_DDM:
            degStr = getDDM(lon);
            break;
        case Utils.LOCATION_FMT_DDMS:
            degStr = getDDMS(lon);
            break;
        default:
            degStr = getDD(lon);
            break;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(degStr);

        if (lon > 0)
            sb.append(" E");
        else
            sb.append(" W");

        return sb.toString();
    }

    /**
     * Path for display: empty for null or for the external storage root itself; otherwise every
     * "/storage" is removed, so "/storage/sdcard1/Maverick" shows as "/sdcard1/Maverick".
     */
    public static String getNiceRoot(File file)
    {
        if ((file == null) || (Environment.getExternalStorageDirectory().equals(file)))
            return "";

        String result = file.toString().replace("/storage", "");

        return result;
    }

    /**
     * Converts metres per second to the chosen unit; 18/5 is 3.6, so 10 m/s gives 36 km/h. An
     * unknown format gives 0.
     */
    public static double getNiceSpeed(float speedmeterssec, int format)
    {
        double result = 0;

        switch (format)
        {
        case UNITS_SPD_KMH:
            result = speedmeterssec * (18.0 / 5.0);
            break;
        case UNITS_SPD_MPH:
            result = speedmeterssec * 2.240;
            break;
        case UNITS_SPD_KNOTS:
            result = speedmeterssec * 1.9438445;
            break;
        }

        return result;
    }

    /**
     * Signed decimal degrees with five places and no degree sign. Any comma in the formatted text
     * becomes a dot, so the output uses dots whatever separators the shared format has.
     */
    public static String getPlainDD(double degrees)
    {
        DecimalFormat format5;

        if (Main.df5 == null)
        {
            format5 = new DecimalFormat("00.00000");

            DecimalFormatSymbols symbols = format5.getDecimalFormatSymbols();
            symbols.setDecimalSeparator('.');
            format5.setDecimalFormatSymbols(symbols);

        } else format5 = Main.df5;

        String result = String.format("%s", format5.format(degrees));
        result = result.replace(",", ".");

        return result;
    }

    /**
     * Picks the base folder for the app's files, starting from external storage. From KitKat on,
     * the path comes from the "ExternalPath" preference, and when that is absent the
     * Maverick/redirect marker is deleted. Before KitKat, a Maverick/redirect directory may hold
     * entries whose names point to another folder.
     */
    public static File getRootFolder(Context ctx)
    {
        File dir = Environment.getExternalStorageDirectory();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
        	
            SharedPreferences prefs = ctx.getSharedPreferences("PrefsFile", Context.MODE_PRIVATE);
            String redirected = prefs.getString("ExternalPath", null);

            if (redirected == null)
            {
                File f = new File(dir, "Maverick/redirect");
                if (f.exists()) f.delete();
            }
            else
            {
                dir = new File(redirected);
            }
        }
        else
        {
            File f = new File(dir, "Maverick/redirect");

            if (f.isDirectory())
            {
                String[] names = f.list();
                String path = "";
                boolean needyet = true;

                // only the first "to." entry is considered
                for (String s : names)
                {
                    if (s.startsWith("to.") == false) continue;

                    // substring(2) keeps the dot after "to", so that dot becomes the leading
                    // slash: "to.mnt.sdcard2" gives "/mnt/sdcard2".
                    path = s.substring(2).replace(".", "/");

                    File redir = new File(path);
                    if (redir.exists() && redir.canWrite())
                    {
                        dir = redir;
                        needyet = false;
                    }
                    break;

                }

                // Without a usable "to." target, the first entry's name is tried as a folder
                // inside the storage root, then beside it in the root's parent. It is used only if
                // it exists and is writable, and that first entry may itself be the "to." entry.
                if (needyet && (names.length > 0))
                {
                    String s = names[0];
                    File redir = new File(dir, s);
                    if (!redir.exists()) redir = new File(dir.getParentFile(), names[0]);
                    if (redir.exists() && redir.canWrite()) dir = redir;

                }
            }
        }
        return dir;
    }

    /**
     * Returns a new GMT instance on each call, so callers never share one SimpleDateFormat.
     * Together with getTrackTimeFormat it splits a timestamp into date and time parts that can be
     * joined with T.
     */
    public static SimpleDateFormat getTrackDateFormat()
    {
        SimpleDateFormat result = new SimpleDateFormat("yyyy-MM-dd");
        result.setTimeZone(TimeZone.getTimeZone("GMT"));

        return result;
    }

    public static SimpleDateFormat getTrackTimeFormat()
    {
        SimpleDateFormat result = new SimpleDateFormat("HH:mm:ss");
        result.setTimeZone(TimeZone.getTimeZone("GMT"));

        return result;
    }

    /**
     * A separator is a non-null Location whose altitude equals SEGMENT_FAKE_ALT exactly; null
     * gives false.
     */
    public static boolean isLocationSeparator(Location l)
    {
        return ((l != null) && (l.getAltitude() == SEGMENT_FAKE_ALT));
    }

    public static void liteVersion(Context ctx)
    {
    }

    /**
     * Downloads the whole response body byte by byte through a buffered stream into a growable
     * buffer with an initial capacity of 50. The bytes are decoded with the platform default
     * charset. Connection and read errors propagate to the caller, and the stream is closed in
     * finally once reading starts.
     */
    public static String loadURL(String url) throws Exception
    {
        URL u = new URL(url);
        URLConnection ucon = u.openConnection();

        InputStream is = ucon.getInputStream();
        BufferedInputStream bis = new BufferedInputStream(is);

        ByteArrayBuffer baf = new ByteArrayBuffer(50);
        int current = 0;
        
        try
        {
            while ((current = bis.read()) != -1)
            {
                baf.append((byte) current);
            }
        }
        finally
        {
            bis.close();
        }

        String buf = new String(baf.toByteArray());

        return buf;
    }

    /**
     * given a coordinate string in the form: <br />
     * <br />
     * DDD:MM.ss.hh D = degrees M = minutes s = seconds <br />
     * h = hundreths of a second <br />
     * <br />
     * with no explicit sign (or a positive sign) north and east <br />
     * are assumed (positive values) and south and west are negative. <br />
     * If a sign is present then positive values are taken to be north <br />
     * and east and negative values are in the south and west. <br />
     * <br />
     * will return the value as a double <br />
     * *
     * 
     * @param coordinate
     *            the coordinate to convert <br />
     * @return the converted coordinate <br />
     * @throws IllegalArgumentException
     *             if the coordinate does not have meaningful values
     */
    public static double location_convert(String coordinate) throws IllegalArgumentException
    {
        // A null coordinate throws NullPointerException, not the declared
        // IllegalArgumentException.
        if (coordinate == null) throw new NullPointerException("coordinate");

        boolean neg = false;

        // The leading minus is stripped and remembered, so the parts below are parsed as
        // non-negative numbers.
        if (coordinate.startsWith("-"))
        {
            coordinate = coordinate.substring(1);
            neg = true;

        }

        StringTokenizer st = new StringTokenizer(coordinate, ":");
        int c = st.countTokens();

        if (c < 1) throw new IllegalArgumentException("coordinate=" + coordinate);

        String token = st.nextToken();
        double hour, min, sec;

        try
        {
            // A single token is plain decimal degrees: "-12.5" returns -12.5 with no range checks.
            if (c == 1) return (neg) ? -Double.parseDouble(token) : Double.parseDouble(token);

            String min_token = st.nextToken();

            hour = Integer.parseInt(token);
            min = 0;
            sec = 0;

            // Three tokens give whole degrees, whole minutes and decimal seconds, so "12:30:45"
            // gives 12.5125. Two tokens give whole degrees and decimal minutes, so "12:30.5" gives
            // 12 + 30.5/60 = 12.508333. Tokens past the third are ignored.
            if (st.hasMoreTokens())
            {
                min = Integer.parseInt(min_token);
                sec = Double.parseDouble(st.nextToken());
            }
            else
            {
                min = Double.parseDouble(min_token);
            }

            // && binds tighter than ||, so degrees above 179 fail unless the value is exactly -180
            // with zero minutes and seconds.
            if (hour < 0 || hour > 179
                    && !(neg && hour == 180 && min == 0 && sec == 0))
                throw new IllegalArgumentException("coordinate=" + coordinate);

            if (min < 0 || min > 60)
                throw new IllegalArgumentException("coordinate=" + coordinate);

            if (sec < 0 || sec > 60)
                throw new IllegalArgumentException("coordinate=" + coordinate);

        }
        catch (NumberFormatException e)
        {
            // Any non-numeric part, such as a decimal where whole minutes are expected, is
            // rethrown as IllegalArgumentException.
            throw new IllegalArgumentException("coordinate=" + coordinate);

        }

        double result = (hour * 3600.0 + 60.0 * min + sec) / 3600.0;
        result = (neg) ? -result : result;

        return result;

    }

    /**
     * Altitude as a whole number: feet (×3.28) for both the imperial and nautical settings, metres
     * otherwise, truncated in each case. For example 100 m gives "328 ft".
     */
    public static String metersAltToString(double meters, int format)
    {
        String result = "wrong format";

        switch (format)
        {
        case UNITS_DIST_IMPER:
            result = (int) metersToFeet(meters) + " ft";
            break;

        case UNITS_DIST_NM:
            result = (int) metersToFeet(meters) + " ft";
            break;

        case UNITS_DIST_METERS:
            result = (int) meters + " m";
            break;
        }
        return result;
    }

    public static double metersToFeet(double meters)
    {
        return 3.28 * meters;
    }

    /**
     * The unit switches with size. Imperial shows yards (×1.094) below 100 m and miles above.
     * Nautical shows yards below 1000 m and nautical miles (÷1852) above. Metric shows metres
     * below 1000 and km above. Larger values get one decimal from "0.0", whose separator follows
     * the device locale, so 1500 m gives "1.5 km" or "0.8 nmi".
     */
    public static String metersToString(double meters, int format)
    {
        String result = "wrong format";

        DecimalFormat df11 = new DecimalFormat("0.0");

        switch (format)
        {
        case UNITS_DIST_IMPER:
            if (meters < 100) result = (int) (meters * 1.094f) + " yrd";
            else result = df11.format(meters / 1609.344) + " mi";
            break;

        case UNITS_DIST_NM:
            if (meters < 1000)
            {
                result = (int) (meters * 1.094f) + " yrd";  // yarded =) 1.094 is litle wrong but ...
            } else result = df11.format(meters / 1852d) + " nmi";
            break;

        case UNITS_DIST_METERS:
            if (meters < 1000) result = (int) meters + " m";
            else result = df11.format(meters / 1000) + " km";
            break;
        }

        return result;
    }

    /**
     * Same scaling as metersToString but with no space before the unit, for example "1.5km".
     */
    public static String metersToStringShort(double meters, int format)
    {
        String result = "wrong format";

        DecimalFormat df11 = new DecimalFormat("0.0");

        switch (format)
        {
        case UNITS_DIST_IMPER:
            if (meters < 100) result = (int) (meters * 1.094f) + "yrd";
            else result = df11.format(meters / 1609.344) + "mi";
            break;

        case UNITS_DIST_NM:
            if (meters < 1000)
            {
                result = (int) (meters * 1.094f) + "yrd";  // yarded =) 1.094 is litle wrong but ...
            } else result = df11.format(meters / 1852d) + "nmi";
            break;

        case UNITS_DIST_METERS:
            if (meters < 1000) result = (int) meters + "m";
            else result = df11.format(meters / 1000) + "km";
            break;
        }

        return result;
    }

    /**
     * Duration as H:mm:ss.t, with tenths of a second and unpadded hours: 3,723,456 ms gives
     * "1:02:03.4". Hours are taken modulo 24, so a day or more wraps around.
     */
    public static String millisecondsToString(long millis)
    {
        int ms = (int) ((millis % 1000) / 100);
        int seconds = (int) ((millis / 1000) % 60);
        int minutes = (int) ((millis / (60 * 1000)) % 60);
        int hours = (int) ((millis / (60 * 60 * 1000)) % 24);

        String hms = "" + ms;
        String sHrs = "";
        String sMin = "";
        String sSec = "";

        sMin = minutes < 10 ? "0" + minutes : "" + minutes;
        sSec = seconds < 10 ? "0" + seconds : "" + seconds;
        sHrs = "" + hours;

        hms = sHrs + ":" + sMin + ":" + sSec + "." + ms;

        return hms;
    }

    /**
     * Hours and zero-padded minutes only: 3,723,456 ms gives "1:02". Hours wrap at 24 as in
     * millisecondsToString.
     */
    public static String millisecondsToStringM(long millis)
    {
        int minutes = (int) ((millis / (60 * 1000)) % 60);
        int hours = (int) ((millis / (60 * 60 * 1000)) % 24);

        String hms = "" + hours;
        String sMin = "";

        sMin = minutes < 10 ? "0" + minutes : "" + minutes;

        hms = hours + ":" + sMin;

        return hms;
    }

    /**
     * Zero-padded HH:mm:ss with no fraction: 3,723,456 ms gives "01:02:03".
     */
    public static String millisecondsToStringSec(long millis)
    {
        int ms = (int) ((millis % 1000) / 10);
        int seconds = (int) ((millis / 1000) % 60);
        int minutes = (int) ((millis / (60 * 1000)) % 60);
        int hours = (int) ((millis / (60 * 60 * 1000)) % 24);

        String hms = "" + ms;
        String sMin = "";
        String sHrs = "";
        String sSec = "";

        sSec = seconds < 10 ? "0" + seconds : "" + seconds;
        sMin = minutes < 10 ? "0" + minutes : "" + minutes;
        sHrs = hours < 10 ? "0" + hours : "" + hours;

        hms = sHrs + ":" + sMin + ":" + sSec;

        return hms;
    }

    /**
     * Wraps an angle into -180..180 by adding or removing whole turns one at a time: 540 gives 180
     * and -190 gives 170.
     */
    public static float normAngle(float deg)
    {
        while (deg < -180)
            deg += 360;

        while (deg > 180)
            deg -= 360;

        return deg;
    }

    /**
     * Writes each list item as one line ending with the platform line separator, replacing any
     * earlier contents of the file. The writer is closed in finally, and I/O errors are only
     * printed.
     */
    public static void saveListAsFile(ArrayList<String> aList, String sFileName)
    {
        File f = new File(sFileName);

        try
        {
            String newLine = System.getProperty("line.separator");
            BufferedWriter output = new BufferedWriter(new FileWriter(f));

            try
            {
                for (int i = 0; i < aList.size(); i++)
                {
                    String s = aList.get(i);
                    output.write(s + newLine);
                }
            }
            finally
            {
                output.close();
            }

        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * From whole seconds to zero-padded HH:mm:ss: 3725 gives "01:02:05". Hours wrap at 24.
     */
    public static String secondsToString(long pTime)
    {   
        int seconds = (int) ( pTime  % 60 ) ;
        int minutes = (int) ((pTime / 60) % 60);
        int hours =   (int) ((pTime / (60*60)) % 24);

        String hms = "";
        String sMin = "";
        String sHrs = "";
        String sSec = "";

        sSec = seconds < 10 ? "0" + seconds : "" + seconds;
        sMin = minutes < 10 ? "0" + minutes : "" + minutes;
        sHrs = hours < 10 ? "0" + hours : "" + hours;

        hms = sHrs + ":" + sMin + ":" + sSec;

        return hms;
    }

    /**
     * From whole seconds to H:mm with unpadded hours: 3725 gives "1:02".
     */
    public static String secondsToStringShort(long pTime)
    {   
        int minutes = (int) ((pTime / 60) % 60);
        int hours =   (int) ((pTime / (60*60)) % 24);

        String hms = "";
        String sMin = "";

        sMin = minutes < 10 ? "0" + minutes : "" + minutes;

        hms = hours + ":" + sMin ;

        return hms;
    }

    /**
     * Hides the ActionBar's own title and shows the inflated subtitle layout in its place, filling
     * that layout's title and subtitle TextViews. The layout must contain views with those two
     * ids.
     */
    public static void setActionBarText(Context ctx, ActionBar actionBar, String title, String subtitle)
    {
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        LayoutInflater inflator = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflator.inflate(R.layout.subtitle, null);

        TextView tvTitle = (TextView) v.findViewById(R.id.title);
        tvTitle.setText(title);

        TextView tvSubTitle = (TextView) v.findViewById(R.id.subtitle);
        tvSubTitle.setText(subtitle);

        actionBar.setCustomView(v);
    }

    /**
     * Converts metres per second to the chosen unit, then formats it: below 10 it keeps one
     * decimal, and from 10 up it is truncated to an int. So 2.5 m/s in km/h is 9 and prints "9.0
     * km/h", while 5 m/s prints "18 km/h".
     */
    public static String speedToStr(double speed, int speed_type)
    {
        String units = null;

        switch (speed_type)
        {
        case Utils.UNITS_SPD_KMH:
            speed = 3.6 * speed;
            units = " km/h";
            break;
        case Utils.UNITS_SPD_MPH:
            speed = 2.24 * speed;
            units = " mph";
            break;
        case Utils.UNITS_SPD_KNOTS:
            speed = 1.9438445 * speed;
            units = " kt";
            break;
        }

        String speedStr;

        if (speed < 10)
        {
            DecimalFormat df11 = new DecimalFormat("0.0");
            speedStr = df11.format(speed);
        }
        else
        {
            speedStr = "" + (int) speed;
        }

        return "" + speedStr + units;
    }

    public static String trimWebSite(String in)
    {
        if (in == null) return "";
        String result = in.replace("http://", "");

        if (result.endsWith("/")) result = result.substring(0, result.length() - 1);

        return result;
    }

    /**
     * Ready-made opening gpx element with namespace and schema attributes but no XML declaration;
     * writeHeaderGPX writes its own header rather than this text.
     */
    public final static String sHeaderGPX = "<gpx version=\"1.0\" creator=\"Maverick - http://www.appmaker.example\" \n" + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
            + "xmlns=\"http://www.topografix.com/GPX/1/1\" " + "xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">" + "\n";

    /**
     * Starts a GPX document with the XML declaration, the gpx root, the document time, one trk
     * with its name and an open trkseg. When emptyTrack is true it also closes trkseg, trk and
     * gpx. Otherwise the caller must add points, for example with writeTrackPoint, and write those
     * closing tags itself. dateTime is written exactly as given.
     */
    public static void writeHeaderGPX(BufferedWriter bw, String trackName, String dateTime, boolean emptyTrack)
            throws IOException
    {
        bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" + cr);
        bw.write("<gpx" + cr);
        bw.write(" version=\"1.0\"" + cr);
        bw.write(" creator=\"Maverick - http://www.trackerapp.example\"" + cr);
        bw.write(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"" + cr);
        bw.write(" xmlns=\"http://www.topografix.com/GPX/1/0\"" + cr);
        bw.write(" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/0 http://www.topografix.com/GPX/1/0/gpx.xsd\">" + cr);
        bw.write("<time>" + dateTime + "</time>" + cr);
        bw.write("<trk>" + cr);
        // htmlEncode escapes markup characters, so a track name containing < or & cannot break the
        // XML.
        bw.write(" <name>" + TextUtils.htmlEncode(trackName) + "</name>" + cr);
        bw.write(" <trkseg>" + cr);

        if (emptyTrack)
        {
            bw.write(" </trkseg>" + cr);
            bw.write("</trk>" + cr);
            bw.write("</gpx>" + cr);
        }

    }

    /**
     * Appends one trkpt to sb: latitude and longitude formatted by df7, altitude truncated to int,
     * dateTime as given and the raw speed value. A point flagged as a new segment ends the current
     * trkseg first, so a trkseg must already be open, as writeHeaderGPX leaves one.
     */
    public static void writeTrackPoint(StringBuffer sb, TrackPoint aTP, NumberFormat df7, String dateTime)
    {
        if (aTP.isNewSegment())
        {
            // finish previous segment
            sb.append(" </trkseg>" + cr);
            // start new segment
            sb.append(" <trkseg>" + cr);
        }

        sb.append("  <trkpt lat=\"" + df7.format(aTP.getLatitude()) + "\" lon=\"" + df7.format(aTP.getLongitude()) + "\">" + cr);
        sb.append("    <ele>" + (int) aTP.getAltitude() + "</ele>" + cr);
        sb.append("    <time>" + dateTime + "</time>" + cr);
        sb.append("    <speed>" + aTP.getSpeed() + "</speed>" + cr);
        sb.append("  </trkpt>" + cr);

    }
}

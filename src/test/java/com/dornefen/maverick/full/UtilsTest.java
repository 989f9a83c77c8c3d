/*
 * Checks the Utils formatters and parsers with worked values. These are coordinate output in
 * degree, UTM and British grid forms; distance, altitude, speed and time strings; and three
 * parsers that read degrees from free text, colon-separated text and NMEA fields.
 */
package com.dornefen.maverick.full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dornefen.maverick.full.util.Utils;

import org.junit.Test;

public class UtilsTest extends AppTest {

	// The Airy Transit Circle at Greenwich: WGS84 51.477811 N, 0.001475 W; grid reference TQ 388 773,
	// about E 538877, N 177330 (a Helmert datum shift is good to some metres).
	private static final double GREENWICH_LAT = 51.477811, GREENWICH_LON = -0.001475;

	@Test
	public void degreeFormatsCarryTheirHemisphere() {
		startMain();
		// Five decimals and a hemisphere letter; the minus sign of the longitude becomes W.
		assertEquals("48.11730° N, 11.51667° W", Utils.getNiceLocation(48.1173, -11.516667, ", ", Utils.LOCATION_FMT_DD));
		// 0.1173° × 60 gives 7.038 minutes.
		assertEquals("48°07.038' N / 11°31.000' E", Utils.getNiceLocation(48.1173, 11.516667, " / ", Utils.LOCATION_FMT_DDM));
		// 0.868667° is 52.12', that is 52' 7.20"; 0.208333° is 12.5', that is 12' 30.00".
		assertEquals("33°52'07.20\" S, 151°12'30.00\" E",
				Utils.getNiceLocation(-33.868667, 151.208333, ", ", Utils.LOCATION_FMT_DDMS));
	}

	@Test
	public void gridFormatsMatchReferencePoints() {
		startMain();
		// The equator at 0° lies 500 km west of zone 31's meridian (3°E): easting 166021.44.
		assertEquals("31 N 166021, 0", Utils.getNiceLocation(0, 0, ", ", Utils.LOCATION_FMT_UMT));
		// 10°S on a central meridian: the meridian arc to 10° is 1105854.83 m, scaled by 0.9996 and
		// taken from the southern false northing of 10000000 m.
		String[] utm = Utils.getNiceLocation(-10, 3, ", ", Utils.LOCATION_FMT_UMT).split("[ ,]+");
		assertEquals("31", utm[0]);
		assertEquals("L", utm[1]);
		assertEquals(500000, Integer.parseInt(utm[2]), 1);
		assertEquals(10000000 - 1105854.83 * 0.9996, Integer.parseInt(utm[3]), 2);
		// Svalbard: zone 33X spans 9°E-21°E, so Ny-Alesund lies 434 km east in it, west of 15°E.
		utm = Utils.getNiceLocation(78.925, 11.93, ", ", Utils.LOCATION_FMT_UMT).split("[ ,]+");
		assertEquals("33 X", utm[0] + " " + utm[1]);
		assertEquals(434000, Integer.parseInt(utm[2]), 1000);

		String[] en = Utils.getNiceLocation(GREENWICH_LAT, GREENWICH_LON, ", ", Utils.LOCATION_FMT_EASTNORTH).split(", ");
		assertEquals(538877, Double.parseDouble(en[0]), 15);
		assertEquals(177330, Double.parseDouble(en[1]), 15);
		// After the two letters for the 100 km square, each coordinate within it is given to 100
		// m. 38877 east gives 388, and 77330 north gives 773.
		assertEquals("TQ388773", Utils.getNiceLocation(GREENWICH_LAT, GREENWICH_LON, ", ", Utils.LOCATION_FMT_GRIDREF));
	}

	@Test
	public void distanceAltitudeSpeedAndTimeStrings() {
		// Whole metres and yards are truncated, not rounded. 999.9 m stays 999 m, and 50 m (54.7
		// yd) and 500 m (546.8 yd) drop their fractions.
		assertEquals("999 m", Utils.metersToString(999.9, Utils.UNITS_DIST_METERS));
		assertEquals("1.5 km", Utils.metersToString(1500, Utils.UNITS_DIST_METERS));
		assertEquals("54 yrd", Utils.metersToString(50, Utils.UNITS_DIST_IMPER));
		assertEquals("1.2 mi", Utils.metersToString(2000, Utils.UNITS_DIST_IMPER));
		assertEquals("546 yrd", Utils.metersToString(500, Utils.UNITS_DIST_NM));
		// 3704 m is exactly two nautical miles of 1852 m. An unknown unit code gives the fixed
		// text "wrong format".
		assertEquals("2.0 nmi", Utils.metersToString(3704, Utils.UNITS_DIST_NM));
		assertEquals("wrong format", Utils.metersToString(1, 7));
		assertEquals("100 m", Utils.metersAltToString(100.7, Utils.UNITS_DIST_METERS));
		assertEquals("328 ft", Utils.metersAltToString(100, Utils.UNITS_DIST_IMPER));
		// Both the imperial and the nautical setting show altitude in feet: 100 m is 328.08 ft.
		assertEquals("328 ft", Utils.metersAltToString(100, Utils.UNITS_DIST_NM));
		assertEquals("18 km/h", Utils.speedToStr(5, Utils.UNITS_SPD_KMH));
		// Speeds are rounded to one decimal: 2 m/s is 4.47 mph, shown as 4.5.
		assertEquals("4.5 mph", Utils.speedToStr(2, Utils.UNITS_SPD_MPH));
		assertEquals("1.9 kt", Utils.speedToStr(1, Utils.UNITS_SPD_KNOTS));
		// 3723456 ms is 1 h 2 min 3.456 s, and the tenth is cut to 4. secondsToString pads hours
		// to two digits, and the short form keeps only hours and minutes.
		assertEquals("1:02:03.4", Utils.millisecondsToString(3723456));
		assertEquals("01:02:03", Utils.secondsToString(3723));
		assertEquals("1:02", Utils.secondsToStringShort(3723));
	}

	@Test
	public void string2DegreesReadsFreeTextAndGivesZeroForWhatItRejects() {
		assertEquals(48 + 7 / 60.0 + 2 / 3600.0, Utils.String2Degrees("48°07'02\"N"), 1e-9);
		assertEquals(-(11 + 31.5 / 60), Utils.String2Degrees("w 11:31.5"), 1e-9);
		assertEquals(-33.8687, Utils.String2Degrees("33.8687 S"), 1e-9);
		assertEquals(-48.5, Utils.String2Degrees("-48:30"), 1e-9);
		// Minutes of 60 or more, text without a number and a lone hemisphere letter all give 0
		// rather than an exception.
		assertEquals(0, Utils.String2Degrees("48°61'"), 0);
		assertEquals(0, Utils.String2Degrees("north"), 0);
		assertEquals(0, Utils.String2Degrees(" N "), 0);
	}

	@Test
	public void locationConvertRejectsOutOfRangeAndMalformedInput() {
		// The range includes -180 but not 180. 48:07:02.5 is 48 + 7/60 + 2.5/3600.
		assertEquals(-180, Utils.location_convert("-180:00"), 0);
		assertEquals(48.117361111, Utils.location_convert("48:07:02.5"), 1e-9);
		for (String bad : new String[] { "180:00", "48:61", "48:07:61", "48:x", "4a:07:02" })
			try {
				Utils.location_convert(bad);
				fail(bad);
			} catch (IllegalArgumentException e) {
			}
		// A null string ends in NullPointerException, not IllegalArgumentException.
		try {
			Utils.location_convert(null);
			fail();
		} catch (NullPointerException e) {
		}
	}

	@Test
	public void nmeaDegreesForBothHemispheres() {
		// The flag is passed true for the latitude values and false for the longitude one. Each
		// result is degrees plus minutes/60, negated for S and W.
		assertEquals(48.1173, Utils.NMEA2Degrees("4807.038", "N", true), 1e-9);
		assertEquals(-(11 + 31.0 / 60), Utils.NMEA2Degrees("01131.000", "W", false), 1e-9);
		assertEquals(-(33 + 52.12 / 60), Utils.NMEA2Degrees("3352.120", "S", true), 1e-9);
	}
}

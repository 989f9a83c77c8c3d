/*
 * Holds one named point of interest with coordinates, optional contact details and free-form text
 * fields, and renders it as a KML Placemark. The has* checks decide which optional elements
 * writeKML emits, and the *KML getters turn web and phone into description lines; all text passes
 * through escapeTags before entering the markup. The file field is an index that getFileString
 * resolves through Main.waypointFiles.
 */
package com.dornefen.maverick.full.model;

import android.graphics.Point;
import android.location.Location;

import com.dornefen.maverick.full.Main;
import com.dornefen.maverick.full.util.Utils;

import java.text.DecimalFormat;

public class Waypoint {
	/**
	 * Name and description start empty rather than null; setDescription keeps the description
	 * non-null, which hasDescription relies on, while setName accepts null, so the name must stay
	 * non-null for getNameShort and writeKML not to throw NullPointerException.
	 */
	private String name = "";
	private String description = "";
	private double latitude = -1;
	private double longitude = -1;
	private int altitude = 0;
	private int file = -1;
	private Point point;
	private long position = 0;
	private String symbol;
	private String time;
	private String cmt;
	private String url;
	private String address;
	private String bbox;
	private boolean isCache = false;
	private String type;
	private int kind;
	private String phone;
	private String web;
	private String photoPath;

	public Waypoint() {
	}

	public Waypoint(String name) {
		this.name = name;
	}

	/**
	 * Replaces & first so the ampersands of the entities added afterwards are not escaped again;
	 * for example a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. The patterns are regular
	 * expressions, but none of these characters is special there, so each is replaced literally.
	 */
	protected static String escapeTags(String in) {
		return in.replaceAll("&", "&amp;").replaceAll("\"", "&quot;").replaceAll("'", "&#039;")
				.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
	}

	private boolean hasAddress() {
		return address != null && address.length() > 0;
	}

	private boolean hasDescription() {
		return description.length() > 0;
	}

	private boolean hasPhone() {
		return phone != null && phone.length() > 0;
	}

	private boolean hasWeb() {
		return web != null && web.length() > 0;
	}

	public void fillLocation(final Location l) {
		l.setLatitude(latitude);
		l.setLongitude(longitude);
	}

	public String getAddress() {
		return address == null ? "" : address;
	}

	public int getAltitude() {
		return altitude;
	}

	public String getBoundingBox() {
		return bbox;
	}

	public String getCmt() {
		return cmt;
	}

	public String getDescription() {
		return description;
	}

	public int getFile() {
		return file;
	}

	public String getFileString() {
		return Main.waypointFiles.get(file);
	}

	public int getKind() {
		return kind;
	}

	public double getLatitude() {
		return latitude;
	}

	/**
	 * Scales to millionths of a degree and truncates toward zero: 48.5 becomes 48500000 and
	 * -0.0000019 becomes -1.
	 */
	public int getLatitudeE6() {
		return (int) (latitude * 1E6);
	}

	public Location getLocation() {
		Location l = new Location("");
		l.setLatitude(latitude);
		l.setLongitude(longitude);

		return l;
	}

	public String getLocationStr(String sep, int type) {
		return Utils.getNiceLocation(latitude, longitude, sep, type);
	}

	public double getLongitude() {
		return longitude;
	}

	public int getLongitudeE6() {
		return (int) (longitude * 1E6);
	}

	public String getName() {
		return name;
	}

	/**
	 * Names of up to 15 characters come back whole; longer ones keep their first 15 characters
	 * plus "...", 18 characters in all.
	 */
	public String getNameShort() {
		if (name.length() < 16) {
			return name;
		} else {
			return name.substring(0, 15) + "...";
		}
	}

	public String getPhone() {
		return phone == null ? "" : phone;
	}

	/**
	 * The test uses the trimmed phone, but the untrimmed value is appended, followed by a carriage
	 * return that separates it from the description text in KML.
	 */
	public String getPhoneKML() {
		return getPhone().trim().length() > 0 ? phone + "\r" : "";
	}

	public String getPhotoPath() {
		return photoPath;
	}

	public Point getPoint() {
		return point;
	}

	public long getPosition() {
		return position;
	}

	public String getSym() {
		return symbol;
	}

	public String getTime() {
		return time;
	}

	public String getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}

	public String getWeb() {
		return web == null ? "" : web;
	}

	public String getWebKML() {
		return getWeb().trim().length() > 0 ? "http://" + web + "\r" : "";
	}

	public boolean isCache() {
		return isCache;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * The cast truncates toward zero, so 123.9 is stored as 123 and -0.5 as 0.
	 */
	public void setAltitude(double altitude) {
		this.altitude = (int) altitude;
	}

	public void setAltitude(int altitude) {
		this.altitude = altitude;
	}

	public void setBoundingBox(String bbox) {
		this.bbox = bbox;
	}

	public void setCache(boolean isCache) {
		this.isCache = isCache;
	}

	public void setCmt(String cmt) {
		this.cmt = cmt;
	}

	public void setDescription(String description) {
		this.description = description == null ? "" : description;
	}

	public void setFile(int file) {
		this.file = file;
	}

	public void setKind(int kind) {
		this.kind = kind;
	}

	public void setLatLon(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setPhotoPath(String photoPath) {
		this.photoPath = photoPath;
	}

	public Point setPoint(Point point) {
		this.point = point;
		return point;
	}

	public void setPosition(long position) {
		this.position = position;
	}

	public void setSym(String symbol) {
		this.symbol = symbol;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setWeb(String web) {
		this.web = Utils.trimWebSite(web);
	}

	/**
	 * Produces a single Placemark element indented by two tabs with carriage-return line ends,
	 * leaving any enclosing elements to the caller, whose format sets the coordinate precision.
	 * The name is always written, a description only when description, phone or web is non-empty,
	 * and an address only when one is set.
	 */
	public String writeKML(DecimalFormat latLon) {
		StringBuilder result = new StringBuilder();
		result.append("\t" + "\t" + "<Placemark>" + "\r");

		result.append("\t" + "\t" + "\t" + "<name>" + Waypoint.escapeTags(getName()) + "</name>" + "\r");
		if (hasDescription() || hasPhone() || hasWeb()) {
			// Web and phone lines come before the description text, all of it escaped.
			result.append("\t" + "\t" + "\t" + "<description>" + Waypoint.escapeTags(getWebKML() + getPhoneKML()
					+ getDescription()) + "</description>" + "\r");
		}

		if (hasAddress()) {
			result.append("\t" + "\t" + "\t" + "<address>" + Waypoint.escapeTags(getAddress()) + "</address>" + "\r");
		}

		result.append("\t" + "\t" + "\t" + "<Point>" + "\r");
		result.append("\t" + "\t" + "\t" + "\t" + "<coordinates>");
		// KML orders coordinates as longitude, latitude, altitude; the altitude is the int field
		// written without the caller's format.
		result.append(latLon.format(longitude) + ",");
		result.append(latLon.format(latitude) + ",");
		result.append(getAltitude() + "</coordinates>" + "\r");
		result.append("\t" + "\t" + "\t" + "</Point>" + "\r");

		result.append("\t" + "\t" + "</Placemark>" + "\r");
		return result.toString();
	}

}

/*
 * Stand-in for the Foursquare client's CompleteVenue: a venue's details (see Entity).
 */
package fi.jalbevia.foursquare.api.entities;

import org.json.JSONObject;

public class CompleteVenue extends CompactVenue {
	public CompleteVenue(JSONObject json) {
		super(json);
	}

	public String getDescription() {
		return string("description");
	}

	public Count getHereNow() {
		return new Count(object("hereNow"));
	}

	/**
	 * In this stub missing tags give an empty array, where the client library gives null.
	 */
	public String[] getTags() {
		String[] result = new String[array("tags").length()];
		for (int i = 0; i < result.length; i++)
			result[i] = array("tags").optString(i);
		return result;
	}

	public Tips getTips() {
		return new Tips(object("tips"));
	}

	public Photos getPhotos() {
		return new Photos(object("photos"));
	}
}

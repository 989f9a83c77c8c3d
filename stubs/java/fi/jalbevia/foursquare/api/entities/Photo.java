/*
 * Stand-in for the Foursquare client's Photo: its URL is prefix + size + suffix (see Entity).
 */
package fi.jalbevia.foursquare.api.entities;

import org.json.JSONObject;

public class Photo extends Entity {
	Photo(JSONObject json) {
		super(json);
	}

	public String getPrefix() {
		return string("prefix");
	}

	public String getSuffix() {
		return string("suffix");
	}
}

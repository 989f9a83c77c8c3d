/*
 * Stand-in for the Foursquare client's CompleteTip: its text, time and author (see Entity).
 */
package fi.jalbevia.foursquare.api.entities;

import org.json.JSONObject;

public class CompleteTip extends Entity {
	CompleteTip(JSONObject json) {
		super(json);
	}

	public String getText() {
		return string("text");
	}

	public Long getCreatedAt() {
		return json.optLong("createdAt");
	}

	public User getUser() {
		return new User(object("user"));
	}
}

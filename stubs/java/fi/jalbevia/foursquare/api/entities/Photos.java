/*
 * Stand-in for the Foursquare client's Photos: groups of photos (see Entity).
 */
package fi.jalbevia.foursquare.api.entities;

import org.json.JSONObject;

public class Photos extends Entity {
	Photos(JSONObject json) {
		super(json);
	}

	public Group[] getGroups() {
		return list("groups", new Group[0], Group::new);
	}

	public static class Group extends Entity {
		Group(JSONObject json) {
			super(json);
		}

		public Photo[] getItems() {
			return list("items", new Photo[0], Photo::new);
		}
	}
}

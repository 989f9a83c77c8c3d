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
		Group[] result = new Group[array("groups").length()];
		for (int i = 0; i < result.length; i++)
			result[i] = new Group(array("groups").optJSONObject(i));
		return result;
	}

	public static class Group extends Entity {
		Group(JSONObject json) {
			super(json);
		}

		public Photo[] getItems() {
			Photo[] result = new Photo[array("items").length()];
			for (int i = 0; i < result.length; i++)
				result[i] = new Photo(array("items").optJSONObject(i));
			return result;
		}
	}
}

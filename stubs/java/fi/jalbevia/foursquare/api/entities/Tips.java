/*
 * Stand-in for the Foursquare client's Tips: groups of tips (see Entity).
 */
package fi.jalbevia.foursquare.api.entities;

import org.json.JSONObject;

public class Tips extends Entity {
	Tips(JSONObject json) {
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

		public CompleteTip[] getItems() {
			CompleteTip[] result = new CompleteTip[array("items").length()];
			for (int i = 0; i < result.length; i++)
				result[i] = new CompleteTip(array("items").optJSONObject(i));
			return result;
		}
	}
}

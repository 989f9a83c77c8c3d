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
		return list("groups", new Group[0], Group::new);
	}

	public static class Group extends Entity {
		Group(JSONObject json) {
			super(json);
		}

		public CompleteTip[] getItems() {
			return list("items", new CompleteTip[0], CompleteTip::new);
		}
	}
}

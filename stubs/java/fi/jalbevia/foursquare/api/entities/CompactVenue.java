/*
 * Stand-in for the Foursquare client's CompactVenue (see Entity).
 */
package fi.jalbevia.foursquare.api.entities;

import org.json.JSONObject;

public class CompactVenue extends Entity {
	public CompactVenue(JSONObject json) {
		super(json);
	}

	public String getId() {
		return string("id");
	}

	public String getName() {
		return string("name");
	}

	public String getUrl() {
		return string("url");
	}

	/**
	 * In this stub a missing location, stats or contact gives an empty wrapper, not null.
	 */
	public Location getLocation() {
		return new Location(object("location"));
	}

	public Stats getStats() {
		return new Stats(object("stats"));
	}

	public Contact getContact() {
		return new Contact(object("contact"));
	}

	public Category[] getCategories() {
		return list("categories", new Category[0], Category::new);
	}
}

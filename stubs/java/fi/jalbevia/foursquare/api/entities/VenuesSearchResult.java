/*
 * Stand-in for the Foursquare client's VenuesSearchResult: the venues of a search (see Entity).
 */
package fi.jalbevia.foursquare.api.entities;

import org.json.JSONObject;

public class VenuesSearchResult extends Entity {
	public VenuesSearchResult(JSONObject json) {
		super(json);
	}

	public CompactVenue[] getVenues() {
		return list("venues", new CompactVenue[0], CompactVenue::new);
	}
}

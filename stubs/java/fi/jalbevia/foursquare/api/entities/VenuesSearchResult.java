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
		CompactVenue[] result = new CompactVenue[array("venues").length()];
		for (int i = 0; i < result.length; i++)
			result[i] = new CompactVenue(array("venues").optJSONObject(i));
		return result;
	}
}

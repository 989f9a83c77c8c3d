/*
 * Stand-in for the Foursquare client's entities: each wraps its JSON object and reads its fields on
 * demand. The small nested types that the app reaches only through getters live here.
 */
package fi.jalbevia.foursquare.api.entities;

import java.util.Arrays;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

public class Entity {
	protected final JSONObject json;

	Entity(JSONObject json) {
		this.json = json == null ? new JSONObject() : json;
	}

	protected String string(String name) {
		return json.isNull(name) ? null : json.optString(name);
	}

	protected JSONObject object(String name) {
		return json.optJSONObject(name);
	}

	protected JSONArray array(String name) {
		JSONArray a = json.optJSONArray(name);
		return a == null ? new JSONArray() : a;
	}

	/** The named array's objects, each made into an entity. */
	protected <T> T[] list(String name, T[] empty, Function<JSONObject, T> make) {
		T[] result = Arrays.copyOf(empty, array(name).length());
		for (int i = 0; i < result.length; i++)
			result[i] = make.apply(array(name).optJSONObject(i));
		return result;
	}

	public static class Location extends Entity {
		Location(JSONObject json) {
			super(json);
		}

		/**
		 * In this stub missing fields give NaN (and the optLong getters below give 0), where the
		 * client library's parsed entities leave them null.
		 */
		public Double getLat() {
			return json.optDouble("lat");
		}

		public Double getLng() {
			return json.optDouble("lng");
		}

		public String getAddress() {
			return string("address");
		}

		public String getCity() {
			return string("city");
		}
	}

	public static class Category extends Entity {
		Category(JSONObject json) {
			super(json);
		}

		public String getName() {
			return string("name");
		}
	}

	public static class Stats extends Entity {
		Stats(JSONObject json) {
			super(json);
		}

		public Long getUsersCount() {
			return json.optLong("usersCount");
		}

		public Long getCheckinsCount() {
			return json.optLong("checkinsCount");
		}
	}

	public static class Count extends Entity {
		Count(JSONObject json) {
			super(json);
		}

		public Long getCount() {
			return json.optLong("count");
		}
	}

	public static class Contact extends Entity {
		Contact(JSONObject json) {
			super(json);
		}

		public String getFormattedPhone() {
			return string("formattedPhone");
		}
	}

	public static class User extends Entity {
		User(JSONObject json) {
			super(json);
		}

		public String getFirstName() {
			return string("firstName");
		}
	}
}

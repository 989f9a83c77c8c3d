/*
 * Stand-in for the Foursquare client's ResultMeta: the envelope's code, error type and detail.
 */
package fi.jalbevia.foursquare.api;

import org.json.JSONObject;

public class ResultMeta {
	private final JSONObject meta;

	public ResultMeta(JSONObject meta) {
		this.meta = meta == null ? new JSONObject() : meta;
	}

	public Integer getCode() {
		return meta.optInt("code");
	}

	public String getErrorType() {
		return meta.optString("errorType", null);
	}

	public String getErrorDetail() {
		return meta.optString("errorDetail", null);
	}
}

/*
 * Stand-in for the Foursquare API client library (not served by any registry): the calls the places
 * screens make, each a real HTTPS GET of Foursquare's v2 endpoint whose JSON envelope is parsed into
 * a Result.
 */
package fi.jalbevia.foursquare.api;

import fi.jalbevia.foursquare.api.entities.CompleteVenue;
import fi.jalbevia.foursquare.api.entities.VenuesSearchResult;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class FoursquareApi {
	private static final String ENDPOINT = "https://api.foursquare.com/v2/";
	private static final String VERSION = "20140601";

	private final String clientId;
	private final String clientSecret;

	/**
	 * This stub ignores redirectUrl, while the client library keeps it for its OAuth
	 * authentication steps.
	 */
	public FoursquareApi(String clientId, String clientSecret, String redirectUrl) {
		this.clientId = clientId;
		this.clientSecret = clientSecret;
	}

	public Result<VenuesSearchResult> venuesSearch(String ll, Double llAcc, Double alt, Double altAcc,
			String query, Integer limit, String intent, String categoryId, String url, String providerId,
			String linkedId) throws FoursquareApiException {
		JSONObject json = get("venues/search", "ll", ll, "llAcc", llAcc, "alt", alt, "altAcc", altAcc,
				"query", query, "limit", limit, "intent", intent, "categoryId", categoryId, "url", url,
				"providerId", providerId, "linkedId", linkedId);
		ResultMeta meta = new ResultMeta(json.optJSONObject("meta"));
		return new Result<VenuesSearchResult>(meta,
				meta.getCode() == 200 ? new VenuesSearchResult(json.optJSONObject("response")) : null);
	}

	public Result<CompleteVenue> venue(String id) throws FoursquareApiException {
		JSONObject json = get("venues/" + id);
		ResultMeta meta = new ResultMeta(json.optJSONObject("meta"));
		return new Result<CompleteVenue>(meta,
				meta.getCode() == 200 ? new CompleteVenue(json.optJSONObject("response").optJSONObject("venue")) : null);
	}

	private JSONObject get(String path, Object... params) throws FoursquareApiException {
		try {
			StringBuilder url = new StringBuilder(ENDPOINT + path + "?client_id=" + URLEncoder.encode(clientId, "UTF-8")
					+ "&client_secret=" + URLEncoder.encode(clientSecret, "UTF-8") + "&v=" + VERSION);
			for (int i = 0; i < params.length; i += 2)
				if (params[i + 1] != null)
					url.append("&" + params[i] + "=" + URLEncoder.encode(params[i + 1].toString(), "UTF-8"));
			HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
			// Error answers still carry the JSON envelope with its meta.
			InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream()
					: connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;)
				body.write(buffer, 0, n);
			in.close();
			return new JSONObject(body.toString("UTF-8"));
		} catch (Exception e) {
			throw new FoursquareApiException(e);
		}
	}
}

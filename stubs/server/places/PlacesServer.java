/*
 * Stand-in for the web services of the nearby-places screens, which can't be reached here:
 * Foursquare's v2 API (venues/search, venues/<id>), WikiLocation (articles), Google Places
 * (place/details/json, place/photo) and the photo host of Foursquare's photo URLs. One HTTPS server
 * on 127.0.0.1:443 answers all of them under their own host names (a hosts file and a self-signed
 * certificate, both made by the build, point the JVM here). It answers from a JSON data file:
 *
 *   {"clients": [{"id": ..., "secret": ...}],   Foursquare clients it accepts
 *    "venues": [venue, ...],                     Foursquare venues as v2 gives them
 *    "articles": [{title, lat, lng, url, type}], WikiLocation articles
 *    "places": [{"reference": ..., "result": {...}}], Google places by reference
 *    "photos": "folder"}                         image files, named as the URLs' last part
 *
 * Start it with PlacesServer.start(dataFile, keyStore, password), or alone with
 * main(dataFile, keyStore, password).
 */
package places;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlacesServer {

	private final HttpsServer server;
	private final File dataFile;

	private PlacesServer(File dataFile, File keyStore, String password) throws Exception {
		this.dataFile = dataFile;
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new FileInputStream(keyStore), password.toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
	}

	public static PlacesServer start(File dataFile, File keyStore, String password) throws Exception {
		PlacesServer s = new PlacesServer(dataFile, keyStore, password);
		s.server.start();
		return s;
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		start(new File(args[0]), new File(args[1]), args[2]);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			// The data is read on every request, so a test may change it while the server runs.
			JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			String host = ex.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
			String path = ex.getRequestURI().getPath();
			if (host.equals("api.foursquare.com"))
				foursquare(ex, data, path, q);
			else if (host.equals("api.wikilocation.org") && path.equals("/articles"))
				send(ex, 200, new JSONObject().put("articles",
						nearest(data.optJSONArray("articles"), d(q, "lat"), d(q, "lng"), d(q, "radius"), Integer.MAX_VALUE, null)));
			else if (host.equals("maps.googleapis.com") && path.equals("/maps/api/place/details/json"))
				googlePlace(ex, data, q.get("reference"));
			else if (host.equals("maps.googleapis.com") && path.equals("/maps/api/place/photo"))
				photo(ex, data, q.get("photoreference"));
			else
				photo(ex, data, path.substring(path.lastIndexOf('/') + 1));
		} catch (JSONException | RuntimeException e) {
			byte[] body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(500, body.length);
			write(ex, body);
		}
	}

	private static double d(Map<String, String> q, String name) {
		return Double.parseDouble(q.get(name));
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return q;
	}

	private static double metres(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371008.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** The items within radius metres of lat,lng, nearest first, at most limit; where names the position. */
	private static JSONArray nearest(JSONArray items, final double lat, final double lng, double radius, int limit,
			final String where) {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (int i = 0; items != null && i < items.length(); i++) {
			JSONObject item = items.optJSONObject(i);
			JSONObject at = where == null ? item : item.optJSONObject(where);
			if (metres(lat, lng, at.optDouble("lat"), at.optDouble("lng")) <= radius)
				found.add(item);
		}
		found.sort(Comparator.comparingDouble((JSONObject item) -> {
			JSONObject at = where == null ? item : item.optJSONObject(where);
			return metres(lat, lng, at.optDouble("lat"), at.optDouble("lng"));
		}));
		return new JSONArray(found.subList(0, Math.min(limit, found.size())));
	}

	private void foursquare(HttpExchange ex, JSONObject data, String path, Map<String, String> q) throws IOException, JSONException {
		boolean known = false;
		JSONArray clients = data.optJSONArray("clients");
		// Only a listed client_id and client_secret pair passes here, so a request that signs in
		// with an oauth_token, which Foursquare also accepts, gets 401.
		for (int i = 0; clients != null && i < clients.length(); i++)
			known |= clients.getJSONObject(i).optString("id").equals(q.get("client_id"))
					&& clients.getJSONObject(i).optString("secret").equals(q.get("client_secret"));
		if (!known) {
			fail(ex, 401, "invalid_auth", "Missing access credentials.");
			return;
		}
		if (path.equals("/v2/venues/search")) {
			String[] ll = q.get("ll").split(",");
			int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : 30;
			// The search ignores radius, query and the other filters that Foursquare's
			// venues/search accepts, and always looks 100 km around ll.
			JSONArray venues = nearest(data.optJSONArray("venues"), Double.parseDouble(ll[0]), Double.parseDouble(ll[1]),
					100000, limit, "location");
			send(ex, 200, new JSONObject().put("meta", new JSONObject().put("code", 200))
					.put("response", new JSONObject().put("venues", venues)));
			return;
		}
		// Every other path under /v2/venues/ is treated as a venue lookup by its last segment, so
		// sub-endpoints such as /v2/venues/<id>/photos get a param_error instead of their own
		// response.
		String id = path.substring(path.lastIndexOf('/') + 1);
		JSONArray venues = data.optJSONArray("venues");
		for (int i = 0; path.startsWith("/v2/venues/") && venues != null && i < venues.length(); i++)
			if (venues.getJSONObject(i).optString("id").equals(id)) {
				send(ex, 200, new JSONObject().put("meta", new JSONObject().put("code", 200))
						.put("response", new JSONObject().put("venue", venues.getJSONObject(i))));
				return;
			}
		fail(ex, 400, "param_error", "Value " + id + " is invalid for venue id");
	}

	private void fail(HttpExchange ex, int code, String type, String detail) throws IOException, JSONException {
		send(ex, code, new JSONObject().put("meta", new JSONObject().put("code", code).put("errorType", type)
				.put("errorDetail", detail)).put("response", new JSONObject()));
	}

	private void googlePlace(HttpExchange ex, JSONObject data, String reference) throws IOException, JSONException {
		JSONArray places = data.optJSONArray("places");
		// The key parameter that Google Places requires is not read, so a request without one is
		// still answered.
		for (int i = 0; places != null && i < places.length(); i++)
			if (places.getJSONObject(i).optString("reference").equals(reference)) {
				send(ex, 200, new JSONObject().put("status", "OK").put("result", places.getJSONObject(i).get("result")));
				return;
			}
		send(ex, 200, new JSONObject().put("status", reference == null ? "INVALID_REQUEST" : "NOT_FOUND"));
	}

	private void photo(HttpExchange ex, JSONObject data, String name) throws IOException {
		File f = new File(data.optString("photos", "."), name == null ? "" : name);
		byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
		// Every photo is sent as image/jpeg, whatever the file holds.
		ex.getResponseHeaders().set("Content-Type", "image/jpeg");
		ex.sendResponseHeaders(f.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
		write(ex, body);
	}

	private static void send(HttpExchange ex, int code, JSONObject json) throws IOException {
		byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(code, body.length);
		write(ex, body);
	}

	private static void write(HttpExchange ex, byte[] body) throws IOException {
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}

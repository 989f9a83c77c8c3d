/*
 * Shows places near a coordinate given in the starting intent and lets the user open one for
 * details. download() queries Foursquare venue search and then WikiLocation articles on a worker
 * thread, turns each hit into a Waypoint, and hands the batch to the static list wps on the
 * handler thread. RebuildList() then turns wps into the distance-sorted row maps in list, which
 * PlacesList shows through a SimpleAdapter. Selecting a row either swaps a PlaceFragment into the
 * details pane or starts PlaceActivity, which hosts the same fragment. The fragment inflates a
 * layout chosen by the waypoint's kind and fills it from Foursquare venue details, Google Place
 * details or a wiki web page. Most state, including wps, list, adapter, waitDialog and context, is
 * static and shared by the activity, its fragments and the worker threads.
 */
package com.dornefen.maverick.full;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dornefen.maverick.full.model.Waypoint;
import com.dornefen.maverick.full.util.Utils;

import fi.jalbevia.foursquare.api.FoursquareApi;
import fi.jalbevia.foursquare.api.FoursquareApiException;
import fi.jalbevia.foursquare.api.Result;
import fi.jalbevia.foursquare.api.entities.CompactVenue;
import fi.jalbevia.foursquare.api.entities.CompleteTip;
import fi.jalbevia.foursquare.api.entities.CompleteVenue;
import fi.jalbevia.foursquare.api.entities.Photo;
import fi.jalbevia.foursquare.api.entities.Photos;
import fi.jalbevia.foursquare.api.entities.Tips;
import fi.jalbevia.foursquare.api.entities.VenuesSearchResult;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentPlaces extends ActionBarActivity {

	final String foursquare = "foursquare.gpx";
	private static View parent = null;
	private static FragmentPlaces currentActivity = null;
	public static Context context = null;
	public static ProgressDialog waitDialog = null;
	/**
	 * Gallery adapter for the current detail view; each PlaceFragment.onCreateView replaces it,
	 * and the photo loaders install whichever instance is current.
	 */
	public static PlaceFragment.ImageAdapter ia;
	/**
	 * Checked in PlacesList.onResume: when it is not -1 and wps holds exactly one place, that
	 * place opens directly in the details pane.
	 */
	public static int loadedIndex;

	/**
	 * Row maps for the list view, with keys line1, line2, dist, line3 (distance in meters as text,
	 * used only for sorting) and index (position in wps). The SimpleAdapter wraps this same
	 * instance, so clearing, refilling and calling notifyDataSetChanged is enough to refresh the
	 * view.
	 */
	static ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	public static SimpleAdapter adapter;

	/**
	 * Worker threads post showStatus, showUpdate and showError here, so dialogs, toasts and the
	 * adapter are only touched on the thread this handler is bound to.
	 */
	private static Handler mHandler = new Handler();// GUI Thread
	public static ArrayList<Waypoint> venues = new ArrayList<Waypoint>();
	/**
	 * Master list of places. Row "index" values, PlaceFragment's "index" argument and
	 * mShownCheckPosition all refer to positions in this list.
	 */
	static ArrayList<Waypoint> wps = new ArrayList<Waypoint>();
	/**
	 * Written by the worker thread just before showError or showStatus is posted; those runnables
	 * read sError and sMessage.
	 */
	protected static String sError = null;
	protected static String sMessage;
	/**
	 * First visible row, saved on item click and reapplied with setSelectionFromTop in onResume.
	 */
	private static int listPos;
	/**
	 * Map center taken from the intent; while it is null, RebuildList cannot compute distances.
	 */
	private static Location curLocation;
	private static double rLat;
	private static double rLon;
	private static ImageButton btnFiles;
	private ActionBar mActionBar;
	private FragmentPlaces mContext;

	public FragmentPlaces() {
	}

	/**
	 * Rebuilds list from wps and sorts it by distance from curLocation. The sort parses line3, so
	 * every row must carry a numeric distance, including the -1 placeholder.
	 */
	private static void RebuildList() {
		list.clear();
		// This single Location is filled by each waypoint in turn before distanceTo is called on
		// it.
		Location loc = new Location("");

		if (wps.size() > 0) {
			try {
				for (Waypoint wp : wps) {

					// -1 marks an unknown distance. strDistance is then empty, so the dist column
					// shows " ()" and line3 holds "-1.0", which makes such rows sort first.
					float distance = -1.0f;

					if (curLocation != null) {
						wp.fillLocation(loc);
						distance = loc.distanceTo(curLocation);
					}

					String strDistance = distance == -1.0f ? ""
							: Utils.metersToString(distance, Main.unitDistance);

					HashMap<String, String> item = new HashMap<String, String>();
					item.put("line1", wp.getName());
					item.put("line2", wp.getDescription());
					item.put("dist", " (" + strDistance + ")");
					item.put("line3", "" + distance);
					// Records the place's wps position because the sort below reorders list, and
					// row clicks need the original index.
					item.put("index", "" + wps.indexOf(wp));
					list.add(item);
				}
			} catch (Exception e) {
			}
		}

		// Sort
		for (int i = 1; i < list.size(); i++) {
			HashMap<String, String> tmp = list.get(i);

			int j = i;
			while ((j > 0 && (Double.parseDouble(list.get(j - 1).get("line3")) >= Double
					.parseDouble(tmp.get("line3"))))) {
				list.set(j, list.get(j - 1));
				j = j - 1;
			}

			list.set(j, tmp);
		}
	}

	/**
	 * Joins the strings with separator between them, so ["a","b"] with ", " gives "a, b". An empty
	 * array gives "".
	 */
	public static String arrayToString(String[] a, String separator) {
		StringBuffer result = new StringBuffer();
		if (a.length > 0) {
			result.append(a[0]);
			for (int i = 1; i < a.length; i++) {
				result.append(separator);
				result.append(a[i]);
			}
		}
		return result.toString();
	}

	/**
	 * idx indexes Main.waypoints, not wps. After the delete the rows are rebuilt, and the static
	 * adapter must already exist for the refresh.
	 */
	private void deleteWaypoint(int idx) {
		Waypoint wp = Main.waypoints.get(idx);

		Main.DeleteWaypointEx(wp);
		RebuildList();
		Toast.makeText(getBaseContext(), "Waypoint deleted", Toast.LENGTH_SHORT)
				.show();
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stores the remembered scroll row under "list-pos".
		outState.putInt("list-pos", listPos);
		super.onSaveInstanceState(outState);
	}

	private float scaleUI;
	/**
	 * wps index of the place shown in the details pane; set by PlacesList.showDetails and -1
	 * before any place is shown.
	 */
	public static int mShownCheckPosition = -1;

	/**
	 * Final step of a download, run on the handler thread: it rebuilds the rows, refreshes the
	 * adapter and closes the progress dialog. Any exception from dismiss is ignored.
	 */
	private static Runnable showUpdate = new Runnable() {
		public void run() {
			RebuildList();
			adapter.notifyDataSetChanged();

			try {
				waitDialog.dismiss();
			} catch (Exception e) {
			}

		}
	};

	/**
	 * Replaces the progress dialog text with sMessage. It relies on download() having shown
	 * waitDialog before the worker thread started.
	 */
	private static Runnable showStatus = new Runnable() {
		public void run() {
			waitDialog.setMessage(sMessage);
		}
	};

	/**
	 * Closes the progress dialog (ignoring any failure) and shows sError as a long toast.
	 */
	private static Runnable showError = new Runnable() {
		public void run() {
			try {
				waitDialog.dismiss();
			} catch (Exception e) {
			}

			Toast.makeText(FragmentPlaces.context, sError, Toast.LENGTH_LONG)
					.show();

		}
	};

	/**
	 * Needs context, rLat and rLon to be set in onCreate first. wps is emptied right away, but the
	 * visible rows keep their old content until showUpdate rebuilds them.
	 */
	public static void download() {
		wps.clear();

		Thread thread = new Thread() {

			@Override
			public void run() {
				// The places are gathered here and handed to wps on the GUI thread, which reads it
				final ArrayList<Waypoint> found = new ArrayList<Waypoint>();

				try {

					FoursquareApi foursquareApi = new FoursquareApi(
							"YOUR_FOURSQUARE_CLIENT_ID",
							"YOUR_FOURSQUARE_CLIENT_SECRET",
							"");
					// The search is centered on a "lat,lon" string formatted with Main.df5.
					Result<VenuesSearchResult> result = foursquareApi
							.venuesSearch(Main.df5.format(rLat) + ","
									+ Main.df5.format(rLon), null, null, null,
									null, 50, null, null, null, null, null);
					// Venues are read only when the response code is 200. Any other code is
					// printed to standard output, and the Wiki query still runs.
					if (result.getMeta().getCode() == 200) {
						for (CompactVenue venue : result.getResult()
								.getVenues()) {
							Waypoint place = new Waypoint(venue.getName());
							place.setLatitude(venue.getLocation().getLat());
							place.setLongitude(venue.getLocation().getLng());
							// For 12 users and the categories Cafe and Bakery, this builds "4sq •
							// 12p • Cafe, Bakery". With no categories it stops at "4sq • 12p".
							String sCats = "4sq \u2022 "
									+ venue.getStats().getUsersCount() + "p";
							int l = venue.getCategories().length;
							if (l > 0)
								sCats += " \u2022 ";
							for (int i = 0; i < l; i++) {
								sCats += venue.getCategories()[i].getName()
										+ (i < l - 1 ? ", " : "");
							}
							place.setDescription(sCats);
							// The url field carries the Foursquare venue id; PlaceFragment passes
							// getUrl() to foursquareApi.venue and to startCheckin.
							place.setUrl(venue.getId());
							place.setCache(false);
							// The kind is a layout resource id. PlaceFragment inflates that layout
							// and switches on it to choose how to fill the details.
							place.setKind(R.layout.place_foursquare);
							found.add(place);
						}

					} else {
						System.out.println("Error occured: ");
						System.out.println("  code: "
								+ result.getMeta().getCode());
						System.out.println("  type: "
								+ result.getMeta().getErrorType());
						System.out.println("  detail: "
								+ result.getMeta().getErrorDetail());
					}

					sMessage = "Querying WikiLocation...";
					mHandler.post(showStatus);

					// Same formatted coordinates as the Foursquare search, with a radius parameter
					// of 10000.
					URL wikiURL = new URL("https://api.wikilocation.org/articles"
							+ "?lat=" + Main.df5.format(rLat)
							+ "&lng=" + Main.df5.format(rLon)
							+ "&radius=10000"
							);

					// A failure in this inner block is only printed, so the Foursquare places
					// found so far are still published. A failure in the Foursquare part goes to
					// the outer catch, and nothing is published.
					try {
						InputStream inStream = wikiURL.openConnection()
								.getInputStream();
						BufferedInputStream inputStream = new BufferedInputStream(
								inStream);
						// Reads the response one byte at a time into a buffer that starts at
						// capacity 50 and grows. The bytes are decoded with the platform default
						// charset.
						ByteArrayBuffer baf = new ByteArrayBuffer(50);
						int read = 0;
						while (true) {
							read = inputStream.read();
							if (read == -1) {
								break;
							}
							baf.append((byte) read);
						}
						inputStream.close();

						String s = new String(baf.toByteArray());

						JSONObject json = new JSONObject(s);
						// When "articles" is missing, optJSONArray returns null, and the length()
						// call throws into the inner catch.
						JSONArray jsons = json.optJSONArray("articles");
						for (int i = 0; i < jsons.length(); i++) {
							JSONObject jsono = jsons.getJSONObject(i);

							Waypoint place = new Waypoint(jsono
									.getString("title"));

							place.setLatitude(Double.parseDouble(jsono
									.getString("lat")));
							place.setLongitude(Double.parseDouble(jsono
									.getString("lng")));

							place.setUrl(jsono.getString("url"));
							String type = jsono.getString("type");
							// An empty type gives just "Wiki "; otherwise the text " • " and the
							// type passed through Utils.firstUpper follow it.
							place.setDescription("Wiki "
									+ (type.equals("") ? "" : " \u2022 "
											+ Utils.firstUpper(type)));
							place.setKind(R.layout.place_wiki);
							place.setCache(false);
							found.add(place);
						}

					} catch (Exception e) {
						e.printStackTrace();
					}

					// showUpdate is called directly rather than posted because this runnable
					// already runs on the handler thread, so the rebuild sees the entries just
					// added.
					mHandler.post(new Runnable() {
						public void run() {
							wps.addAll(found);
							showUpdate.run();
						}
					});

				} catch (Exception e) {
					e.printStackTrace();
					sError = e.getMessage();
					mHandler.post(showError);
				}

			}
		};
		// The dialog is shown before the thread starts, so every runnable the thread posts finds
		// waitDialog non-null.
		waitDialog = ProgressDialog.show(context, "",
				"Querying Foursquare...", true, false);

		thread.start();

	}

	/**
	 * Detail view for one place. It takes the place either from an "index" argument into wps or
	 * from "place" extras that describe a Google place, then loads extra data on background
	 * threads into its own views.
	 */
	public static class PlaceFragment extends Fragment {

		public float scaleUI;
		private TextView tvAddr;
		private TextView tvTips;
		private TextView tvWeb;
		private TextView tvPhone;
		private TextView tvTemp;
		/**
		 * Indexes 0 to 6 hold opening times per weekday and 7 to 13 hold closing times.
		 * onCreateView looks them up by the view tags "0" to "13".
		 */
		private TextView[] tvHours = new TextView[14];
		private RelativeLayout lButtons;
		private Button bCheckin;
		private Button bNavigate;
		private Button bAdd;
		private Button bMap;
		private Context context2;
		private SimpleDateFormat mDateFormat;
		protected int lastPos;
		private Gallery gallery;
		View tbPlaceTimes;
		/**
		 * Both photo arrays have 11 slots, and every loader stops after 11 photos.
		 */
		Drawable[] thumbnails = new Drawable[11];
		Drawable fullImage;
		private ImageView imgView;
		private RelativeLayout lImg;
		private String[] images = new String[11];
		/**
		 * Number of filled photo slots; ImageAdapter.getCount returns it, so the gallery shows
		 * only thumbnails 0 to imagesCount-1.
		 */
		protected int imagesCount;
		private WebView webView;
		private Waypoint waypoint;
		private boolean bDOMfailed;

		public static PlaceFragment newInstance(int index) {
			PlaceFragment f = new PlaceFragment();

			Bundle args = new Bundle();
			args.putInt("index", index);
			f.setArguments(args);

			return f;
		}

		/**
		 * Sends an explicit intent to a checkin activity in the Foursquare app package, passing
		 * the venue id and name with request code 1.
		 */
		private void startCheckin(String venueId, String venueName) {
			String PACKAGE_NAME = "com.joelapenna.foursquared";
			String CLASS_NAME_CHECKIN_GATHER_INFO = PACKAGE_NAME + "."
					+ "CheckinGatherInfoActivity";
			String INTENT_EXTRA_IS_CHECKIN = PACKAGE_NAME + "."
					+ "CheckinGatherInfoActivity.INTENT_EXTRA_IS_CHECKIN";
			String INTENT_EXTRA_IS_SHOUT = PACKAGE_NAME + "."
					+ "CheckinGatherInfoActivity.INTENT_EXTRA_IS_SHOUT";
			String INTENT_EXTRA_VENUE_ID = PACKAGE_NAME + "."
					+ "CheckinGatherInfoActivity.INTENT_EXTRA_VENUE_ID";
			String INTENT_EXTRA_VENUE_NAME = PACKAGE_NAME + "."
					+ "CheckinGatherInfoActivity.INTENT_EXTRA_VENUE_NAME";
			Intent intent = new Intent();
			intent.setClassName(PACKAGE_NAME, CLASS_NAME_CHECKIN_GATHER_INFO);
			intent.putExtra(INTENT_EXTRA_IS_CHECKIN, true);
			intent.putExtra(INTENT_EXTRA_VENUE_ID, venueId);
			intent.putExtra(INTENT_EXTRA_VENUE_NAME, venueName);
			startActivityForResult(intent, 1);
		}

		/**
		 * Gallery adapter over the enclosing fragment's thumbnails array. Each item's id and value
		 * is its position.
		 */
		public class ImageAdapter extends BaseAdapter {

			private Context myContext;
			private int mGalleryItemBackground;

			public ImageAdapter(Context c) {
				myContext = c;
				// Reads the first PhotoGallery style attribute as the item background (0 if it is
				// unset). The TypedArray is recycled because it is pooled.
				TypedArray a = myContext
						.obtainStyledAttributes(R.styleable.PhotoGallery);
				mGalleryItemBackground = a.getResourceId(0, 0);
				a.recycle();
			}

			public int getCount() {
				return imagesCount;
			}

			public Object getItem(int position) {
				return position;
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses the recycled view when the gallery offers one and creates an ImageView
				// only when convertView is null.
				ImageView v = (ImageView) convertView;
				if (v == null) {

					v = new ImageView(myContext);
				}
				v.setImageDrawable(thumbnails[position]);

				v.setScaleType(ImageView.ScaleType.FIT_CENTER);

				// Items are 110 density-independent pixels square; at density 2.0 that is 220 by
				// 220 pixels.
				v.setLayoutParams(new Gallery.LayoutParams((int) (110 * scaleUI),
						(int) (110 * scaleUI)));

				v.setBackgroundResource(mGalleryItemBackground);
				return v;
			}

			public float getScale(boolean focused, int offset) {
				return 1.0f;
			}
		}

		/**
		 * Blocking HTTPS download decoded into a Drawable, so it is only called from background
		 * work. A malformed URL or an I/O error is printed and yields null.
		 */
		protected static Drawable downloadDrawable(String urlString) {
			Drawable icon = null;
			try {
				URL url = new URL(urlString);
				HttpsURLConnection urlConnection = (HttpsURLConnection) url
						.openConnection();
				urlConnection.connect();
				InputStream in = urlConnection.getInputStream();

				icon = Drawable.createFromStream(in, "");
				in.close();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return icon;
		}

		/**
		 * Fetches Google Place details by the reference stored in the waypoint's url, then fills
		 * the fragment's views on the UI thread.
		 */
		private class DownloadGooglePlace extends
				AsyncTask<Waypoint, Integer, JSONObject> {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected JSONObject doInBackground(Waypoint... params) {
				JSONObject oJson = null;
				try {
					String sPlace = Utils
							.loadURL("https://maps.googleapis.com/maps/api/place/details/json?"
									+ "reference=" + params[0].getUrl()
									+ "&sensor=true"
									+ "&key="
									+ "YOUR_GOOGLE_API_KEY");
					JSONObject json = new JSONObject(sPlace);
					// Only the "result" object is passed on; any failure yields null.
					oJson = json.getJSONObject("result");

				} catch (Exception e) {
					e.printStackTrace();
				}

				return oJson;
			}

			protected void onProgressUpdate(Integer... progress) {
			}

			@Override
			protected void onPostExecute(JSONObject object) {
				StringBuilder sb = new StringBuilder("");
				try {
					waypoint.setAddress(object.getString("formatted_address"));

					if (!object.isNull("website")) {
						waypoint.setWeb(object.getString("website"));
						tvWeb.setText(Html.fromHtml(waypoint.getWeb()));
						tvWeb.setVisibility(View.VISIBLE);
					}

					if (!object.isNull("geometry")) {

						JSONObject loc = object.getJSONObject("geometry")
								.getJSONObject("location");
						waypoint.setLatitude(loc.getDouble("lat"));
						waypoint.setLongitude(loc.getDouble("lng"));

					}

					// A blank address falls back to the coordinates, formatted with Main.unitLoc.
					tvAddr.setText(waypoint.getAddress().trim().equals("") ? waypoint
							.getLocationStr(", ", Main.unitLoc) : waypoint
							.getAddress());

					if (!object.isNull("international_phone_number")) {
						waypoint.setPhone(object
								.getString("international_phone_number"));
						tvPhone.setText(waypoint.getPhone());
						tvPhone.setVisibility(View.VISIBLE);
					}

					// Each period's "day" (0 to 6) picks the column. Times come as "HHMM", so
					// "0930" becomes "09:30" in tvHours[day], and a closing "2200" on day 2 goes
					// to tvHours[9] as "22:00".
					if (!object.isNull("opening_hours")) {
						JSONArray periods = object.getJSONObject(
								"opening_hours").getJSONArray("periods");
						for (int i = 0; i < periods.length(); i++) {
							JSONObject period = periods.getJSONObject(i);
							JSONObject tOpen = period.getJSONObject("open");
							String opens = tOpen.getString("time");
							opens = opens.substring(0, 2) + ":" + opens.substring(2);
							int idx = tOpen.getInt("day");
							tvHours[idx].setText(opens);

							JSONObject tClose = period.getJSONObject("close");
							String closes = tClose.getString("time");
							closes = closes.substring(0, 2) + ":" + closes.substring(2);
							tvHours[idx + 7].setText(closes);
						}

						tbPlaceTimes.setVisibility(View.VISIBLE);
					}

					if (!object.isNull("reviews")) {
						JSONArray reviews = object.getJSONArray("reviews");
						for (int i = 0; i < reviews.length(); i++) {
							JSONObject review = reviews.getJSONObject(i);
							// Review times are in seconds, so they are multiplied by 1000 for
							// Date. mDateFormat shows only month and year.
							sb.append("<i>" + review.get("author_name") + " "
									+ "in " + mDateFormat.format(new Date(review.getLong("time")*1000)) + ":" + "</i><br>"
									+ review.get("text") + "<br><br>");
						}
						tvTips.setText(Html.fromHtml(sb.toString()));
					} else {
						tvTips.setText("");
					}

					if (!object.isNull("photos")) {
						JSONArray photos = object.getJSONArray("photos");
						new DownloadGooglePlacePhotos()
								.execute(photos);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

		}

		/**
		 * For each photo reference it downloads a 300-pixel-wide thumbnail and stores an
		 * 800-pixel-wide URL for the full view. The loop ends after 11 photos.
		 */
		private class DownloadGooglePlacePhotos extends
				AsyncTask<JSONArray, Integer, JSONObject> {

			@Override
			protected JSONObject doInBackground(JSONArray... params) {
				JSONArray photos = params[0];
				imagesCount = 0;

				for (int i = 0; i < photos.length(); i++) {
					try {
						String photo_reference = photos.getJSONObject(i)
								.getString("photo_reference");

						String url = "https://maps.googleapis.com/maps/api/place/photo?maxwidth=300"
								+ "&photoreference="
								+ photo_reference
								+ "&sensor=true" + "&key=" + "YOUR_GOOGLE_API_KEY";

						thumbnails[i] = downloadDrawable(url);
						images[i] = "https://maps.googleapis.com/maps/api/place/photo?maxwidth=800"
								+ "&photoreference="
								+ photo_reference
								+ "&sensor=true"
								+ "&key="
								+ "YOUR_GOOGLE_API_KEY";

						imagesCount++;

						if (imagesCount > 10)
							break;

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				return null;
			}

			@Override
			protected void onPostExecute(JSONObject object) {
				super.onPostExecute(object);

				// The adapter is installed only after the background loop finishes, so getCount
				// sees the final imagesCount.
				gallery.setAdapter(ia);
				gallery.setVisibility(View.VISIBLE);
				tvTemp.setVisibility(View.GONE);
			}

		}

		/**
		 * Downloads the full-size image for the tapped gallery position behind a modal dialog,
		 * then shows it in the overlay.
		 */
		private class DownloadSelectedPhoto extends
				AsyncTask<Integer, Integer, Boolean> {

			private ProgressDialog pd;

			@Override
			protected void onPreExecute() {
				pd = ProgressDialog.show(context2, "", "Loading photo...",
						true, false);
				super.onPreExecute();
			}

			@Override
			protected Boolean doInBackground(Integer... params) {

				fullImage = downloadDrawable(images[params[0]]);
				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				pd.dismiss();

				lImg.setVisibility(View.VISIBLE);
				imgView.setImageDrawable(fullImage);
			}

		}

		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setHasOptionsMenu(true);

			DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay()
					.getMetrics(metrics);

			// The date format gives month and year for review and tip dates. The display density
			// becomes scaleUI for gallery item sizes.
			mDateFormat = new SimpleDateFormat("MMMM yyyy");
			scaleUI = metrics.density;

		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			if (container == null) {
				// Currently in a layout without a container, so no
				// reason to create our view.
				return null;
			}

			Bundle args = getArguments();
			// -2 means no index argument was given; in that case the fragment is built from the
			// "place" extras instead.
			int index = args.getInt("index", -2);
			String place = args.getString("place");

			// A Google place passed in the arguments is also added to wps. If an index argument is
			// present as well, the lookup below replaces waypoint with wps.get(index).
			if (place != null) {
				waypoint = new Waypoint(args.getString("name"));
				waypoint.setUrl(place);
				waypoint.setKind(R.layout.place_google);
				waypoint.setDescription(args.getString("description"));
				waypoint.setLatitude(Double.parseDouble(args.getString("Lat2")));
				waypoint.setLongitude(Double.parseDouble(args.getString("Lon2")));
				waypoint.setBoundingBox(args.getString("place"));
				wps.add(waypoint);
			}

			if (index != -2)
				try {
					// An out-of-range index produces no view.
					waypoint = wps.get(index);
				} catch (Exception e) {
					return null;
				}

			View v = inflater.inflate(waypoint.getKind(), container, false);

			context2 = v.getContext();
			tvAddr = (TextView) v.findViewById(R.id.TextViewCacheAddr);
			tvTips = (TextView) v.findViewById(R.id.TextViewTips);
			tvWeb = (TextView) v.findViewById(R.id.TextViewCacheLoc);
			tvPhone = (TextView) v.findViewById(R.id.TextViewPlacePhone);
			tvTemp = (TextView) v.findViewById(R.id.textViewLoading);
			imgView = (ImageView) v.findViewById(R.id.imageView);

			bNavigate = (Button) v.findViewById(R.id.ButtonCacheGoTo);
			bAdd = (Button) v.findViewById(R.id.ButtonCacheAdd);
			bMap = (Button) v.findViewById(R.id.ButtonCacheMap);

			tbPlaceTimes = v.findViewById(R.id.table_place_times);

			// Row j (0 for opening, 1 for closing) and weekday i map to the tag j*7+i, the same
			// order in which tvHours is filled.
			int i = 0, j = 0, hourIndex = 0;
			for (j = 0; j < 2; j++)
				for (i = 0; i < 7; i++)
					tvHours[hourIndex++] = (TextView) v.findViewWithTag(""
							+ (j * 7 + i));

			final Activity activity = getActivity();

			lButtons = (RelativeLayout) v
					.findViewById(R.id.RelativeLayoutButtons);

			imagesCount = 0;

			// Reassigning the static adapter here means later photo loads fill the gallery of this
			// fragment.
			ia = new ImageAdapter(activity.getBaseContext());

			activity.setTitle(waypoint.getName());

			bNavigate.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					Intent returnIntent = new Intent();

					// Result code 7 returns the place's coordinates and name to the caller; the
					// Map button below uses code 8 and sends the bounding box instead of the name.
					returnIntent.putExtra("Lat", waypoint.getLatitude());
					returnIntent.putExtra("Lon", waypoint.getLongitude());
					returnIntent.putExtra("Name", waypoint.getName());

					getActivity().setResult(7, returnIntent);
					getActivity().finish();
				}
			});

			bAdd.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					addWaypoint();
				}
			});

			bMap.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					Intent returnIntent = new Intent();

					returnIntent.putExtra("Lat", waypoint.getLatitude());
					returnIntent.putExtra("Lon", waypoint.getLongitude());
					returnIntent.putExtra("bbox", waypoint.getBoundingBox());

					getActivity().setResult(8, returnIntent);
					getActivity().finish();
				}
			});

			lImg = (RelativeLayout) v.findViewById(R.id.RelativeLayoutImage);

			if (lImg != null)
				lImg.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						lImg.setVisibility(View.GONE);
					}
				});

			gallery = (Gallery) v.findViewById(R.id.gallery);

			if (gallery != null)
				gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						// Tapping the thumbnail that is already shown in the overlay hides it and
						// resets lastPos to -1, so the next tap downloads again. Any other tap
						// loads the full image.
						if (position == lastPos
								&& lImg.getVisibility() == View.VISIBLE) {
							lImg.setVisibility(View.GONE);
							lastPos = -1;
						} else {
							lastPos = position;
							new DownloadSelectedPhoto()
									.execute(position);
						}
					}
				});

			if (waypoint != null)
				switch (waypoint.getKind()) {
				case R.layout.place_wiki:
					webView = (WebView) v.findViewById(R.id.WebView);
					webView.getSettings().setJavaScriptEnabled(true);

					webView.setWebChromeClient(new WebChromeClient() {
						public void onProgressChanged(WebView view, int progress) {
							// Activities and WebViews measure progress with
							// different scales.
							activity.setProgress(progress * 1000);
						}
					});

					setSubTitle(waypoint.getDescription());
					// The suffix is appended directly to the stored article URL.
					webView.loadUrl(waypoint.getUrl() + "&useformat=mobile");
					break;

				case R.layout.place_google:
					setSubTitle(args.getString("types"));
					tvAddr.setText(waypoint.getDescription());
					tvTips.setText("");
					new DownloadGooglePlace().execute(waypoint);
					break;

				case R.layout.place_foursquare:

					setSubTitle("Venue");
					bCheckin = (Button) v.findViewById(R.id.buttonCheckin);
					bCheckin.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {
							startCheckin(waypoint.getUrl(), waypoint.getName());
						}
					});

					tvAddr.setText(waypoint.getAddress().trim().equals("") ? waypoint
							.getLocationStr(", ", Main.unitLoc) : waypoint
							.getAddress());

					// The venue text is posted through mVenueLoaded before any photo is
					// downloaded, so it appears first. The photos then load on this same thread,
					// and mVenuePhotosLoaded installs the gallery.
					Thread thread = new Thread() {
						@Override
						public void run() {

							FoursquareApi foursquareApi = new FoursquareApi(
									"YOUR_FOURSQUARE_CLIENT_ID",
									"YOUR_FOURSQUARE_CLIENT_SECRET", "");

							Result<CompleteVenue> result;
							try {
								result = foursquareApi.venue(waypoint.getUrl());
								if (result.getMeta().getCode() == 200) {
									venue = result.getResult();
									mHandler.post(mVenueLoaded);

									Photos photos = venue.getPhotos();

									// lastPos is reset to -1 so that the first tap on any
									// thumbnail loads it.
									imagesCount = 0;

									lastPos = -1;

									// At most 11 photos fit into the thumbnail arrays
									for (int i = 0; i < photos.getGroups().length
											&& imagesCount <= 10; i++)
										for (Photo photo : photos.getGroups()[i]
												.getItems()) {
											// Foursquare photo URLs are prefix + size + suffix:
											// "100x100" for thumbnails and "cap700" for the full
											// view.
											thumbnails[imagesCount] = downloadDrawable(photo
													.getPrefix() + "100x100"
													+ photo.getSuffix());
											images[imagesCount] = photo
													.getPrefix() + "cap700"
													+ photo.getSuffix();

											imagesCount++;
											if (imagesCount > 10)
												break;
										}

									mHandler.post(mVenuePhotosLoaded);
								}
							} catch (FoursquareApiException e) {
								e.printStackTrace();
							}
						}
					};

					thread.start();

					break;

				default:
					break;
				}

			return v;
		}

		protected CompleteVenue venue;

		final Runnable mVenuePhotosLoaded = new Runnable() {
			public void run() {
				gallery.setAdapter(ia);
				gallery.setVisibility(View.VISIBLE);
				tvTemp.setVisibility(View.GONE);
			}

		};

		/**
		 * Reads the venue field set by the worker thread. It sets the subtitle to the category
		 * names when there are any and builds an HTML body from the description, stats, tags and
		 * tips.
		 */
		final Runnable mVenueLoaded = new Runnable() {
			public void run() {
				StringBuilder sbCats = new StringBuilder("");

				int l = venue.getCategories().length;

				for (int i = 0; i < l; i++) {
					sbCats.append(venue.getCategories()[i].getName()
							+ (i < l - 1 ? ", " : ""));
				}

				if (!sbCats.toString().equals(""))
					setSubTitle(sbCats.toString());

				StringBuilder sb = new StringBuilder("");

				if (venue.getDescription() != null)
					sb.append(venue.getDescription() + "<br><br>");

				// The here-now count is appended only when it is positive; 40 users with 3 present
				// gives "People: 40 / 3 • Checkins: …".
				String here = venue.getHereNow().getCount() > 0 ? " / "
						+ venue.getHereNow().getCount() : "";
				sb.append("People: " + venue.getStats().getUsersCount() + here
						+ " &bull; Checkins: "
						+ venue.getStats().getCheckinsCount() + "<br><br>");

				if (venue.getTags().length > 0) {
					sb.append("Tags: "
							+ arrayToString(venue.getTags(), ", ")
							+ "<br><br>");
				}

				Tips tips = venue.getTips();

				for (int i = 0; i < tips.getGroups().length; i++) {
					for (CompleteTip tip : tips.getGroups()[i].getItems()) {
						// Tip creation times are in seconds and are converted to milliseconds for
						// Date.
						sb.append("<i>" + tip.getUser().getFirstName() + " " + "in " + mDateFormat.format(new Date(tip.getCreatedAt() * 1000)) + ":"
								+ "</i><br>" + tip.getText() + "<br><br>");
					}
				}
				// The stored address puts the city on a new line, while the view shows the same
				// parts separated by a comma.
				waypoint.setAddress(venue.getLocation().getAddress() + "\n" + venue.getLocation().getCity());
				tvAddr.setText(venue.getLocation().getAddress() + ", "
						+ venue.getLocation().getCity());
				waypoint.setPhone(venue.getContact().getFormattedPhone());
				if (waypoint.getPhone().length() > 0) {
					tvPhone.setText(waypoint.getPhone());
					tvPhone.setVisibility(View.VISIBLE);
				}
				waypoint.setWeb(venue.getUrl());
				if (waypoint.getWeb().length() > 0) {
					tvWeb.setText(waypoint.getWeb());
					tvWeb.setVisibility(View.VISIBLE);
				}

				tvTips.setText(Html.fromHtml(sb.toString()));

				// The loading text is made visible here; mVenuePhotosLoaded hides it once the
				// gallery is set.
				tvTemp.setVisibility(View.VISIBLE);
			}

		};

		/**
		 * Puts the waypoint name as the action bar title and sMessage as the subtitle; it does
		 * nothing while waypoint is null.
		 */
		void setSubTitle(String sMessage) {
			if (waypoint != null) {
				Utils.setActionBarText(getActivity().getBaseContext(),
						((ActionBarActivity) getActivity()).getSupportActionBar(), waypoint.getName(), sMessage);
			}
		}

		/**
		 * Adds the place only when exactly one waypoint file exists, always into file 0; otherwise
		 * the button does nothing.
		 */
		protected void addWaypoint() {
			if (Main.waypointFiles.size() == 1) {
				addWaypointEx(0);
			}
		}

		/**
		 * Copies the name, coordinates, web, address and phone into a new waypoint, appends it to
		 * Main.waypoints and saves waypoint file id.
		 */
		protected void addWaypointEx(int id) {
			Waypoint wNew = new Waypoint(waypoint.getName());
			wNew.setLatLon(waypoint.getLatitude(), waypoint.getLongitude());
			wNew.setWeb(waypoint.getWeb());
			wNew.setAddress(waypoint.getAddress());
			wNew.setPhone(waypoint.getPhone());

			wNew.setFile(id);

			Main.waypoints.add(wNew);
			Toast.makeText(getActivity(), "Waypoint added", Toast.LENGTH_SHORT)
					.show();

			Main.SaveWaypoints(id);

		}
	}

	public static class PlacesList extends ListFragment {
		int mCurCheckPosition = -1;

		/**
		 * Replaces whatever is in the details container with a fading transition and records the
		 * shown wps index.
		 */
		private void showDetails(int index) {
			PlaceFragment wf = PlaceFragment.newInstance(index);
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.replace(R.id.details, wf);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.commit();
			mShownCheckPosition = index;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			setHasOptionsMenu(true);

			registerForContextMenu(getListView());

		}

		/**
		 * Handles results for request code 1. RESULT_OK refreshes the rows. Other codes, such as 7
		 * or 8 from the detail buttons, are passed on to this activity's caller with the same
		 * extras, and the activity finishes. Results with no data are ignored.
		 */
		@Override
		public void onActivityResult(int requestCode, int resultCode,
				Intent data) {
			super.onActivityResult(requestCode, resultCode, data);

			if (data != null) {
				Bundle b = data.getExtras();

				switch (requestCode) {
				case 1:
					switch (resultCode) {

					case Activity.RESULT_OK:
						if (b != null) {
							RebuildList();
							adapter.notifyDataSetChanged();
						}
						break;

					case 3:
						if (b != null) {
							b.getInt("id");
						}
						break;

					default:
						Intent returnIntent = new Intent();
						returnIntent.putExtras(b);

						getActivity().setResult(resultCode, returnIntent);
						getActivity().finish();
						break;
					}
					break;

				default:
					break;
				}
			}
		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			super.onCreateOptionsMenu(menu, inflater);

			inflater.inflate(R.menu.places, menu);
		}

		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
			listPos = getListView().getFirstVisiblePosition();

			// The clicked row's position is mapped back to a wps index, because the rows are
			// sorted by distance.
			int index = Integer.parseInt(list.get(position).get("index"));

			if (mDualPane) {

				getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				showDetails(index);
			} else {

				Intent intent = new Intent();
				intent.putExtra("index", index);
				intent.setClass(getActivity(), PlaceActivity.class);
				startActivityForResult(intent, 1);
			}

		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			switch (item.getItemId()) {
			case R.id.cmd_reload:
				download();

				break;
			}
			return super.onOptionsItemSelected(item);
		}

		/**
		 * Rebuilds the rows and creates a fresh adapter each time the fragment resumes, restores
		 * the scroll row, and starts a download when no places are loaded yet.
		 */
		@Override
		public void onResume() {
			super.onResume();

			RebuildList();

			adapter = new SimpleAdapter(getActivity(), list,
					R.layout.two_line_row_track, new String[] { "line1",
							"line2", "dist" }, new int[] { R.id.txt,
							R.id.text2, R.id.text3 });

			setListAdapter(adapter);
			getListView().setSelectionFromTop(listPos, 0);

			if (wps.isEmpty())
				download();

			View d = getActivity().findViewById(R.id.details);
			// Dual-pane mode applies only when the activity layout has a visible details view.
			mDualPane = d != null && d.getVisibility() == View.VISIBLE;

			if (mDualPane) {
				getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				// In Google place mode on a tablet, onCreate leaves exactly one place in wps, so
				// it is opened in the pane straight away.
				if (loadedIndex != -1 && wps.size() == 1)
					showDetails(0);
			}

		}
	}

	/**
	 * Single-pane host for PlaceFragment. On a tablet in landscape it finishes immediately.
	 */
	public static class PlaceActivity extends ActionBarActivity {

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			if (Main.isTablet
					&& this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

				finish();
				return;
			}

			if (savedInstanceState == null) {
				// The fragment is added only on a fresh start, because after recreation the
				// fragment manager restores it. The intent extras ("index" or the place fields)
				// become its arguments.
				PlaceFragment df = new PlaceFragment();
				// In case this activity was started with special instructions
				// from an
				// Intent, pass the Intent's extras to the fragment as
				// arguments
				df.setArguments(getIntent().getExtras());
				getSupportFragmentManager().beginTransaction()
						.add(android.R.id.content, df).commit();
			}
		}
	}

	/**
	 * Set in PlacesList.onResume and read on item clicks to choose between the pane and
	 * PlaceActivity.
	 */
	static boolean mDualPane;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.places);

		Utils.setActionBarText(this, getSupportActionBar(), "Nearby Places", "Foursquare, Wikipedia");

		// Coordinates are formatted with Main.df5 throughout, so without it the activity closes at
		// once.
		if (Main.df5 == null) {
			finish();

			return;
		}

		mContext = this;
		mActionBar = this.getSupportActionBar();

		Bundle b = getIntent().getExtras();
		// The starting intent must carry extras with Lat and Lon; they become both the query
		// center and curLocation for distances.
		rLat = b.getDouble("Lat");
		rLon = b.getDouble("Lon");
		curLocation = new Location("Map Center");
		curLocation.setLatitude(rLat);
		curLocation.setLongitude(rLon);

		parent = findViewById(R.id.LinearLayout);
		context = this;
		currentActivity = this;

		// Google place mode: wps is replaced by the single place. Tablets stop here and show it in
		// the pane from onResume; other devices start PlaceActivity with request code 0 and the
		// same extras.
		if (b.containsKey("place")) {
			mPlaceRef = b.getString("place");

			Waypoint place = new Waypoint(b.getString("name"));
			place.setUrl(mPlaceRef);
			Log.i("lat 2", b.getString("Lat2"));
			place.setLatitude(Double.parseDouble(b.getString("Lat2")));
			place.setLongitude(Double.parseDouble(b.getString("Lon2")));
			place.setDescription(b.getString("description"));
			place.setCache(false);
			place.setKind(R.layout.place_google);

			wps.clear();
			wps.add(place);

			if (Main.isTablet)
				return;

			Intent intent = new Intent();
			intent.setClass(this, PlaceActivity.class);
			intent.putExtras(b);
			startActivityForResult(intent, 0);
		} else
			mPlaceRef = null;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Non-null only in Google place mode; onActivityResult uses it to decide whether to finish.
	 */
	private String mPlaceRef;

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent callerData) {

		// Passes the child's result data on to this activity's caller. In place mode the activity
		// finishes as soon as any child returns.
		if (callerData != null)
			setResult(resultCode, callerData);

		if (mPlaceRef != null) {
			finish();

		}
		super.onActivityResult(requestCode, resultCode, callerData);
	}

}

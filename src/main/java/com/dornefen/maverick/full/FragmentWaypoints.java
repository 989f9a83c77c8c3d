package com.dornefen.maverick.full;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBarActivity;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dornefen.maverick.full.model.Waypoint;
import com.dornefen.maverick.full.util.Utils;
import com.dornefen.maverick.full.util.Wrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

@SuppressLint("NewApi")
public class FragmentWaypoints extends ActionBarActivity {
	/**
	 * Commands passed to saveChanges and run by done once any save prompt is answered; CMD_SAVE
	 * and CMD_NONE do nothing more after it.
	 */
	private static final int CMD_GO = 2, CMD_IM_HERE = 3, CMD_NONE = 4, CMD_MAP = 1, CMD_SAVE = 0;

	/**
	 * Reference point for the distances in RebuildList, set in onCreate from the Lat/Lon extras;
	 * while it is null every distance stays -1.
	 */
	public static Location curLocation;
	/**
	 * Replaced on every WPList resume; the detail fragment calls notifyDataSetChanged on it after
	 * saving or deleting.
	 */
	public static SimpleAdapter adapter;

	/**
	 * listTopPos and listTopY hold the first visible row and its top offset, restored on resume;
	 * mShownCheckPosition is the waypoint index now in the details pane, -1 for none, and
	 * showDetails replaces the pane only when it differs.
	 */
	public static int listTopPos, listTopY, mShownCheckPosition = -1, loadedIndex = -1;
	static boolean mDualPane;
	/**
	 * One map per row with keys line1 (name), line2 (description plus a space), dist (distance
	 * text in parentheses), line3 (raw distance, the sort key) and index (position in
	 * Main.waypoints); after sorting, a row position and a waypoint index usually differ.
	 */
	static ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	public double rLat;
	public double rLon;
	private TextView tvCaption, tvPath;

	/**
	 * Rebuilds every row from Main.waypoints, then sorts them by distance; when Main.waypoints is
	 * null the list is simply left empty.
	 */
	private static void RebuildList() {
		list.clear();
		HashMap<String, String> map;
		// One Location is reused and refilled by fillLocation for each waypoint before distanceTo
		// is measured against curLocation.
		final Location loc = new Location("");
		HashMap<String, String> m2;
		if (Main.waypoints != null) {
			if (Main.waypoints.size() > 0)
				try {
					for (Waypoint pd : Main.waypoints) {
						map = new HashMap<String, String>();

						float dist = -1;
						if (curLocation != null) {
							pd.fillLocation(loc);
							dist = loc.distanceTo(curLocation);
						}
						// -1 marks "no distance" and gives empty text, so the row shows " ()" and
						// line3 is "-1.0", which sorts it first.
						String distS = dist == -1 ? "" : Utils.metersToString(dist, Main.unitDistance);

						map.put("line1", pd.getName());
						map.put("line2", pd.getDescription() + " ");
						map.put("dist", " (" + distS + ")");
						map.put("line3", "" + dist);
						map.put("index", "" + Main.waypoints.indexOf(pd));
						list.add(map);
					}
				} catch (Exception e) {
				}

			// SORT
			for (int x = 1; x < list.size(); x++) {
				// Insertion sort ascending on line3 parsed as a double; the >= test moves a row
				// past earlier rows of equal distance. Example: distances 5, 3, 5 become 3, 5, 5
				// with the second 5 now ahead of the first.
				m2 = list.get(x);

				int y = x;
				while (y > 0 && Double.parseDouble(list.get(y - 1).get("line3")) >= Double.parseDouble(m2.get("line3"))) {
					list.set(y, list.get(y - 1));
					y--;
				}
				list.set(y, m2);
			}
		}
	}

	/**
	 * Forwards the DetailsActivity result to this activity's caller when it carries data; in
	 * single pane, a null tvPath means onCreate jumped straight to DetailsActivity without a
	 * layout, so this activity finishes too.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null)
			setResult(resultCode, data);
		if (!Main.isTwoPanes()) {
			if (tvPath == null)
				finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mShownCheckPosition = -1;
		// getExtras must return a Bundle here; a missing Lat or Lon reads as 0.0, Bundle's
		// default.
		final Bundle extras = getIntent().getExtras();
		rLat = extras.getDouble("Lat");
		rLon = extras.getDouble("Lon");
		curLocation = new Location("Map Center");
		curLocation.setLatitude(rLat);
		curLocation.setLongitude(rLon);

		if (extras.containsKey("Waypoint")) {
			// loadedIndex is static; the first resume of WPList opens this waypoint and resets it
			// to -1.
			loadedIndex = extras.getInt("Waypoint");

			// In single pane the waypoint opens straight in DetailsActivity with request 0 and
			// setContentView is skipped, leaving tvCaption and tvPath null.
			if (!Main.isTwoPanes()) {
				Intent intentMain = new Intent();
				intentMain.setClass(this, DetailsActivity.class);
				intentMain.putExtra("index", loadedIndex);
				intentMain.putExtra("takePhoto", extras.getBoolean("takePhoto"));
				startActivityForResult(intentMain, 0);
				return;
			}
		}

		setContentView(R.layout.waypoints);
		tvCaption = (TextView) findViewById(R.id.TextViewWP);
		tvPath = (TextView) findViewById(R.id.TextViewWPath);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The subtitle defaults to the waypoint folder and is overwritten only for no files or the
		// footprints database; e.g. three files give "3 files selected" over that folder path.
		String title, subtitle = Utils.getNiceRoot(Main.root) + "/Maverick/Waypoints/";
		switch (Main.waypointFiles.size()) {
		case 0:
			title = "No files selected";
			subtitle = "Please select file(s) with waypoints";
			break;
		case 1:
			// Only the footprints database gets its own title and subtitle; any other single file
			// shows its name with the default subtitle.
			if (Main.waypointFiles.get(0).equals("Database.footprints")) {
				title = "Footprints Database";
				subtitle = ".footprints/footprints.db";
				break;
			} else
				title = Main.waypointFiles.get(0);
			break;
		default:
			title = Main.waypointFiles.size() + " files selected";
			break;
		}
		Utils.setActionBarText(this, getSupportActionBar(), title, subtitle);
	}

	/**
	 * Hosts a DetailsFragment as the whole content in single pane; in two-pane mode it finishes at
	 * once, since the details live beside the list.
	 */
	public static class DetailsActivity extends ActionBarActivity {

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			getSupportActionBar().setTitle("Waypoint");
			if (Main.isTwoPanes()) {
				finish();
				return;
			}

			// On recreation the framework restores the existing fragment, so adding another here
			// would stack a second copy.
			if (savedInstanceState == null) {
				android.support.v4.app.Fragment wf = new DetailsFragment();
				// The intent extras, such as index and takePhoto, become the fragment's arguments.
				wf.setArguments(getIntent().getExtras());
				getSupportFragmentManager().beginTransaction().add(android.R.id.content, wf).commit();
			}
		}

		/**
		 * Back first asks the fragment about unsaved edits; when saveChanges shows its dialog
		 * (true), the key is consumed and the dialog's buttons finish the activity, otherwise
		 * normal back handling runs.
		 */
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			boolean rt;
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				DetailsFragment details = (DetailsFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
				rt = details.saveChanges(CMD_SAVE) ? true : super.onKeyDown(keyCode, event);
				break;

			default:
				rt = super.onKeyDown(keyCode, event);
				break;
			}
			return rt;
		}
	}

	/**
	 * Shows and edits the waypoint at the "index" argument; rLat, rLon and rAlt hold the edited
	 * coordinates until SavePlace writes them into the waypoint.
	 */
	public static class DetailsFragment extends Fragment {
		protected Bitmap mBitmap;
		protected Address placeAddress;
		/**
		 * Static, so it is shared by every instance; it holds the stored or last resolved address
		 * and is what shareLocation sends.
		 */
		protected static String sAddress = "";

		private String WaypointName;
		private Button bContacts, bEdit, bGo, bMenu, bPhoto, bSave, bShowMap;
		private EditText eDesc, ePlace;
		private ImageView ivPhoto;

		private String phoneNumber;

		private int rAlt;
		/**
		 * Boxed, so they stay null until displayInfo copies them from the waypoint; updateLocation
		 * checks rLat for that.
		 */
		public Double rLat, rLon;
		protected TextView tvAddr1, tvAddr2;
		private TextView tvAlt, tvFile, tvLoc, tvPhone, tvWeb;

		private Waypoint waypoint;
		/**
		 * Created with the fragment on the main thread, so runnables posted from the geocoding and
		 * photo threads update views there.
		 */
		final Handler mHandler = new Handler();
		final Runnable mPhoto = new Runnable() {
			public void run() {
				ivPhoto.setImageBitmap(mBitmap);
			}
		};
		private boolean waypointChanged = false;

		private boolean bFootprints = false;

		/**
		 * Joins the address lines with newlines, e.g. lines A and B give "A\nB"; a null address
		 * shows "Unknown address" and leaves sAddress empty.
		 */
		final Runnable mAddress = new Runnable() {
			public void run() {
				sAddress = "";
				if (placeAddress == null)
					tvAddr1.setText("Unknown address");
				else {
					for (int i = 0; i <= placeAddress.getMaxAddressLineIndex(); i++)
						sAddress = sAddress + (!sAddress.equals("") ? "\n" : "") + placeAddress.getAddressLine(i);
					tvAddr1.setText(sAddress);
				}
			}
		};

		final Runnable mAddressError = new Runnable() {
			public void run() {
				tvAddr1.setText("Error resolving address");
			}
		};

		private void done(int cmd) {
			switch (cmd) {
			case CMD_SAVE:
				break;
			case CMD_GO:
				GoTo();
				break;
			case CMD_IM_HERE:
				ImHere();
				break;
			case CMD_NONE:
				break;
			case CMD_MAP:
				ShowPlaceOnMap();
				break;
			}
		}

		public static DetailsFragment newInstance(int index) {
			DetailsFragment f = new DetailsFragment();

			Bundle args = new Bundle();
			args.putInt("index", index);
			f.setArguments(args);

			return f;
		}

		/**
		 * If the name, description or coordinates changed, asks whether to save and returns true;
		 * the command then runs only after Yes or No. Unchanged data runs the command at once and
		 * returns false. An exception, such as a null waypoint, is logged, returns false and runs
		 * no command.
		 */
		private boolean saveChanges(final int cmd) {
			boolean rt = false;
			try {
				if (waypointChanged || !ePlace.getText().toString().equals(waypoint.getName())
						|| !eDesc.getText().toString().equals(waypoint.getDescription())) {
					new AlertDialog.Builder(getActivity()).setTitle("Waypoint changed").setMessage("Save changes?")
							.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									SavePlace();
									done(cmd);
									if (!mDualPane)
										getActivity().finish();
								}
							}).setNegativeButton("No", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									done(cmd);
									if (!mDualPane)
										getActivity().finish();
								}
							}).show();
					rt = true;
				} else
					done(cmd);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return rt;
		}

		/**
		 * Sends whatever sAddress holds now, which is empty if geocoding has not finished.
		 */
		private void shareLocation() {
			Intent i = new Intent(getActivity(), SharePlace.class);
			i.putExtra("Lat", rLat);
			i.putExtra("Lon", rLon);
			i.putExtra("Name", WaypointName);
			i.putExtra("Address", sAddress);
			startActivity(i);
		}

		/**
		 * Geocodes rLat/rLon off the main thread for one result and posts mAddress, or
		 * mAddressError when the lookup throws; coordinates above 90 or 180 skip the lookup and
		 * leave the text as it is.
		 */
		private void showAddress() {
			new Thread() {
				public void run() {
					try {
						Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());

						if (rLat <= 90 && rLon <= 180 && geocoder != null) {
							List<Address> addresses = geocoder.getFromLocation(rLat, rLon, 1);
							if (addresses.size() > 0)
								placeAddress = addresses.get(0);
							else
								placeAddress = null;
							mHandler.post(mAddress);
						}
					} catch (Exception e) {
						mHandler.post(mAddressError);
						e.printStackTrace();
					}
				}
			}.start();
		}

		/**
		 * Without a stored photo path it decodes photos/<name>.jpg at inSampleSize 2, halving each
		 * side (e.g. 2000x1500 loads as 1000x750); a stored path loads at full size. A null
		 * bitmap, such as a missing file, leaves the image view unchanged.
		 */
		private void showPhoto() {
			new Thread() {
				public void run() {
					if (waypoint != null) {
						String path;
						final BitmapFactory.Options opt = new BitmapFactory.Options();
						opt.inSampleSize = 2;
						if (waypoint.getPhotoPath() == null)
							path = Main.root + "/Maverick/photos/" + WaypointName + ".jpg";
						else {
							opt.inSampleSize = 1;
							path = waypoint.getPhotoPath();
						}
						mBitmap = BitmapFactory.decodeFile(path, opt);
						if (mBitmap != null)
							mHandler.post(mPhoto);
					}
				}
			}.start();
		}

		/**
		 * Clears loadedIndex and opens Coordinates with request 0; the new values come back
		 * through onActivityResult.
		 */
		public void EditLocation() {
			loadedIndex = -1;

			Intent intent = new Intent();
			intent.setClass(getActivity(), Coordinates.class);
			intent.putExtra("Lat", rLat);
			intent.putExtra("Lon", rLon);
			intent.putExtra("Alt", rAlt);
			startActivityForResult(intent, 0);
		}

		/**
		 * Result 5 with the waypoint index under "id"; WPList.onActivityResult passes it on to the
		 * caller.
		 */
		protected void GoTo() {
			final Bundle ext = new Bundle();
			ext.putInt("id", Main.waypoints.indexOf(waypoint));
			Intent intent = new Intent();
			intent.putExtras(ext);
			getActivity().setResult(5, intent);
			getActivity().finish();
		}

		public void ImHere() {
			final Bundle ext = new Bundle();
			ext.putInt("id", Main.waypoints.indexOf(waypoint));
			Intent intent = new Intent();
			intent.putExtras(ext);
			getActivity().setResult(4, intent);
			getActivity().finish();
		}

		/**
		 * When the name changes, the photo stored under the old name is renamed so showPhoto and
		 * the image click still find it by name.
		 */
		public void SavePlace() {
			final String name = ePlace.getText().toString();

			if (!name.equals(WaypointName)) {
				File file = new File(Main.root + "/Maverick/photos", WaypointName + ".jpg");
				if (file.exists()) {
					File f2 = new File(Main.root + "/Maverick/photos", name + ".jpg");
					file.renameTo(f2);
				}
				WaypointName = name;
			}

			waypoint.setName(name);
			waypoint.setLatitude(rLat);
			waypoint.setLongitude(rLon);
			waypoint.setAltitude(rAlt);
			waypoint.setDescription(eDesc.getText().toString());

			// getFile is an index into Main.waypointFiles, so only the file holding this waypoint
			// is written.
			Main.SaveWaypoints(waypoint.getFile());
			Main.HidePlacePanel();
		}

		/**
		 * Saves without asking and refreshes the list; showDetails calls it before replacing the
		 * pane. Returns true only when something was saved.
		 */
		public boolean SavePlaceIfChanged() {
			boolean rt = false;
			if (waypoint != null)
				if (waypointChanged || !ePlace.getText().toString().equals(waypoint.getName())
						|| !eDesc.getText().toString().equals(waypoint.getDescription())) {
					SavePlace();
					RebuildList();
					adapter.notifyDataSetChanged();
					rt = true;
				}
			return rt;
		}

		public void ShowPlaceOnMap() {
			final Bundle ext = new Bundle();
			ext.putInt("id", Main.waypoints.indexOf(waypoint));
			Intent intent = new Intent();
			intent.putExtras(ext);
			getActivity().setResult(2, intent);
			getActivity().finish();
		}

		/**
		 * Copies the waypoint into the form and the coordinate fields; a null waypoint throws at
		 * once and the form stays empty.
		 */
		void displayInfo() {
			try {
				rLat = waypoint.getLatitude();
				rLon = waypoint.getLongitude();
				rAlt = waypoint.getAltitude();
				ePlace.setText(waypoint.getName());
				eDesc.setText(waypoint.getDescription());
				WaypointName = waypoint.getName();
				tvPhone.setText(waypoint.getPhone());
				// Phone and web views are made visible only when non-empty and are never hidden
				// again here.
				if (waypoint.getPhone().length() > 0)
					tvPhone.setVisibility(View.VISIBLE);
				tvWeb.setText(waypoint.getWeb());
				if (waypoint.getWeb().length() > 0)
					tvWeb.setVisibility(View.VISIBLE);

				updateLocation();
				String wPath = Main.waypointFiles.get(waypoint.getFile());
				// Entries from the footprints database are read-only: name, description, save and
				// photo controls are disabled.
				bFootprints = wPath.equals("Database.footprints");
				String wpFile = bFootprints ? "Footprints Database" : wPath + " @ Maverick/waypoints";

				ePlace.setEnabled(!bFootprints);
				eDesc.setEnabled(!bFootprints);
				bSave.setEnabled(!bFootprints);

				bPhoto.setEnabled(!bFootprints);
				tvFile.setText(wpFile);

				sAddress = waypoint.getAddress();
				// A stored address is shown directly; otherwise it is resolved in the background.
				if (!sAddress.equals(""))
					tvAddr1.setText(sAddress);
				else
					showAddress();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);

			// Result code 12 is handled the same way as RESULT_OK.
			switch (resultCode) {
			case Activity.RESULT_OK:
			case 12:
				switch (requestCode) {
				// Request 0 is the Coordinates editor started by EditLocation.
				case 0:
					final Bundle extras = data.getExtras();
					double lt = rLat, ln = rLon;
					int al = rAlt;
					rLat = extras.getDouble("Lat");
					rLon = extras.getDouble("Lon");
					rAlt = extras.getInt("Alt");

					// Any difference counts, e.g. unchanged latitude and longitude with altitude
					// 10 changed to 12 still marks the waypoint changed and looks the address up
					// again.
					if (rLat != lt || rLon != ln || al != rAlt) {
						updateLocation();
						waypointChanged = true;
						showAddress();
					}

					break;

				// Request 1 is the camera, which wrote to temp.jpg; the photo is moved to
				// photos/<saved name>.jpg, using the waypoint's name rather than the edited text.
				case 1:
					if (waypoint != null) {
						String photo = Main.root + "/Maverick/photos/" + waypoint.getName() + ".jpg";
						File photoF = new File(Main.root + "/Maverick/photos/");
						if (!photoF.exists())
							photoF.mkdir();

						File file = new File(photo);
						// The old photo is removed first so the rename into its place does not
						// meet an existing file.
						if (file.exists())
							file.delete();

						File file2 = new File(Main.root + "/Maverick/temp.jpg");
						// EXIF data is written only on Eclair or newer.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR)
							Wrapper.writeEXIF(file2, waypoint);
						file2.renameTo(file);
						showPhoto();
					}
					break;
				}
			}
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setHasOptionsMenu(true);
		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			super.onCreateOptionsMenu(menu, inflater);
			inflater.inflate(R.menu.place, menu);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View vw = null;
			// With no container the fragment has no layout slot, so no view is built and none of
			// the view fields are set.
			if (container == null)
				return vw;

			vw = inflater.inflate(R.layout.place, container, false);
			ePlace = (EditText) vw.findViewById(R.id.EditTextPlace);
			tvLoc = (TextView) vw.findViewById(R.id.TextViewLoc);
			eDesc = (EditText) vw.findViewById(R.id.EditTextDesc);
			tvAddr1 = (TextView) vw.findViewById(R.id.TextViewPlaceAddr);
			tvFile = (TextView) vw.findViewById(R.id.TextViewPlaceFile);
			tvPhone = (TextView) vw.findViewById(R.id.TextViewPlacePhone);
			tvWeb = (TextView) vw.findViewById(R.id.TextViewCacheLoc);

			if (!Main.isTablet)
				eDesc.requestFocus();

			tvAlt = (TextView) vw.findViewById(R.id.TextViewLocAlt);

			ivPhoto = (ImageView) vw.findViewById(R.id.ImageViewFootprint);
			bSave = (Button) vw.findViewById(R.id.ButtonSave);
			bShowMap = (Button) vw.findViewById(R.id.ButtonShowMap);
			bGo = (Button) vw.findViewById(R.id.ButtonPlaceGoTo);
			bEdit = (Button) vw.findViewById(R.id.ButtonEditLoc);
			bPhoto = (Button) vw.findViewById(R.id.ButtonPhoto);
			bMenu = (Button) vw.findViewById(R.id.ButtonPlaceMenu);

			// Opens the same path showPhoto decodes in an external viewer, and only when that file
			// exists.
			ivPhoto.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					String path;
					if (waypoint.getPhotoPath() != null)
						path = waypoint.getPhotoPath();
					else
						path = Main.root + "/Maverick/photos/" + WaypointName + ".jpg";

					File f = new File(path);
					if (f.exists())
						try {
							Intent photoIntent = new Intent(Intent.ACTION_VIEW);
							photoIntent.setDataAndType(Uri.parse("file://" + path), "image/jpg");
							startActivity(photoIntent);
						} catch (Exception x) {
							x.printStackTrace();
						}
				}
			});

			vw.findViewById(R.id.ButtonShare).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					shareLocation();
				}
			});

			// Go and Show map pass through saveChanges so unsaved edits are offered for saving
			// first.
			bGo.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					saveChanges(CMD_GO);
				}
			});

			// Saves without a prompt; in single pane the activity then closes.
			bSave.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					SavePlace();
					if (!mDualPane)
						getActivity().finish();
				}
			});

			bMenu.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity().openOptionsMenu();
				}
			});

			bShowMap.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					saveChanges(CMD_MAP);
				}
			});

			bEdit.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					EditLocation();
				}
			});

			bPhoto.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Resetting mShownCheckPosition makes the next showDetails call build a fresh
					// detail fragment.
					mShownCheckPosition = -1;
					final Intent photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					final File photo = new File(Main.root + "/Maverick/temp.jpg");
					photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
					startActivityForResult(photoIntent, 1);
				}
			});

			// Sets waypointChanged once the text differs from the waypoint, and the flag then
			// stays set; returning false lets the key still reach the EditText.
			final OnKeyListener okl = new OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (waypoint != null)
						if (!ePlace.getText().toString().equals(waypoint.getName()) || !eDesc.getText().toString().equals(waypoint.getDescription()))
							waypointChanged = true;
					return false;
				}
			};
			ePlace.setOnKeyListener(okl);
			eDesc.setOnKeyListener(okl);

			// Without an index the default -2 makes get throw, which is caught, so waypoint stays
			// null.
			final int index = getArguments().getInt("index", -2);
			try {
				waypoint = Main.waypoints.get(index);
			} catch (Exception x) {
			}
			displayInfo();
			// The takePhoto argument starts the camera as soon as the view is built.
			if (getArguments().getBoolean("takePhoto"))
				bPhoto.performClick();
			return vw;
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			boolean rt = false;
			int id = item.getItemId();
			switch (id) {
			// Discard reloads the form from the unsaved waypoint in dual pane, or just closes the
			// single-pane activity.
			case R.id.cmd_discard:
				if (mDualPane)
					displayInfo();
				else
					getActivity().finish();
				rt = true;
				break;
			case R.id.cmd_save:
				SavePlace();

				if (mDualPane) {
					RebuildList();
					adapter.notifyDataSetChanged();
				} else
					getActivity().finish();
				rt = true;
				break;
			// In dual pane the waypoint is deleted here and the detail pane removed; in single
			// pane result 3 asks WPList to delete it after this activity closes.
			case R.id.cmd_delete:
				if (mDualPane) {
					int index = Main.waypoints.indexOf(waypoint);
					if (index != -1) {
						Waypoint wp = Main.waypoints.get(index);
						if (Main.DeleteWaypointEx(wp)) {
							RebuildList();
							adapter.notifyDataSetChanged();

							FragmentManager fm = getFragmentManager();
							FragmentTransaction ft = getFragmentManager().beginTransaction();
							ft.remove(fm.findFragmentById(R.id.details));
							ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
							ft.commit();
						}
					}
				} else {
					final Bundle ext = new Bundle();
					ext.putInt("id", Main.waypoints.indexOf(waypoint));
					Intent intent = new Intent();
					intent.putExtras(ext);
					getActivity().setResult(3, intent);
					getActivity().finish();
				}
				rt = true;
				break;
			case R.id.cmd_im_here:
				saveChanges(CMD_IM_HERE);
				rt = true;
				break;
			// Moves the edited coordinates to Main.mLastLocation and marks the waypoint changed
			// without saving; with no known location the item does nothing.
			case R.id.cmd_reposition:
				if (Main.mLastLocation != null) {
					new AlertDialog.Builder(getActivity()).setTitle("Reposition here").setMessage("Set waypoint coordinates to your current location?")
							.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									rLat = Main.mLastLocation.getLatitude();
									rLon = Main.mLastLocation.getLongitude();
									rAlt = (int) Main.mLastLocation.getAltitude();
									updateLocation();
									showAddress();
									waypointChanged = true;
								}
							}).setNegativeButton("No", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {

								}
							}).show();
				}
				rt = true;
				break;
			default:
				rt = super.onOptionsItemSelected(item);
				break;
			}
			return rt;
		}

		@Override
		public void onResume() {
			// Reloads the photo on every resume, so a photo taken with the camera shows on return.
			showPhoto();
			super.onResume();
		}

		/**
		 * Coordinates are shown only after rLat is set; the altitude line is always written.
		 */
		public void updateLocation() {
			if (rLat != null)
				tvLoc.setText(Utils.getNiceLocation(rLat, rLon, ", ", Main.unitLoc));
			tvAlt.setText("\u2191 " + Utils.metersAltToString(rAlt, Main.unitDistance));
		}
	}

	/**
	 * Shows the sorted rows; a click opens details in the pane or in DetailsActivity, and results
	 * from DetailsActivity arrive in onActivityResult.
	 */
	public static class WPList extends ListFragment {
		/**
		 * Waypoint index, not row position, last passed to showDetails; -1 until one is chosen.
		 */
		int mCurCheckPosition = -1;

		/**
		 * id is a Main.waypoints index; the list is rebuilt only when DeleteWaypointEx reports
		 * success.
		 */
		public static void deleteWaypoint(int id) {
			Waypoint wp = Main.waypoints.get(id);
			if (Main.DeleteWaypointEx(wp)) {
				RebuildList();
				adapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			setHasOptionsMenu(true);
			registerForContextMenu(getListView());
		}

		@Override
		public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			// Results without data are ignored, so a plain back from DetailsActivity changes
			// nothing here.
			if (data == null)
				return;

			Bundle ext = data.getExtras();
			int id;
			Intent result;

			switch (requestCode) {
			case 0:
				// OK refreshes the list; 5, 2 and 4 pass the extras on to the host's caller and
				// finish; 3 deletes the waypoint under "id".
				switch (resultCode) {
				case Activity.RESULT_OK:
					if (ext != null) {
						RebuildList();
						adapter.notifyDataSetChanged();
					}
					break;
				case 5:
					result = new Intent();
					result.putExtras(ext);
					getActivity().setResult(5, result);
					getActivity().finish();
					break;
				case 3:
					if (ext != null) {
						id = ext.getInt("id");
						deleteWaypoint(id);
					}
					break;
				case 2:
					result = new Intent();
					result.putExtras(ext);
					getActivity().setResult(2, result);
					getActivity().finish();
					break;
				case 4:
					result = new Intent();
					result.putExtras(ext);
					getActivity().setResult(4, result);
					// im here
					getActivity().finish();
					break;
				}
				break;
			}
		}

		@Override
		public boolean onContextItemSelected(MenuItem item) {
			final int id = item.getItemId();
			int place;
			AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
			// SimpleAdapter's item id is the row position, which the "index" key then maps to the
			// waypoint index.
			long rowid = getListAdapter().getItemId(info.position);
			place = Integer.parseInt(list.get((int) rowid).get("index"));

			switch (id) {
			case R.id.cmd_delete:
				deleteWaypoint(place);

				// Removing the detail pane may find no fragment; any exception is logged and the
				// delete stands.
				if (mDualPane)
					try {
						final FragmentManager fm = getFragmentManager();
						final FragmentTransaction ft = getFragmentManager().beginTransaction();
						ft.remove(fm.findFragmentById(R.id.details));
						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						ft.commit();
					} catch (Exception x) {
						x.printStackTrace();
					}
				break;
			case R.id.cmd_im_here:
				final Bundle ext = new Bundle();
				ext.putInt("id", place);
				Intent intent = new Intent();
				intent.putExtras(ext);
				getActivity().setResult(4, intent);
				// im here
				getActivity().finish();
				break;
			}
			return true;
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
			super.onCreateContextMenu(menu, v, menuInfo);
			// The context items reuse the menu ids so the switch in onContextItemSelected matches
			// them.
			menu.add(0, R.id.cmd_delete, 0, R.string.delete);
			menu.add(0, R.id.cmd_im_here, 0, R.string.imhere);
		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
			super.onCreateOptionsMenu(menu, inflater);
			inflater.inflate(R.menu.waypoints, menu);
		}

		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
			// position is a row in the sorted list, converted to a waypoint index; the scroll
			// position is saved for onResume to restore.
			int place = Integer.parseInt(list.get(position).get("index"));
			listTopPos = l.getFirstVisiblePosition();
			final View item = l.getChildAt(0);
			listTopY = item == null ? 0 : item.getTop();
			showDetails(place);
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			int id = item.getItemId();
			switch (id) {
			case R.id.cmd_wp_files:
				startActivity(new Intent(getActivity(), WaypointFiles.class));
				break;
			}
			return super.onOptionsItemSelected(item);
		}

		@Override
		public void onResume() {
			super.onResume();

			// The rows are rebuilt against curLocation, so distances reflect the point given to
			// onCreate.
			RebuildList();

			// A new adapter is built on every resume and stored in the static adapter field. Detail
			// fragments call notifyDataSetChanged on whichever adapter is current.
			adapter = new SimpleAdapter(getActivity(), list, R.layout.two_line_row_track, new String[] { "line1", "line2", "dist" }, new int[] {
					R.id.txt, R.id.text2, R.id.text3 });

			setListAdapter(adapter);
			getListView().setSelectionFromTop(listTopPos, listTopY);

			View detailsFrame = getActivity().findViewById(R.id.details);
			// Dual pane is detected by a visible R.id.details view in the host layout.
			mDualPane = detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE;

			if (mDualPane) {
				getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				// A waypoint passed to onCreate opens once; the second showDetails call below then
				// replaces nothing, because mShownCheckPosition already matches.
				if (loadedIndex != -1) {
					showDetails(loadedIndex);
					loadedIndex = -1;
				} else if (mCurCheckPosition == -1) {
					// With no choice yet, the waypoint in the first visible row is shown, e.g. row
					// 0 holding index "7" opens waypoint 7.
					int toShow = getListView().getFirstVisiblePosition();
					if (list.size() > 0)
						mCurCheckPosition = Integer.parseInt(list.get(toShow).get("index"));
				}
				showDetails(mCurCheckPosition);
			}
		}

		void showDetails(int index) {
			// The index is stored before the branch so onResume and the pane comparison both see
			// it.
			mCurCheckPosition = index;

			if (mDualPane) {
				getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				// The checked row is the one that holds this waypoint index, since the list is
				// sorted by distance.
				for (int row = 0; row < list.size(); row++)
					if (list.get(row).get("index").equals("" + index))
						getListView().setItemChecked(row, true);

				DetailsFragment details = (DetailsFragment) getFragmentManager().findFragmentById(R.id.details);
				// The pane is replaced only for a different waypoint, after any edits in the
				// outgoing fragment are saved without a prompt.
				if (mShownCheckPosition != mCurCheckPosition) {
					if (details != null)
						details.SavePlaceIfChanged();

					DetailsFragment df = DetailsFragment.newInstance(index);

					FragmentTransaction ft = getFragmentManager().beginTransaction();
					ft.replace(R.id.details, df);
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					ft.commit();
					mShownCheckPosition = index;
				}
			} else {
				// Single pane opens DetailsActivity with request 0; its result returns to
				// onActivityResult above.
				Intent intent = new Intent();
				intent.setClass(getActivity(), DetailsActivity.class);
				intent.putExtra("index", index);
				startActivityForResult(intent, 0);
			}
		}
	}
}

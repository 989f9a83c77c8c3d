package com.dornefen.maverick.full;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dornefen.maverick.full.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Chooses the KML files in Maverick/waypoints whose waypoints are loaded. The choice is kept in a
 * list file and the waypoints are reloaded when the screen is left.
 */
public class WaypointFiles extends ActionBarActivity {

	private ListView lv;
	private ArrayList<String> files = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		File dir = new File(Main.root, "Maverick/waypoints");
		dir.mkdirs();
		String[] names = dir.list();
		Arrays.sort(names, String.CASE_INSENSITIVE_ORDER);
		for (String name : names)
			if (name.toLowerCase().endsWith(".kml"))
				files.add(name);

		lv = new ListView(this);
		lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, files));
		for (int i = 0; i < files.size(); i++)
			lv.setItemChecked(i, Main.waypointFiles.contains(files.get(i)));
		setContentView(lv);
		Utils.setActionBarText(this, getSupportActionBar(), "Waypoint files",
				Utils.getNiceRoot(Main.root) + "/Maverick/waypoints");
	}

	@Override
	protected void onPause() {
		ArrayList<String> selected = new ArrayList<String>();
		SparseBooleanArray checked = lv.getCheckedItemPositions();
		for (int i = 0; i < files.size(); i++)
			if (checked.get(i))
				selected.add(files.get(i));
		Main.waypointFiles = selected;
		Utils.saveListAsFile(selected, Main.selectionFile().getPath());
		Main.loadWaypoints();
		super.onPause();
	}
}

package com.dornefen.maverick.full;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dornefen.maverick.full.util.Utils;

/**
 * Sends a place as text: its name, its address and its coordinates.
 */
public class SharePlace extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		String name = extras.getString("Name");
		String address = extras.getString("Address");
		double lat = extras.getDouble("Lat"), lon = extras.getDouble("Lon");

		StringBuilder text = new StringBuilder(name);
		if (address != null && address.length() > 0)
			text.append("\n" + address);
		text.append("\n" + Utils.getPlainDD(lat) + "," + Utils.getPlainDD(lon));

		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, name);
		send.putExtra(Intent.EXTRA_TEXT, text.toString());
		startActivity(Intent.createChooser(send, "Share place"));
		finish();
	}
}

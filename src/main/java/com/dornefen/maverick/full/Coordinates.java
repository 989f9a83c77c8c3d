package com.dornefen.maverick.full;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.EditText;

import com.dornefen.maverick.full.util.Utils;

/**
 * Edits a location as free text: latitude and longitude in any form String2Degrees reads (for
 * example 48.1173 or 48°07'02"N), and the altitude in metres.
 */
public class Coordinates extends ActionBarActivity {

	private EditText eLat, eLon, eAlt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coordinates);
		getSupportActionBar().setTitle("Coordinates");
		eLat = (EditText) findViewById(R.id.EditTextLat);
		eLon = (EditText) findViewById(R.id.EditTextLon);
		eAlt = (EditText) findViewById(R.id.EditTextAlt);

		final Bundle extras = getIntent().getExtras();
		eLat.setText(Utils.getPlainDD(extras.getDouble("Lat")));
		eLon.setText(Utils.getPlainDD(extras.getDouble("Lon")));
		eAlt.setText("" + extras.getInt("Alt"));

		findViewById(R.id.ButtonOK).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent result = new Intent();
				result.putExtra("Lat", degrees(eLat, extras.getDouble("Lat")));
				result.putExtra("Lon", degrees(eLon, extras.getDouble("Lon")));
				int alt = extras.getInt("Alt");
				try {
					alt = (int) Double.parseDouble(eAlt.getText().toString().trim());
				} catch (NumberFormatException e) {
				}
				result.putExtra("Alt", alt);
				setResult(RESULT_OK, result);
				finish();
			}
		});
		findViewById(R.id.ButtonCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/** The degrees in the field, or the given value when the field is left blank. */
	private static double degrees(EditText field, double given) {
		String text = field.getText().toString();
		return text.trim().length() == 0 ? given : Utils.String2Degrees(text);
	}
}

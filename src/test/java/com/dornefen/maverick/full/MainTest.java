package com.dornefen.maverick.full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;

public class MainTest extends AppTest {

	@Test
	public void launcherStartsMainWithCenterMapSourceAndHiddenPanel() throws Exception {
		Main main = startMain();
		String screen = ((TextView) main.findViewById(R.id.TextViewMap)).getText().toString();
		assertTrue(screen, screen.contains("Center: 51.47788° N, 00.00147° W"));
		assertTrue(screen, screen.contains("Map: Mapnik\nOverlay: None"));
		assertTrue(screen, screen.contains("Maverick/tiles/Mapnik/12/2047/1362.png"));
		assertEquals(View.GONE, main.findViewById(R.id.LayoutPlacePanel).getVisibility());
		assertNull(tile(main));
		assertEquals(file(""), Main.root);
		assertEquals("01.50000", Main.df5.format(1.5));
	}

	private static Object tile(Main main) {
		return ((BitmapDrawable) ((ImageView) main.findViewById(R.id.ImageViewTile)).getDrawable()).getBitmap();
	}

	@Test
	public void centerTileIsDrawnWhenItsFileExists() throws Exception {
		image("Maverick/tiles/Mapnik/12/2047/1362.png", "png");
		Main main = startMain();
		assertNotNull(tile(main));
	}
}

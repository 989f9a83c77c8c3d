/*
 * Builds the launcher activity through its full create-start-resume setup and walks the window's
 * view tree for visible text. It fills a fresh menu from the activity's own options callback, then
 * measures, lays out and draws the window into a bitmap. Native graphics mode is what makes that
 * bitmap hold real pixels.
 */
package com.dornefen.maverick.full;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: launches the app from the manifest's launcher entry, as the host
 * does, prints the screen's texts and the menu's titles, and saves a screenshot under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The class name comes from the launch intent's component, so the class is loaded
		// reflectively. The cast is unchecked because Class.forName returns Class<?>.
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

		View decor = activity.getWindow().getDecorView();
		System.out.println("== " + launcher.getSimpleName() + " ==");
		printTexts(decor);
		// The PopupMenu serves only as a source of an empty Menu for onCreateOptionsMenu to fill.
		Menu menu = new PopupMenu(activity, decor).getMenu();
		activity.onCreateOptionsMenu(menu);
		System.out.println("== Menu ==");
		for (int i = 0; i < menu.size(); i++)
			System.out.println(menu.getItem(i).getTitle());

		// The decor is measured and laid out at a fixed 480×800 before drawing, so the capture has
		// a known size.
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The target directory must already exist, or FileOutputStream throws
		// FileNotFoundException.
		File png = new File("target/start.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("== Screenshot: " + png.getAbsolutePath());
	}

	/**
	 * Recurses depth first, and a view that is not VISIBLE stops the descent, so text inside a
	 * hidden container is never printed. Views with empty text are skipped.
	 */
	private static void printTexts(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				printTexts(((ViewGroup) v).getChildAt(i));
	}
}

/*
 * Stand-in for appcompat's ActionBarActivity, which no registry serves: a support-v4
 * FragmentActivity whose support action bar wraps the framework action bar of a Holo theme.
 */
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class ActionBarActivity extends FragmentActivity {

	public ActionBar getSupportActionBar() {
		android.app.ActionBar bar = getActionBar();
		return bar == null ? null : new ActionBar(bar);
	}
}

/*
 * Stand-in for appcompat's ActionBar: the members the app calls, handed to the framework action bar.
 */
package android.support.v7.app;

import android.view.View;

public class ActionBar {
	private final android.app.ActionBar bar;

	ActionBar(android.app.ActionBar bar) {
		this.bar = bar;
	}

	public void setDisplayShowCustomEnabled(boolean enabled) {
		bar.setDisplayShowCustomEnabled(enabled);
	}

	public void setDisplayShowTitleEnabled(boolean enabled) {
		bar.setDisplayShowTitleEnabled(enabled);
	}

	public void setCustomView(View view) {
		bar.setCustomView(view);
	}

	public void setTitle(CharSequence title) {
		bar.setTitle(title);
	}
}

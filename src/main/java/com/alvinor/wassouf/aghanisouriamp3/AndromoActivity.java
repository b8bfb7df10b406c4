package com.alvinor.wassouf.aghanisouriamp3;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: picks the theme, sets the main layout and the title, and applies the
 * screen's configured colours.
 */
public abstract class AndromoActivity extends AppCompatActivity {
	/**
	 * A flag computed once and then reused.
	 */
	static class CachedFlag {
		boolean initialized;
		boolean value;
	}

	protected boolean useDarkTheme() {
		return false;
	}

	public abstract String[] getActivityClassNames();

	protected abstract String getActivityTitle();

	protected abstract void setMainLayout();

	/**
	 * Called only when both colours are configured. The default does nothing.
	 */
	protected void applyColors(int backgroundColor, int foregroundColor) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate, which builds the window from the current
		// theme. Set later, it would not reach the window decor.
		setTheme(useDarkTheme() ? R.style.AppTheme_Dark : R.style.AppTheme);
		super.onCreate(savedInstanceState);
		setMainLayout();
		setTitle(getActivityTitle());
	}

	/**
	 * The colours are applied once the screen has built its views in onCreate, so that the views
	 * they colour exist.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		ActivityConfig config = ActivityConfig.get(this);
		if (config != null) {
			applyColors(config.backgroundColor, config.foregroundColor);
		}
	}

	public void refreshAds() {
	}

	protected boolean onCreateCommonOptionsMenu(MenuInflater inflater, Menu menu) {
		return true;
	}
}

package android.support.v7.app;

import android.app.Activity;

/**
 * Stands in for the support library's AppCompatActivity (and FragmentActivity under it): the
 * support action bar over the framework's, and the custom non-configuration instance.
 */
public class AppCompatActivity extends Activity {
	private ActionBar supportActionBar;

	public ActionBar getSupportActionBar() {
		if (supportActionBar == null && getActionBar() != null) {
			supportActionBar = new ActionBar(getActionBar());
		}
		return supportActionBar;
	}

	/**
	 * FragmentActivity wraps this object with fragment state; here it is returned alone.
	 */
	@Override
	public final Object onRetainNonConfigurationInstance() {
		return onRetainCustomNonConfigurationInstance();
	}

	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}
}

package android.support.v7.app;

/**
 * Stands in for the support library's ActionBar: the two calls this app makes, on the framework's
 * action bar.
 */
public class ActionBar {
	private final android.app.ActionBar bar;

	ActionBar(android.app.ActionBar bar) {
		this.bar = bar;
	}

	public void setDisplayShowTitleEnabled(boolean showTitle) {
		bar.setDisplayShowTitleEnabled(showTitle);
	}

	public void setTitle(int resId) {
		bar.setTitle(resId);
	}
}

package android.support.v7.widget;

import android.content.Context;
import android.view.View;

/**
 * Stands in for the support library's LinearLayoutManager: scrolls the list and tells which row is
 * the first one shown whole.
 */
public class LinearLayoutManager extends RecyclerView.LayoutManager {
	public LinearLayoutManager(Context context) {
	}

	/**
	 * The row goes to the top; LinearLayoutManager scrolls only as far as needed.
	 */
	public void scrollToPosition(int position) {
		if (recyclerView != null) {
			recyclerView.setSelection(position);
		}
	}

	/**
	 * @return The adapter position of the first row that is completely visible, or -1.
	 */
	public int findFirstCompletelyVisibleItemPosition() {
		if (recyclerView == null) {
			return -1;
		}
		for (int i = 0; i < recyclerView.getChildCount(); ++i) {
			View child = recyclerView.getChildAt(i);
			if (child.getTop() >= 0 && child.getBottom() <= recyclerView.getHeight()) {
				return recyclerView.getFirstVisiblePosition() + i;
			}
		}
		return -1;
	}
}

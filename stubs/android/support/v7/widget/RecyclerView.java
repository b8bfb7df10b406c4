/*
 * Imitates RecyclerView on top of ListView, keeping each row's view holder as the row view's tag.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

/**
 * Stands in for the support library's RecyclerView: a ListView that shows and scrolls the rows of a
 * RecyclerView.Adapter, whose view holders it keeps as the row views' tags.
 */
public class RecyclerView extends ListView {
	public RecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setHasFixedSize(boolean hasFixedSize) {
	}

	public void setLayoutManager(LayoutManager layoutManager) {
		layoutManager.recyclerView = this;
	}

	@Override
	public Adapter getAdapter() {
		return (Adapter) super.getAdapter();
	}

	public abstract static class LayoutManager {
		RecyclerView recyclerView;
	}

	public abstract static class ViewHolder {
		public final View itemView;

		public ViewHolder(View itemView) {
			this.itemView = itemView;
		}
	}

	public abstract static class Adapter<VH extends ViewHolder> extends BaseAdapter {
		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		public abstract int getItemCount();

		@Override
		public final int getCount() {
			return getItemCount();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			// Returns the position as the id, unlike the library, whose default gives NO_ID.
			return position;
		}

		@Override
		@SuppressWarnings("unchecked")
		public final View getView(int position, View convertView, ViewGroup parent) {
			VH holder = convertView != null ? (VH) convertView.getTag() : onCreateViewHolder(parent, getItemViewType(position));
			holder.itemView.setTag(holder);
			onBindViewHolder(holder, position);
			return holder.itemView;
		}
	}
}

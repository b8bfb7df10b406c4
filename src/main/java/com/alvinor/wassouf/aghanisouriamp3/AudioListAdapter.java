/*
 * RecyclerView adapter whose rows come straight from the playlist field: getItemCount gives its
 * size, and onBindViewHolder reads each item and compares the position with the current index to
 * highlight that row. setPlaylist swaps the list and redraws every row. Clicks and context menus
 * report the bound position to the two listeners given by the host.
 */
package com.alvinor.wassouf.aghanisouriamp3;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: title and description, the current track marked. A click selects the track
 * and a long press opens its context menu, both through the listeners.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {
	public interface OnItemSelectedListener {
		void onItemSelected(int index);
	}

	public interface OnCreateItemContextMenuListener {
		void buildContextMenu(ContextMenu menu, int trackIndex);
	}

	static class ViewHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;

		ViewHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.item_title);
			description = (TextView) row.findViewById(R.id.item_description);
		}
	}

	public Playlist playlist;
	private final Context context;
	private final OnItemSelectedListener selectedListener;
	private final OnCreateItemContextMenuListener menuListener;

	public AudioListAdapter(Context context, OnItemSelectedListener selectedListener,
			OnCreateItemContextMenuListener menuListener, Playlist playlist) {
		this.context = context;
		this.selectedListener = selectedListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Redraws every row, the highlight included, because the whole list may differ.
		notifyDataSetChanged();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View row = LayoutInflater.from(context).inflate(R.layout.audio_list_item, parent, false);
		// Needed for the long press that opens the context menu set in onBindViewHolder.
		row.setLongClickable(true);
		return new ViewHolder(row);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, final int position) {
		// position is below playlist.size(), since getItemCount bounds the rows.
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// Other rows are set transparent, so a recycled view does not keep the highlight from an
		// earlier position.
		holder.itemView.setBackgroundColor(playlist.getCurrentIndex() == position
				? context.getResources().getColor(R.color.row_current) : Color.TRANSPARENT);
		// A new listener on each bind captures this position, so a recycled view reports its new
		// track.
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedListener.onItemSelected(position);
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				menuListener.buildContextMenu(menu, position);
			}
		});
	}

	@Override
	public int getItemCount() {
		// A null playlist shows an empty list rather than failing.
		return playlist == null ? 0 : playlist.size();
	}
}

package com.alvinor.wassouf.aghanisouriamp3;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with its play modes, shuffle order and current track. It is built from the
 * screen's resource arrays (Builder, Expander) or read back from its JSON file (PlaylistFile).
 */
public class Playlist {
	public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/**
	 * Who moves to the next track: the user (MANUAL, always wraps) or the end of a track
	 * (AUTOMATIC, wraps only when repeating all tracks).
	 */
	public enum AdvanceMode { MANUAL, AUTOMATIC }

	/**
	 * AUTOMATIC gives a track whose title is empty one made from its file name; AS_GIVEN keeps it.
	 */
	public enum TitleMode { AUTOMATIC, AS_GIVEN }

	public String id;
	public String name;
	public String title;
	public String description;
	public String folder;
	public String imageUrl;
	public String ownerClassName;
	public String kind;
	public String revision;
	public String origin;
	public String options;
	public List<AudioItem> items;
	/** Play order while shuffling: a permutation of all item indices. */
	public ArrayList<Integer> shuffleOrder = new ArrayList<>();
	public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.State playerState = AudioService.State.Stopped;
	private int currentIndex = -1;

	private Playlist(String id, List<AudioItem> items) {
		this.id = id;
		this.folder = id;
		this.items = items;
		for (int i = 0; i < items.size(); i++) {
			shuffleOrder.add(i);
		}
	}

	/**
	 * The playlist read by a PlaylistFile's load.
	 */
	public Playlist(PlaylistFile file, Context context) {
		Playlist p = file.playlist;
		id = p.id;
		name = p.name;
		title = p.title;
		description = p.description;
		folder = p.folder;
		imageUrl = p.imageUrl;
		ownerClassName = p.ownerClassName;
		kind = p.kind;
		revision = p.revision;
		origin = p.origin;
		options = p.options;
		items = p.items;
		shuffleOrder = p.shuffleOrder;
		playlistMode = p.playlistMode;
		repeatMode = p.repeatMode;
		currentIndex = p.currentIndex;
	}

	/**
	 * @return True when the screen's track list has a remote entry (remote file or live stream);
	 * such a list is built and kept by the playlist manager.
	 */
	public static boolean isExpandable(Context context) {
		for (String type : context.getResources().getStringArray(R.array.Audio454320_track_types)) {
			AudioItem.Type t = AudioItem.Type.fromName(type);
			if (t == AudioItem.Type.URL || t == AudioItem.Type.STREAM) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return items == null ? 0 : items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < size();
	}

	/**
	 * @return The item, null when the index is invalid.
	 */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/**
	 * @return Index of the current track, -1 for none.
	 */
	public int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * @param index New current track; an invalid index means none.
	 */
	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	/**
	 * @return The item's location, its key in the audio cache; null when the index is invalid.
	 */
	public String getItemKey(int index) {
		AudioItem item = getItem(index);
		return item == null ? null : item.location;
	}

	/**
	 * Puts all indices in a new random order, the current track first.
	 */
	public void shuffle() {
		ArrayList<Integer> order = new ArrayList<>();
		for (int i = 0; i < size(); i++) {
			if (i != currentIndex) {
				order.add(i);
			}
		}
		Collections.shuffle(order);
		if (isValidIndex(currentIndex)) {
			order.add(0, currentIndex);
		}
		shuffleOrder = order;
	}

	/**
	 * @return True when both are the same list, by id.
	 */
	public boolean isSameAs(Playlist other) {
		return other != null && ObjectUtils.equal(id, other.id);
	}

	/**
	 * Moves the current track to the next one in play order (the shuffle order when shuffling).
	 *
	 * @param mode MANUAL always wraps at the end; AUTOMATIC wraps only when repeating all tracks.
	 * @return True if the current track moved.
	 */
	public boolean next(AdvanceMode mode) {
		if (size() == 0) {
			return false;
		}
		int pos = positionOf(currentIndex) + 1;
		if (pos >= size()) {
			if (mode == AdvanceMode.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			pos = 0;
		}
		currentIndex = indexAt(pos);
		return true;
	}

	/**
	 * Moves the current track back in play order, wrapping at the start.
	 *
	 * @return True if the current track moved.
	 */
	public boolean previous() {
		if (size() == 0) {
			return false;
		}
		int pos = positionOf(currentIndex) - 1;
		currentIndex = indexAt(pos < 0 ? size() - 1 : pos);
		return true;
	}

	/**
	 * @return True when playing in shuffle order, after making that order whole if it is not.
	 */
	private boolean shuffling() {
		if (playlistMode != PlaylistMode.SHUFFLE) {
			return false;
		}
		if (shuffleOrder == null || shuffleOrder.size() != size()) {
			shuffle();
		}
		return true;
	}

	private int positionOf(int index) {
		return shuffling() ? shuffleOrder.indexOf(index) : index;
	}

	private int indexAt(int position) {
		return shuffling() ? shuffleOrder.get(position) : position;
	}

	private static AudioItem createItem(String[] files, String[] titles, String[] descriptions,
			String[] types, int i, boolean automaticTitle) {
		String title = titles[i];
		if (automaticTitle && (title == null || title.length() == 0)) {
			String file = AudioItem.normalizeLocation(files[i]);
			file = file.substring(file.lastIndexOf('/') + 1);
			int dot = file.lastIndexOf('.');
			title = dot > 0 ? file.substring(0, dot) : file;
		}
		return new AudioItem(files[i], title, descriptions[i], AudioItem.Type.fromName(types[i]));
	}

	/**
	 * Builds a playlist whose id and folder are the path, from the given tracks (none: an empty
	 * shell that the playlist manager expands).
	 */
	public static class Builder {
		/** Where the path is: a folder of the app's assets. */
		public enum PathType { ASSETS }

		public String path;
		public PathType pathType = PathType.ASSETS;
		public TitleMode titleMode = TitleMode.AS_GIVEN;
		public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClassName;
		private String[] files = {};
		private String[] titles;
		private String[] descriptions;
		private String[] types;

		public Builder(Context context) {
		}

		/**
		 * Sets the tracks, one per file; the other arrays hold the same track at the same index.
		 */
		public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.types = types;
		}

		public Playlist build() {
			List<AudioItem> items = new ArrayList<>();
			for (int i = 0; i < files.length; i++) {
				items.add(createItem(files, titles, descriptions, types, i, titleMode == TitleMode.AUTOMATIC));
			}
			Playlist p = new Playlist(path, items);
			p.playlistMode = playlistMode;
			p.repeatMode = repeatMode;
			p.ownerClassName = ownerClassName;
			if (playlistMode == PlaylistMode.SHUFFLE) {
				p.shuffle();
			}
			return p;
		}
	}

	/**
	 * Builds the tracks of a playlist on the manager's worker thread; cancel() from another thread
	 * stops it between tracks.
	 */
	public static class Expander {
		public enum State { PENDING, RUNNING, DONE, CANCELLED }

		public volatile State state = State.PENDING;
		public String kind;
		public String revision;
		public String origin;
		public String options;
		private final String id;
		private final String name;
		private final List<AudioItem> items = new ArrayList<>();
		private volatile boolean cancelled;

		public Expander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/**
		 * Adds one track per file, with automatic titles, until cancelled.
		 */
		public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			if (!cancelled) {
				state = State.RUNNING;
			}
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				items.add(createItem(files, titles, descriptions, types, i, true));
			}
			return this;
		}

		/**
		 * @return The playlist (id and folder = id), or null when cancelled.
		 */
		public Playlist build() {
			if (isCancelled()) {
				return null;
			}
			Playlist p = new Playlist(id, items);
			p.name = name;
			p.kind = kind;
			p.revision = revision;
			p.origin = origin;
			p.options = options;
			state = State.DONE;
			return p;
		}

		public void cancel() {
			cancelled = true;
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return cancelled;
		}
	}

	/**
	 * A playlist's file, JSON text in UTF-8 with the time it was saved. Its state may be set to
	 * CANCELLED from another thread, which stops a load between steps.
	 */
	public static class PlaylistFile {
		public enum State { LOADING, SAVING, CANCELLED, ERROR, DONE }

		/** Null until a load or save starts. */
		public volatile State state;
		/** Save time, epoch milliseconds. */
		public long timestamp;
		/** The playlist to write, or the one that load read. */
		Playlist playlist;

		/**
		 * For load.
		 */
		public PlaylistFile() {
		}

		/**
		 * For write.
		 */
		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/**
		 * Reads the app's private file; a missing file throws FileNotFoundException, bad content
		 * an IOException.
		 */
		public void load(Context context, String filename) throws IOException {
			if (isCancelled()) {
				return;
			}
			state = State.LOADING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				InputStream in = context.openFileInput(filename);
				try {
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) != -1) {
						bytes.write(buffer, 0, n);
					}
				} finally {
					in.close();
				}
			} catch (IOException e) {
				state = State.ERROR;
				throw e;
			}
			if (isCancelled()) {
				return;
			}
			try {
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				playlist = fromJson(json);
				timestamp = json.getLong("timestamp");
			} catch (JSONException | IllegalArgumentException e) {
				state = State.ERROR;
				throw new IOException("Bad playlist file " + filename, e);
			}
			if (isCancelled()) {
				return;
			}
			state = State.DONE;
		}

		/**
		 * Writes the playlist with the time now as its save time.
		 */
		public void write(DataOutputStream out) throws IOException {
			timestamp = System.currentTimeMillis();
			try {
				out.write(toJson(playlist, timestamp).toString().getBytes("UTF-8"));
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}

		private static JSONObject toJson(Playlist p, long timestamp) throws JSONException {
			JSONObject o = new JSONObject();
			o.put("timestamp", timestamp);
			o.put("id", p.id);
			o.put("name", p.name);
			o.put("title", p.title);
			o.put("description", p.description);
			o.put("folder", p.folder);
			o.put("imageUrl", p.imageUrl);
			o.put("ownerClassName", p.ownerClassName);
			o.put("kind", p.kind);
			o.put("revision", p.revision);
			o.put("origin", p.origin);
			o.put("options", p.options);
			o.put("playlistMode", p.playlistMode.name());
			o.put("repeatMode", p.repeatMode.name());
			o.put("currentIndex", p.currentIndex);
			o.put("shuffleOrder", new JSONArray(p.shuffleOrder));
			JSONArray items = new JSONArray();
			for (AudioItem item : p.items) {
				JSONObject i = new JSONObject();
				i.put("location", item.location);
				i.put("title", item.title);
				i.put("description", item.description);
				i.put("album", item.album);
				i.put("artist", item.artist);
				i.put("about", item.about);
				i.put("type", item.type.name());
				items.put(i);
			}
			o.put("items", items);
			return o;
		}

		private static Playlist fromJson(JSONObject o) throws JSONException {
			JSONArray a = o.getJSONArray("items");
			List<AudioItem> items = new ArrayList<>();
			for (int n = 0; n < a.length(); n++) {
				JSONObject i = a.getJSONObject(n);
				AudioItem item = new AudioItem(text(i, "location"), text(i, "title"), text(i, "description"),
						AudioItem.Type.valueOf(i.getString("type")));
				item.album = text(i, "album");
				item.artist = text(i, "artist");
				item.about = text(i, "about");
				items.add(item);
			}
			Playlist p = new Playlist(text(o, "id"), items);
			p.name = text(o, "name");
			p.title = text(o, "title");
			p.description = text(o, "description");
			p.folder = text(o, "folder");
			p.imageUrl = text(o, "imageUrl");
			p.ownerClassName = text(o, "ownerClassName");
			p.kind = text(o, "kind");
			p.revision = text(o, "revision");
			p.origin = text(o, "origin");
			p.options = text(o, "options");
			p.playlistMode = PlaylistMode.valueOf(o.getString("playlistMode"));
			p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
			p.currentIndex = o.getInt("currentIndex");
			JSONArray order = o.getJSONArray("shuffleOrder");
			p.shuffleOrder = new ArrayList<>();
			for (int n = 0; n < order.length(); n++) {
				p.shuffleOrder.add(order.getInt(n));
			}
			return p;
		}

		/**
		 * @return The string under the key, null when it is absent (JSONObject.put drops nulls).
		 */
		private static String text(JSONObject o, String key) throws JSONException {
			return o.isNull(key) ? null : o.getString(key);
		}
	}
}

/*
 * Exercises the playlist manager, which handles LOAD, EXPAND, SAVE and CANCEL on worker threads
 * and reports each step as a local broadcast. setUp records every broadcast as its short name plus
 * any STATUS extra, adding spinning when the launched activity's refresh item has its action view
 * expanded at that moment. Tests launch the activity or send intents directly, then until waits
 * for the exact broadcast sequence with no worker still in onHandleIntent. write prepares saved
 * files with a backdated JSON timestamp to make them stale or fresh, and saved reads them back.
 */
package com.alvinor.wassouf.aghanisouriamp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toolbar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * P is the manager's action prefix, X its extra prefix and FILE the playlist file in app
	 * storage.
	 */
	static final String P = Audio454320_PlaylistManager.getActionPrefix(), X = "com.alvinor.wassouf.aghanisouriamp3.PlaylistManager.extra.",
			FILE = "Audio454320_playlist.json";
	/**
	 * One day in ms; a file a minute older than this is reported STALE at launch, while an
	 * hour-old one loads.
	 */
	static final long DAY = 86400000L;
	AppHost host;
	/**
	 * Short broadcast names in arrival order, compared whole by until.
	 */
	final List<String> sent = Collections.synchronizedList(new ArrayList<>());

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		IntentFilter filter = new IntentFilter();
		for (String s : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
			filter.addAction(P + "broadcast." + s);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				// Received before the screen's receiver, which hides the spinner.
				sent.add(i.getAction().substring(P.length() + 10) + (i.hasExtra(X + "STATUS") ? " " + i.getStringExtra(X + "STATUS") : "")
						+ (host.controller != null && spinning(host.controller.get()) ? " spinning" : ""));
			}
		}, filter);
	}

	static MenuItem refresh(Activity a) {
		// The refresh item sits in the window's action bar Toolbar, found by the platform id; with
		// no bar this gives null.
		Toolbar bar = a.getWindow().getDecorView().findViewById(a.getResources().getIdentifier("action_bar", "id", "android"));
		return bar == null ? null : bar.getMenu().findItem(R.id.refresh);
	}

	static boolean spinning(Activity a) {
		MenuItem item = refresh(a);
		return item != null && item.isActionViewExpanded();
	}

	PlaylistStatus status() {
		return Audio454320_PlaylistManager.getStatus(host.app);
	}

	boolean shows(int rows, String title) {
		ListAdapter list = ((ListView) host.controller.get().findViewById(R.id.recycler)).getAdapter();
		// True once the list has that many rows, the screen shows the title and the status is
		// SAVED, so the shown list is the one on disk.
		return list != null && list.getCount() == rows && host.describe().contains("item_title: " + title) && status() == PlaylistStatus.SAVED;
	}

	Playlist saved() throws Exception {
		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.load(host.app, FILE);
		return new Playlist(file, host.app);
	}

	Playlist two() {
		Playlist.Builder b = new Playlist.Builder(host.app);
		// Two tracks listed as Two then One, so two rows and the title Two set this list apart
		// from the four-track expansion.
		b.path = "Audio454320/playlist_880927_757457_454320";
		b.setTracks(new String[] {"song_2.ogg", "song_1.ogg"}, new String[] {"Two", "One"}, new String[] {"d2", "d1"}, new String[] {"file", "file"});
		return b.build();
	}

	/** Saves the list as if age milliseconds ago. */
	void write(Playlist p, long age) throws Exception {
		// Serializes the list, subtracts age from its timestamp field and writes the JSON as FILE,
		// so the manager sees the list as that old.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new Playlist.PlaylistFile(p).write(new DataOutputStream(bytes));
		JSONObject json = new JSONObject(bytes.toString("UTF-8"));
		json.put("timestamp", json.getLong("timestamp") - age);
		try (OutputStream out = host.app.openFileOutput(FILE, 0)) {
			out.write(json.toString().getBytes("UTF-8"));
		}
	}

	void start(String action, String file, Long maxAge) {
		// A null file still puts a null FILENAME extra.
		Intent i = new Intent(P + "action." + action, null, host.app, Audio454320_PlaylistManager.class).putExtra(X + "FILENAME", file);
		if (maxAge != null) {
			i.putExtra(X + "MAX_AGE_MILLISECS", maxAge.longValue());
		}
		// EXPAND also names the four resource arrays to build tracks from and asks for a save
		// afterwards, which adds a PLAYLIST_SAVED or ERROR_SAVING broadcast.
		if (action.equals("EXPAND")) {
			i.putExtra(X + "FILES_RES_ID", R.array.Audio454320_track_files).putExtra(X + "TITLES_RES_ID", R.array.Audio454320_track_titles)
					.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio454320_track_descriptions)
					.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio454320_track_types).putExtra(X + "SAVE_AFTER_EXPANDING", true);
		}
		host.app.startService(i);
	}

	/** Waits until these were broadcast and no worker is handling an intent. */
	void until(String... broadcasts) {
		try {
			// Requires the whole list, not a prefix, and an idle worker, so an extra late
			// broadcast also fails.
			host.until("broadcasts", () -> sent.equals(List.of(broadcasts)) && !worker("onHandleIntent"));
		} catch (AssertionError e) {
			// On timeout, comparing the lists first makes the failure show expected and actual
			// broadcasts.
			assertEquals(List.of(broadcasts), sent);
			throw e;
		}
	}

	/** Whether a manager's worker thread is in that method. */
	static boolean worker(String method) {
		// Scans every live thread's stack for an IntentService worker whose frames mention the
		// method.
		return Thread.getAllStackTraces().entrySet().stream()
				.anyMatch(e -> e.getKey().getName().startsWith("IntentService[") && Arrays.toString(e.getValue()).contains(method));
	}

	@Test
	public void firstStartExpandsTheArraysWithTheSpinnerAndSavesThem() throws Exception {
		host.launch();
		until("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED spinning", "PLAYLIST_SAVED");
		host.until("the list", () -> shows(4, "Morning Song") && !spinning(host.controller.get()));
		assertEquals("Night Song", saved().getItem(2).title);
		assertEquals(4, saved().size());
	}

	@Test
	public void nextStartShowsTheFreshFileWithTheSavedModes() throws Exception {
		write(two(), 3600000L);
		host.app.getSharedPreferences("com.alvinor.wassouf.aghanisouriamp3.AudioActivity", 0).edit()
				.putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ONE_TRACK").commit();
		host.launch();
		until("PLAYLIST_LOADED", "PLAYLIST_SAVED");
		host.until("the saved list", () -> shows(2, "Two"));
		assertEquals(Playlist.PlaylistMode.SHUFFLE, saved().playlistMode);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, saved().repeatMode);
	}

	@Test
	public void aStaleFileIsExpandedAgain() throws Exception {
		write(two(), DAY + 60000L);
		host.launch();
		until("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED spinning", "PLAYLIST_SAVED");
		host.until("the expanded list", () -> shows(4, "Morning Song"));
	}

	@Test
	public void refreshExpandsAndSavesAgain() throws Exception {
		write(two(), 0);
		Activity a = host.launch();
		host.until("the saved list", () -> shows(2, "One"));
		sent.clear();
		a.onOptionsItemSelected(refresh(a));
		until("PLAYLIST_EXPANDED spinning", "PLAYLIST_SAVED");
		host.until("the expanded list", () -> shows(4, "Morning Song") && !spinning(a));
		assertEquals(4, saved().size());
	}

	@Test
	public void aMaximumAgeOfZeroTakesAnyAge() throws Exception {
		write(two(), 30 * DAY);
		start("LOAD", FILE, 0L);
		until("PLAYLIST_LOADED");
		assertEquals("Two", Audio454320_PlaylistManager.getSharedPlaylist().getItem(0).title);
		assertEquals(PlaylistStatus.FRESH, status());
	}

	/** Starts the action, then CANCEL while the worker waits in that method for the lock this thread holds. */
	void cancel(Object lock, String action, String method) {
		// host.step handles CANCEL while the worker is still blocked; leaving the block lets it go
		// on and end as cancelled.
		synchronized (lock) {
			start(action, FILE, 0L);
			host.until("the worker in " + method, () -> worker(method));
			start("CANCEL", null, null);
			host.step();
		}
	}

	@Test
	public void cancelStopsARunningLoad() throws Exception {
		write(two(), 0);
		// Locking ContextImpl's Class object stalls the worker inside getSharedPreferences, which
		// synchronizes on that class.
		cancel(Class.forName("android.app.ContextImpl"), "LOAD", "getSharedPreferences");
		until("ERROR CANCELLED_LOADING");
		assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
	}

	@Test
	public void cancelStopsAnExpansionBeforeItBuilds() throws Exception {
		Audio454320_PlaylistManager.setSharedPlaylist(two());
		cancel(Class.forName("android.app.ContextImpl"), "EXPAND", "getSharedPreferences");
		until("ERROR CANCELLED_EXPANDING");
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
	}

	@Test
	public void cancelStopsAnExpansionWhileItBuilds() {
		Audio454320_PlaylistManager.setSharedPlaylist(two());
		// Locking the AssetManager stalls reading the resource arrays mid-build; the cancelled
		// expansion must leave FILE unwritten.
		cancel(host.app.getAssets(), "EXPAND", "getResourceStringArray");
		until("ERROR CANCELLED_EXPANDING");
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
		assertFalse(host.app.getFileStreamPath(FILE).exists());
	}

	@Test
	public void missingFilenameOrListGivesTheErrorStatuses() {
		Audio454320_PlaylistManager.setSharedPlaylist(two());
		start("LOAD", null, null);
		start("EXPAND", null, null);
		until("ERROR ERROR_LOADING", "PLAYLIST_EXPANDED", "ERROR ERROR_SAVING");
		assertEquals(PlaylistStatus.ERROR_SAVING, status());
		Audio454320_PlaylistManager.setSharedPlaylist(null);
		start("EXPAND", FILE, null);
		until("ERROR ERROR_LOADING", "PLAYLIST_EXPANDED", "ERROR ERROR_SAVING", "ERROR ERROR_EXPANDING");
		assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
	}

	@Test
	public void theSavedFileKeepsItemsModesAndCurrentIndex() throws Exception {
		Playlist p = two();
		AudioItem item = p.getItem(1);
		item.album = "Album";
		item.artist = "Artist";
		item.about = "About";
		p.playlistMode = Playlist.PlaylistMode.SHUFFLE;
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.setCurrentIndex(1);
		p.shuffle();
		Audio454320_PlaylistManager.setSharedPlaylist(p);
		start("SAVE", FILE, null);
		until("PLAYLIST_SAVED");
		// Clearing the shared list makes the loaded one come only from FILE.
		Audio454320_PlaylistManager.setSharedPlaylist(null);
		start("LOAD", FILE, DAY);
		// sent is never cleared, so this wait still lists the earlier save.
		until("PLAYLIST_SAVED", "PLAYLIST_LOADED");
		Playlist q = Audio454320_PlaylistManager.getSharedPlaylist();
		assertEquals(p.items, q.items);
		assertEquals(List.of(p.id, p.folder, p.playlistMode, p.repeatMode, 1, p.shuffleOrder),
				List.of(q.id, q.folder, q.playlistMode, q.repeatMode, q.getCurrentIndex(), q.shuffleOrder));
	}
}

/*
 * Tests the share texts, the go-to-current-track toast and what survives activity recreation.
 * setUp writes a six-track playlist to the app's files before the activity starts, and start()
 * launches the activity, then waits until it lists six rows and the playlist manager reports
 * SAVED. Share tests read the ACTION_SEND intent the activity starts. Rotation tests call
 * host.controller.recreate while track info or a playlist expansion is still running.
 */
package com.alvinor.wassouf.aghanisouriamp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ShareAndRotationTest {
	/**
	 * Location of the stream row, and the base of the url row's location.
	 */
	static final String STREAM = "http://127.0.0.1:8000/";
	AppHost host;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		Playlist.Builder b = new Playlist.Builder(host.app);
		b.path = "Audio454320/playlist_880927_757457_454320";
		// Three bundled files, a stream, a url, and a file with an empty title whose share text
		// falls back to its location.
		b.setTracks(new String[] {"song_1.ogg", "song_2.ogg", "song_3.ogg", STREAM, STREAM + "e.mp3", "song_1.ogg"},
				new String[] {"A", "B", "C", "D", "E", ""}, new String[] {"Line\n".repeat(40), "", "", "", "", ""}, new String[] {"file", "file", "file", "stream", "url", "file"});
		Playlist p = b.build();
		// Album, artist and about for rows 0 to 3; a null is left out of the share text, so row 3
		// gives (Al, Ab).
		String[][] details = {{"Al", "Ar", "Ab"}, {null, "Ar", "Ab"}, {null, null, "Ab"}, {"Al", null, "Ab"}};
		for (int i = 0; i < details.length; i++) {
			p.getItem(i).album = details[i][0];
			p.getItem(i).artist = details[i][1];
			p.getItem(i).about = details[i][2];
		}
		// Written before launch, so the activity finds these six rows when it starts.
		new Playlist.PlaylistFile(p).write(new DataOutputStream(host.app.openFileOutput("Audio454320_playlist.json", 0)));
	}

	Audio454320 start() throws Exception {
		host.launch();
		host.until("the list", () -> list().getAdapter() != null && list().getCount() == 6
				&& Audio454320_PlaylistManager.getStatus(host.app) == PlaylistStatus.SAVED);
		return (Audio454320) host.controller.get();
	}

	ListView list() {
		return (ListView) host.controller.get().findViewById(R.id.recycler);
	}

	View row(int index) {
		return list().getAdapter().getView(index, null, list());
	}

	MenuItem contextItem(int index, int group) {
		ContextMenuBuilder menu = new ContextMenuBuilder(host.app);
		row(index).createContextMenu(menu);
		// findGroupIndex gives the first item of that group; as the assertions show, group 4
		// shares and group 6 opens track info.
		return menu.getItem(menu.findGroupIndex(group));
	}

	String shared(Audio454320 a) {
		// Takes the next started activity, so each share intent is read only once.
		Intent share = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND + " text/plain", share.getAction() + " " + share.getType());
		return share.getStringExtra(Intent.EXTRA_TEXT);
	}

	String shareMenu(Audio454320 a) {
		a.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		return shared(a);
	}

	void play(int index) {
		row(index).performClick();
		host.until("playing " + index, () -> host.service(AudioService.class).isPlaying());
	}

	@Test
	public void shareMenuSharesWhatPlaysElseTheCurrentRowElseTheTitle() throws Exception {
		Audio454320 a = start();
		// With nothing playing and no current row, the playlist title is shared.
		assertEquals("Listening to Songs", shareMenu(a));
		play(3);
		// While row 3 plays, only its title and location are shared.
		assertEquals("Listening to D " + STREAM, shareMenu(a));
		a.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		host.until("stopped", () -> !host.service(AudioService.class).isPrepared());
		// After stop, row 3 is still current and its details are added; its artist is null, so
		// (Al, Ab).
		assertEquals("Listening to D (Al, Ab) " + STREAM, shareMenu(a));
	}

	@Test
	public void contextMenuSharesTheTrackWithItsDetailsAndLocation() throws Exception {
		Audio454320 a = start();
		// File rows share no location, the stream and url rows add theirs, and the last row's
		// empty title is replaced by its location.
		String[] expected = {"A (Al, Ar, Ab)", "B (Ar, Ab)", "C (Ab)", "D (Al, Ab) " + STREAM, "E " + STREAM + "e.mp3", "song_1.ogg"};
		for (int i = 0; i < expected.length; i++) {
			a.onContextItemSelected(contextItem(i, 4));
			assertEquals("Listening to " + expected[i], shared(a));
		}
	}

	@Test
	public void goToCurrentTrackShowsItsToast() throws Exception {
		Audio454320 a = start();
		a.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	Dialog info(String title) {
		Dialog d = ShadowDialog.getLatestDialog();
		TextView text = d.findViewById(R.id.title_text);
		// Null unless the latest dialog is showing with that title, so until() can wait for it.
		return d.isShowing() && text != null && text.getText().toString().equals(title) ? d : null;
	}

	@Test
	@Config(qualifiers = "w320dp-h240dp") // a short screen, for the track info to scroll
	public void rotationKeepsTheTitleAndTheTrackInfoBeingFetchedOrShownWithItsScroll() throws Exception {
		Audio454320 a = start();
		play(3);
		// The await gives up after 10 seconds, so a failing test cannot hold the serial executor
		// longer than that.
		CountDownLatch fetch = new CountDownLatch(1);
		// Track info tasks wait behind this one until the rotation is done.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				fetch.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		try {
			a.onContextItemSelected(contextItem(0, 6));
			host.controller.recreate();
		} finally {
			// Released in finally, so a failure above does not leave the shared executor blocked.
			fetch.countDown();
		}
		host.until("the info after rotation", () -> info("A") != null);
		// Scrolling needs the short screen from @Config; the second recreate must bring back 20 as
		// well as the playing title D.
		info("A").findViewById(R.id.scrollview).scrollTo(0, 20);
		host.controller.recreate();
		Audio454320 b = (Audio454320) host.controller.get();
		host.until("the title", () -> ((TextView) b.findViewById(R.id.track_title)).getText().toString().equals("D"));
		assertEquals(20, info("A").findViewById(R.id.scrollview).getScrollY());
	}

	@Test
	public void rotationKeepsTheListPositionAndTheSpinnerOfARunningExpansion() throws Exception {
		Audio454320 a = start();
		// Puts row 1 at the top; the last assertion checks that it is still there after the
		// recreate.
		list().setSelection(1);
		host.settle();
		// The worker waits on the resources' lock inside the expansion while this thread holds it.
		synchronized (host.app.getAssets()) {
			// The status must still be EXPANDING when the activity is recreated, which the lock
			// held here ensures.
			a.onOptionsItemSelected(PlaylistManagerTest.refresh(a));
			host.until("expanding", () -> Audio454320_PlaylistManager.getStatus(host.app) == PlaylistStatus.EXPANDING);
			host.controller.recreate();
			// The recreated activity must not start a LOAD during the expansion; the check
			// searches the text of the started service intents.
			assertFalse("a load while busy", shadowOf(host.app).getAllStartedServices().toString().contains("action.LOAD"));
			host.until("the spinner after rotation", () -> PlaylistManagerTest.spinning(host.controller.get()));
		}
		// Leaving the block frees the worker; the expansion ends with four rows and no spinner,
		// and row 1 must still be first.
		host.until("the expanded list", () -> list().getCount() == 4 && !PlaylistManagerTest.spinning(host.controller.get()));
		assertEquals(1, list().getFirstVisiblePosition());
	}
}

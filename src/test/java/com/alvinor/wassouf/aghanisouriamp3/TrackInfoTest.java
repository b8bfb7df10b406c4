/*
 * Tests the Track info dialog: the activity shows a ProgressDialog while it fetches details, then
 * replaces it with an info dialog whose visible fields shown() reads in a fixed order. A local
 * server on port 8000 counts hits to the /7.html status page, can hold them until release, and
 * answers with page; it also serves song_2.ogg as /song.ogg. Tests cover a live stream, a bundled
 * file, a remote file, a bad status page remembered across recreation, and cancelling the progress
 * dialog.
 */
package com.alvinor.wassouf.aghanisouriamp3;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	static final String OGG = "http://127.0.0.1:8000/song.ogg";
	HttpServer server;
	/**
	 * Volatile because the server thread reads it. The first test's output shows the field order
	 * listeners, status, peak, max, unique, bitrate, then the song, so this page gives Listeners:
	 * 12 (9 unique), Online and Bitrate: 128 kbps.
	 */
	volatile String page = "<html><body>12,1,30,100,9,128,Song A, Live</body></html>";
	final AtomicInteger hits = new AtomicInteger();
	/**
	 * Opened by tearDown, or by the cancel test, to free a held request.
	 */
	final CountDownLatch release = new CountDownLatch(1);
	volatile boolean hold;
	byte[] song;
	String menu;
	Dialog progress;
	AppHost host;
	Audio454320 a;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		a = (Audio454320) host.launch();
		listed();
		try (InputStream in = a.getAssets().open("Audio454320/playlist_880927_757457_454320/song_2.ogg")) {
			song = in.readAllBytes();
		}
		// Fixed port 8000, the host of OGG and of the stream row.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
		server.createContext("/7.html", ex -> {
			hits.incrementAndGet();
			try {
				// With hold set, the request stays open for up to 10 seconds, keeping the info
				// task busy.
				if (hold) {
					release.await(10, TimeUnit.SECONDS);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			byte[] b = page.getBytes();
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.createContext("/song.ogg", ex -> {
			ex.sendResponseHeaders(200, song.length);
			ex.getResponseBody().write(song);
			ex.close();
		});
		server.start();
	}

	@After
	public void tearDown() {
		// Frees a held handler before stopping, so it does not keep its thread for up to 10
		// seconds.
		release.countDown();
		server.stop(0);
	}

	ListView listed() {
		ListView list = a.findViewById(R.id.recycler);
		host.until("list", () -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
		return list;
	}

	/** Long-presses the row and picks its first item, Track info: the progress dialog shows. */
	void info(int row) {
		ListView list = listed();
		ContextMenuBuilder items = new ContextMenuBuilder(a);
		list.getAdapter().getView(row, null, list).createContextMenu(items);
		// Menu titles joined with |, checked by the live stream test.
		menu = "";
		for (int i = 0; i < items.size(); i++) {
			menu += items.getItem(i).getTitle() + "|";
		}
		a.onContextItemSelected(items.getItem(0));
		progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
	}

	/** Waits for the info dialog, which replaces the progress dialog; returns its shown fields. */
	String shown() {
		// The progress dialog must be closed once the info dialog is showing.
		host.until("info dialog", () -> ShadowDialog.getLatestDialog() != progress && ShadowDialog.getLatestDialog().isShowing());
		assertFalse(progress.isShowing());
		Dialog d = ShadowDialog.getLatestDialog();
		StringBuilder s = new StringBuilder();
		for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
			TextView v = d.findViewById(id);
			// Hidden fields are skipped, so Evening Song| means only the title was shown.
			if (v.isShown()) {
				s.append(v.getText()).append('|');
			}
		}
		d.dismiss();
		return s.toString();
	}

	@Test
	public void liveStreamShowsItsStatusPage() {
		info(3);
		// A live stream offers Track info, the three sound actions and Share.
		assertEquals("Track info|Set as ringtone|Set as notification sound|Set as alarm sound|Share|", menu);
		String nl = System.getProperty("line.separator");
		assertEquals("Live Radio" + nl + nl + "Song A, Live|Online" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 30" + nl
				+ "Max listeners: 100" + nl + "Bitrate: 128 kbps|The live stream|", shown());
	}

	@Test
	public void bundledFileShowsItsTags() {
		info(0);
		assertEquals("Morning Song|The Synth Band|Three Tones|2026|A short tune in A|", shown());
	}

	@Test
	public void remoteFileShowsItsTagsAndHidesEmptyFields() {
		AppHost.addMedia(OGG, song);
		// Row 1 becomes a URL track pointing at the server's /song.ogg, whose bytes are also
		// passed to AppHost.addMedia.
		AudioItem item = ((AudioListAdapter) ((ListView) a.findViewById(R.id.recycler)).getAdapter()).playlist.getItem(1);
		item.type = AudioItem.Type.URL;
		item.location = OGG;
		info(1);
		assertEquals("Evening Song|The Synth Band|Three Tones|2026|A short tune in C|", shown());
		// No server context matches /untagged.ogg, so it gets a 404; with the description cleared
		// as well, every field but the title is hidden.
		item.location = "http://127.0.0.1:8000/untagged.ogg";
		item.description = "";
		info(1);
		assertEquals("Evening Song|", shown());
	}

	@Test
	public void failedStatusPageIsRememberedAndNotFetchedAgain() throws Exception {
		// parse7Html must throw IOException with no body tags, with too few fields, and with a
		// non-numeric status.
		for (String bad : new String[]{"12,1,30,100,9,128,x", "<body>12,1,30</body>", "<body>12,up,30,100,9,128,x</body>"}) {
			try {
				Track.parse7Html(bad);
				fail(bad);
			} catch (IOException expected) {
			}
		}
		// Only three fields, so the fetch fails.
		page = "<html><body>12,1,30</body></html>";
		info(3);
		host.until("progress closed", () -> !progress.isShowing());
		host.settle();
		// The progress dialog closes and no info dialog follows.
		assertSame(progress, ShadowDialog.getLatestDialog());
		// The failed stream's base URL is recorded on the activity.
		assertEquals("http://127.0.0.1:8000/", a.lastBadHtml);
		host.controller.recreate();
		host.settle();
		a = (Audio454320) host.controller.get();
		info(3);
		assertEquals("Live Radio|The live stream|", shown());
		// After recreate the bad page is not fetched again: the server saw one hit, and the info
		// shows only title and description.
		assertEquals(1, hits.get());
	}

	@Test
	public void cancellingProgressCancelsTask() {
		hold = true;
		info(3);
		// hold keeps this request open, so the task is still running when the progress dialog is
		// cancelled.
		host.until("request", () -> hits.get() == 1);
		TrackInfoTask task = a.pendingTask;
		progress.cancel();
		host.until("cancelled", task::isCancelled);
		assertFalse(progress.isShowing());
		release.countDown();
		host.settle();
		assertSame(progress, ShadowDialog.getLatestDialog());
		// After release, the cancelled task neither shows an info dialog nor records a bad page.
		assertNull(a.lastBadHtml);
	}
}

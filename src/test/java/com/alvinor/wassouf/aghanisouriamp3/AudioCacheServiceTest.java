/*
 * Drives the audio cache service under Robolectric with start intents against a local HTTP server,
 * then checks what it broadcasts, stores and shows. setUp starts the server on a free loopback
 * port with four fixed responses. It also registers one local receiver that appends every cache,
 * saver and loader broadcast to got in arrival order, and tests wait on got through first or
 * host.until before asserting. The /wait response holds until the release latch opens, which lets
 * a test keep one download running. Cache files the service writes are read back into an
 * AudioCacheMap to check what was persisted.
 */
package com.alvinor.wassouf.aghanisouriamp3;

import static com.alvinor.wassouf.aghanisouriamp3.CacheItem.CacheStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * P is the package prefix for actions and extras, E the extra-name prefix and C the cache
	 * broadcast segment, so got(C + "SAVED") matches the action P + C + "SAVED".
	 */
	private static final String P = "com.alvinor.wassouf.aghanisouriamp3.", E = P + "extra.", C = "AudioCache.broadcast.";
	/**
	 * Every received broadcast in arrival order; comparing the indexes of two entries shows which
	 * came first.
	 */
	private final List<Intent> got = new ArrayList<>();
	/**
	 * Runs the HTTP exchanges; a cached pool lets a blocked /wait request run beside the others,
	 * and shutdownNow in tearDown interrupts any handler still sleeping.
	 */
	private final ExecutorService pool = Executors.newCachedThreadPool();
	/**
	 * Opened once, by a test or by tearDown; until then each /wait request blocks for up to 10
	 * seconds before sending its headers.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private AppHost host;
	private Application app;
	private HttpServer server;
	private String url;

	@Before
	public void setUp() throws IOException {
		host = new AppHost();
		app = host.app;
		// Port 0 picks a free port; the real port is read back into url after start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// song and wait send 20 blocks of 1000 bytes (20000 bytes). slow sends 200 blocks with a
		// 25 ms pause after each, about 5 seconds in all, so a cancel lands mid-transfer. page is
		// served as text/html so the download is refused.
		serve("/song.mp3", "audio/mpeg", 20, 0);
		serve("/wait.mp3", "audio/mpeg", 20, 0);
		serve("/slow.mp3", "audio/mpeg", 200, 25);
		serve("/page", "text/html", 1, 0);
		server.setExecutor(pool);
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
		IntentFilter filter = new IntentFilter();
		// Only listed actions reach got; a test waiting on an unlisted one would time out.
		for (String a : "ALREADY_IN_CACHE DOWNLOADED DOWNLOADING LOADED DELETED SAVED STATUS_CHANGE ERROR".split(" ")) {
			filter.addAction(P + C + a);
		}
		// The saver's and loader's own broadcasts are counted apart to show that a repeated
		// SAVE_CACHE or LOAD_CACHE reached the worker once.
		filter.addAction(P + "AudioCacheSaver.broadcast.SAVED");
		filter.addAction(P + "AudioCacheLoader.broadcast.LOADED");
		// An intent that carries categories matches only if the filter holds all of them, so the
		// default category is added.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		// Opened before the server stops so a handler blocked in await returns instead of holding
		// a pool thread.
		release.countDown();
		server.stop(0);
		pool.shutdownNow();
	}

	/**
	 * Answers 200 with the given Content-Type and a declared length of kilobytes times 1000, then
	 * writes that many zero-filled 1000-byte blocks, flushing and pausing after each. Paths
	 * starting with /wait first block on release. A failed write or an interrupt just closes the
	 * exchange.
	 */
	private void serve(String path, String type, int kilobytes, int pauseMillis) {
		server.createContext(path, exchange -> {
			try (OutputStream out = exchange.getResponseBody()) {
				if (path.startsWith("/wait")) {
					release.await(10, TimeUnit.SECONDS);
				}
				exchange.getResponseHeaders().set("Content-Type", type);
				// The declared length gives the client its total; with 200 blocks this is the
				// 200000 the cancel test expects as the progress maximum.
				exchange.sendResponseHeaders(200, kilobytes * 1000L);
				for (int i = 0; i < kilobytes; i++) {
					out.write(new byte[1000]);
					out.flush();
					Thread.sleep(pauseMillis);
				}
			} catch (IOException | InterruptedException e) {
				exchange.close();
			}
		});
	}

	/**
	 * Extras come as alternating name and value pairs, with names prefixed by E. A value that is
	 * neither Boolean nor PendingIntent is cast to String, so any other type throws
	 * ClassCastException.
	 */
	private void start(String action, Object... extras) {
		Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
		for (int i = 0; i < extras.length; i += 2) {
			if (extras[i + 1] instanceof Boolean) {
				intent.putExtra(E + extras[i], (Boolean) extras[i + 1]);
			} else if (extras[i + 1] instanceof PendingIntent) {
				intent.putExtra(E + extras[i], (PendingIntent) extras[i + 1]);
			} else {
				intent.putExtra(E + extras[i], (String) extras[i + 1]);
			}
		}
		app.startService(intent);
	}

	private List<Intent> got(String action) {
		// Matches P + action exactly, keeping arrival order.
		return got.stream().filter(i -> i.getAction().equals(P + action)).collect(Collectors.toList());
	}

	private String first(String action, String extra) {
		// Waits for at least one such broadcast and returns the extra of the earliest one, so
		// later repeats of the action don't change the result.
		host.until(action, () -> !got(action).isEmpty());
		return got(action).get(0).getStringExtra(E + extra);
	}

	private AudioCacheMap read(String filename) throws IOException {
		// A missing file makes openFileInput throw FileNotFoundException rather than return an
		// empty map.
		AudioCacheMap map = new AudioCacheMap(null);
		try (InputStream in = app.openFileInput(filename)) {
			map.read(in);
		}
		return map;
	}

	/** The service the START intent brings up, as the activity's connection gets it. */
	private AudioCacheService started() {
		// Settling before the lookup lets the START intent finish first.
		start("START");
		host.settle();
		return host.service(AudioCacheService.class);
	}

	@Test
	public void downloadCachesAutoplaysSavesThenAnswersAlreadyInCache() throws IOException {
		AudioCacheService s = host.service(AudioCacheService.class);
		s.setCurrentFile("dl.dat", false);
		String uri = url + "/song.mp3";
		start("DOWNLOAD", "FROM_URI", uri, "AUTOPLAY", true,
				"AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE));
		assertEquals("dl.dat", first(C + "SAVED", "FILENAME"));
		String path = s.getPath(uri);
		assertEquals(path, first(C + "DOWNLOADING", "TO_PATH"));
		assertEquals(path, first(C + "DOWNLOADED", "TO_PATH"));
		assertTrue(got.indexOf(got(C + "DOWNLOADING").get(0)) < got.indexOf(got(C + "DOWNLOADED").get(0)));
		// The file is found by name inside the map's directory and must hold all 20 blocks.
		assertEquals(20000, new File(s.cacheMap.getDirectory(), new File(path).getName()).length());
		assertTrue(s.isCached(uri));
		assertEquals(DOWNLOADED, s.getItem(uri).status);
		assertTrue(read("dl.dat").isCached(uri));
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The autoplay PendingIntent is a broadcast, so the app's last sent broadcast must be
		// test.PLAY.
		assertEquals("test.PLAY", sent.get(sent.size() - 1).getAction());
		assertEquals(R.id.audio_download_notification, shadowOf(s).getLastForegroundNotificationId());
		assertTrue(shadowOf(s).isForegroundStopped());

		start("DOWNLOAD", "FROM_URI", uri);
		assertEquals(path, first(C + "ALREADY_IN_CACHE", "TO_PATH"));
		assertEquals(READY, s.getItem(uri).status);
		assertTrue(shadowOf(s).isForegroundStopped());
	}

	@Test
	public void htmlOrHttpErrorIsAnErrorWithItsMessage() {
		AudioCacheService s = host.service(AudioCacheService.class);
		start("DOWNLOAD");
		start("DOWNLOAD", "FROM_URI", url + "/page");
		assertEquals("Unacceptable content type text/html", first(C + "ERROR", "FILE"));
		start("DOWNLOAD", "FROM_URI", url + "/missing");
		host.until("second error", () -> got(C + "ERROR").size() == 2);
		assertEquals("HTTP error 404", got(C + "ERROR").get(1).getStringExtra(E + "FILE"));
		// The refused page stays in the map with status ERROR, while the 404 URI is never cached.
		assertEquals(ERROR, s.getItem(url + "/page").status);
		assertFalse(s.isCached(url + "/missing"));
		assertTrue(shadowOf(s).isForegroundStopped());
	}

	@Test
	public void cancelStopsARunningDownloadShownWithItsProgress() {
		AudioCacheService s = host.service(AudioCacheService.class);
		String uri = url + "/slow.mp3";
		start("DOWNLOAD", "FROM_URI", uri);
		NotificationManager manager = app.getSystemService(NotificationManager.class);
		host.until("progress", () -> {
			Notification n = shadowOf(manager).getNotification(R.id.audio_download_notification);
			return n != null && n.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
		});
		Notification n = shadowOf(manager).getNotification(R.id.audio_download_notification);
		File file = new File(s.getPath(uri));
		assertEquals(file.getName(), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(200000, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		assertEquals(DOWNLOADING, s.getItem(uri).status);
		// The cancel intent names the URI, a timestamp and the current cache filename.
		app.startService(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
				.putExtra(E + "FROM_URI", uri).putExtra(E + "TIMESTAMP", System.currentTimeMillis())
				.putExtra(E + "AUDIO_CACHE_FILENAME", s.currentFile));
		host.until("cancelled", () -> got(C + "STATUS_CHANGE").stream()
				.anyMatch(i -> "CANCELLED".equals(i.getStringExtra(E + "STATUS"))));
		assertEquals(CANCELLED, s.getItem(uri).status);
		assertTrue(shadowOf(s).isForegroundStopped());
		assertFalse(file.exists() || new File(file.getPath() + ".part").exists());
	}

	@Test
	public void deleteRemovesTheFileAndUnmarksTheItem() throws IOException {
		AudioCacheService s = host.service(AudioCacheService.class);
		String uri = url + "/song.mp3";
		// Giving the URI a file name and pinning it lets getPath resolve inside the cache
		// directory; the file itself is created empty, since only its existence matters.
		s.cacheMap.setFilename(uri, "song.mp3");
		s.setPinned(uri, true);
		File file = new File(s.getPath(uri));
		file.getParentFile().mkdirs();
		assertTrue(file.createNewFile());
		start("DELETE", "FROM_URI", uri);
		assertEquals(file.getPath(), first(C + "DELETED", "TO_PATH"));
		assertFalse(file.exists());
		assertFalse(s.isCached(uri));

		// A deletion that ends after the service is destroyed still unmarks the item.
		AudioCacheMap map = s.cacheMap;
		// The map is held directly so the check after onDestroy reads the same object the deletion
		// was started on.
		map.setCached(uri, true);
		assertTrue(file.createNewFile());
		assertTrue(s.deleteCachedFile(uri));
		s.onDestroy();
		host.until("second delete", () -> got(C + "DELETED").size() == 2);
		assertFalse(map.isCached(uri));
	}

	@Test
	public void saveCacheWritesTheMapAndOnlyIfChangedWaitsForAChange() throws Exception {
		AudioCacheService s = host.service(AudioCacheService.class);
		s.setPinned("k", true);
		s.setStatus("k", READY);
		start("SAVE_CACHE", "FILENAME", "save.dat");
		assertEquals("save.dat", first(C + "SAVED", "FILENAME"));
		assertTrue(read("save.dat").isCached("k"));
		start("SAVE_CACHE", "FILENAME", "save.dat", "ONLY_IF_CHANGED", true);
		host.settle();
		assertEquals(1, got(C + "SAVED").size());
		// Lets the clock move past the previous save before the change is made.
		Thread.sleep(5);
		s.setStatus("k", DOWNLOADED);
		start("SAVE_CACHE", "FILENAME", "save.dat", "ONLY_IF_CHANGED", true);
		host.until("second save", () -> got(C + "SAVED").size() == 2);
		assertEquals(DOWNLOADED, read("save.dat").getStatus("k"));
	}

	@Test
	public void loadCacheReadsTheCurrentFileBackOrReportsItMissing() {
		AudioCacheService s = host.service(AudioCacheService.class);
		s.setCurrentFile("load.dat", false);
		host.until("first error", () -> got(C + "ERROR").size() == 1);
		start("LOAD_CACHE", "FILENAME", "load.dat");
		host.until("not found", () -> got(C + "ERROR").size() == 2);
		s.setPinned("k", true);
		// Without FILENAME the save uses the current file, as the SAVED broadcast's load.dat
		// shows.
		start("SAVE_CACHE");
		assertEquals("load.dat", first(C + "SAVED", "FILENAME"));
		s.setPinned("k", false);
		AudioCacheMap before = s.cacheMap;
		start("LOAD_CACHE");
		assertEquals("load.dat", first(C + "LOADED", "FILENAME"));
		assertNotSame(before, s.cacheMap);
		assertTrue(s.isCached("k"));
	}

	@Test
	public void startAndSetItemChangeNothing() {
		AudioCacheService s = started();
		start("SET_ITEM");
		host.settle();
		assertTrue(got.isEmpty());
		assertNull(shadowOf(s).getLastForegroundNotification());
	}

	@Test
	public void downloadForACacheFileNoLongerCurrentIsStoredThereByTheUpdater() throws IOException {
		AudioCacheService s = started();
		s.setCurrentFile("a.dat", false);
		String uri = url + "/song.mp3";
		assertTrue(s.download(uri));
		s.setCurrentFile("b.dat", false);
		first(C + "DOWNLOADED", "TO_PATH");
		AudioCacheMap a = read("a.dat");
		assertTrue(a.isCached(uri));
		assertEquals(DOWNLOADED, a.getStatus(uri));
		assertEquals(20000, new File(a.getPath(uri)).length());
		assertFalse(s.hasEntry(uri));
		assertTrue(shadowOf(s).isForegroundStopped());
	}

	@Test
	public void foregroundLastsUntilTheLastDownloadEndsAndDuplicatesAddNothing() {
		AudioCacheService s = host.service(AudioCacheService.class);
		start("DOWNLOAD", "FROM_URI", url + "/song.mp3");
		start("DOWNLOAD", "FROM_URI", url + "/song.mp3");
		start("DOWNLOAD", "FROM_URI", url + "/wait.mp3");
		first(C + "DOWNLOADED", "TO_PATH");
		assertFalse(shadowOf(s).isForegroundStopped());
		release.countDown();
		host.until("both", () -> got(C + "DOWNLOADED").size() == 2);
		assertTrue(shadowOf(s).isForegroundStopped());
	}

	@Test
	public void aPendingSaveOrLoadIsNotStartedAgain() {
		AudioCacheService s = started();
		s.setPinned("k", true);
		start("SAVE_CACHE", "FILENAME", "p.dat");
		start("SAVE_CACHE", "FILENAME", "p.dat");
		first(C + "SAVED", "FILENAME");
		host.settle();
		assertEquals(1, got("AudioCacheSaver.broadcast.SAVED").size());
		s.setCurrentFile("p.dat", false);
		start("LOAD_CACHE");
		start("LOAD_CACHE");
		first(C + "LOADED", "FILENAME");
		host.settle();
		assertEquals(1, got("AudioCacheLoader.broadcast.LOADED").size());
	}

	@Test
	public void mergeAndDeleteLoadMergesTheFileIntoTheCurrentCacheAndDeletesIt() throws IOException {
		AudioCacheService s = started();
		s.setCurrentFile("cur.dat", false);
		host.until("cur.dat not found", () -> got(C + "ERROR").size() == 1);
		s.setPinned("current", true);
		AudioCacheMap old = new AudioCacheMap(null);
		old.setCached("old", true);
		// Mode 0 is Context.MODE_PRIVATE.
		try (OutputStream out = app.openFileOutput("old.dat", 0)) {
			old.write(out);
		}
		for (String name : new String[] {"old.dat", "gone.dat"}) {
			app.startService(new Intent(app, AudioCacheLoader.class).putExtra(E + "FILENAME", name).putExtra(E + "MERGE_AND_DELETE", true));
		}
		assertEquals("old.dat", first(C + "LOADED", "FILENAME"));
		host.until("old.dat deleted", () -> !app.getFileStreamPath("old.dat").exists());
		host.settle();
		assertTrue(s.isCached("current") && s.isCached("old"));
		assertSame(s.cacheMap, AudioCacheService.findMap("cur.dat"));
		assertNull(AudioCacheService.findMap("old.dat"));
		assertTrue(AudioCacheService.isNotFound(app, "old.dat") && AudioCacheService.isNotFound(app, "gone.dat"));
		assertEquals(1, got(C + "ERROR").size());
	}
}

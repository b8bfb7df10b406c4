/*
 * Plays the four-track list through the real activity and its audio service under Robolectric's
 * shadowed media player, where a track is expected to last AppHost.MEDIA_MILLIS. Each test
 * launches, waits for four rows, then acts through row taps, button clicks and menu items, using
 * run to advance the main looper's clock so playback moves on. Results are read from the service's
 * state, position, index and modes, from the visible texts and buttons, and from the activity's
 * shared preferences, which restart shows are read again by the next launch.
 */
package com.alvinor.wassouf.aghanisouriamp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * Just past one track's length, so run(END) carries a track started from 0 beyond its end.
	 */
	private static final long END = AppHost.MEDIA_MILLIS + 100;
	private AppHost host;
	private Audio454320 a;
	private AudioService s;

	@Before
	public void open() throws Exception {
		host = new AppHost();
		launch();
		s = host.service(AudioService.class);
	}

	private void launch() throws Exception {
		a = (Audio454320) host.launch();
		// Running 50 ms after the adapter reports four rows lets the list lay out before rows are
		// read.
		host.until("the list", () -> a.recyclerView.getAdapter() != null && a.recyclerView.getAdapter().getCount() == 4);
		run(50);
	}

	private void restart() throws Exception {
		// Taking the activity through pause, stop and destroy means the next launch must read its
		// saved modes back.
		host.controller.pause().stop().destroy();
		host.settle();
		launch();
	}

	private void run(long millis) {
		// Runs everything due within millis on the main looper, then lets the host settle
		// background work.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		host.settle();
	}

	private View row(int index) {
		RecyclerView list = a.recyclerView;
		// Scrolls the row into view; children are counted from the first visible position, so the
		// row is child index minus that position.
		list.setSelection(index);
		run(20);
		return list.getChildAt(index - list.getFirstVisiblePosition());
	}

	private void tap(int index) {
		row(index).performClick();
		host.settle();
	}

	private void click(int id) {
		a.findViewById(id).performClick();
		host.settle();
	}

	private void menu(int id) {
		a.onOptionsItemSelected(new RoboMenuItem(id));
		host.settle();
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private boolean shows(int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private Playlist shown() {
		return ((AudioListAdapter) a.recyclerView.getAdapter()).playlist;
	}

	private int track() {
		return s.getPlaylist().getCurrentIndex();
	}

	private void playing(int index, String title) {
		assertTrue(s.getState().name(), s.isPlaying());
		assertEquals(index, track());
		assertEquals(title, text(R.id.track_title));
		assertTrue(shows(R.id.pause));
		assertFalse(shows(R.id.play));
	}

	private SharedPreferences prefs() {
		// Shuffle and repeat modes are kept under this preferences name.
		return a.getSharedPreferences("com.alvinor.wassouf.aghanisouriamp3.AudioActivity", 0);
	}

	@Test
	public void tappingARowPlaysIt() {
		tap(1);
		playing(1, "Evening Song");
		assertEquals("0:03", text(R.id.time_total));
		run(1500);
		assertEquals("0:01", text(R.id.time_current));
		SeekBar bar = a.findViewById(R.id.seekbar);
		assertEquals(AppHost.MEDIA_MILLIS, bar.getMax());
		assertTrue(bar.getProgress() >= 1000);
		int marked = a.getResources().getColor(R.color.row_current);
		assertEquals(marked, ((ColorDrawable) row(1).getBackground()).getColor());
		assertEquals(0, ((ColorDrawable) row(0).getBackground()).getColor());
	}

	@Test
	public void pauseAndPlayResumeWhereItPausedAndStopStops() {
		tap(2);
		run(1000);
		click(R.id.pause);
		assertTrue(s.isPaused());
		assertTrue(shows(R.id.play));
		int at = s.getPosition();
		run(1000);
		assertEquals(at, s.getPosition());
		click(R.id.play);
		playing(2, "Night Song");
		// Resuming must start within 100 ms of where it paused.
		assertTrue(s.getPosition() >= at && s.getPosition() < at + 100);
		menu(R.id.stop);
		assertTrue(s.isStopped());
		assertTrue(shows(R.id.play));
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void nextAndPreviousGoThroughTheServiceOrMoveTheList() {
		tap(0);
		click(R.id.next);
		playing(1, "Evening Song");
		click(R.id.prev);
		click(R.id.prev);
		playing(3, "Live Radio");
		click(R.id.next);
		playing(0, "Morning Song");

		menu(R.id.stop);
		Playlist.Builder other = new Playlist.Builder(a);
		other.path = "other";
		Playlist list = other.build();
		s.setPlaylist(list);
		click(R.id.next);
		click(R.id.next);
		assertEquals(2, shown().getCurrentIndex());
		click(R.id.prev);
		assertEquals(1, shown().getCurrentIndex());
		assertEquals(a.getResources().getColor(R.color.row_current), ((ColorDrawable) row(1).getBackground()).getColor());
		assertTrue(s.isStopped());
		assertEquals(-1, list.getCurrentIndex());
	}

	@Test
	public void draggingTheSeekBarSeeks() {
		tap(0);
		SeekBar bar = a.findViewById(R.id.seekbar);
		// Two thirds of the track width inside the padding; over the track this seeks to about
		// 2000 ms, within 50, and 500 ms more play reaches about 2500.
		float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 2 / 3f;
		long t = SystemClock.uptimeMillis();
		// Down, move and up at the same point and time act as a drag to x.
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
			bar.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, bar.getHeight() / 2f, 0));
		}
		host.settle();
		assertEquals(2000, s.getPosition(), 50);
		assertEquals("0:02", text(R.id.time_current));
		run(500);
		assertEquals(2500, s.getPosition(), 50);
	}

	@Test
	public void shuffleTogglesIsKeptAndOrdersTheServicesList() throws Exception {
		tap(0);
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.PlaylistMode.SHUFFLE, s.getShuffleMode());
		List<Integer> order = s.getPlaylist().shuffleOrder;
		assertEquals(shown().shuffleOrder, order);
		assertEquals(0, (int) order.get(0));
		click(R.id.next);
		assertEquals((int) order.get(1), track());
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.PlaylistMode.SEQUENTIAL, s.getShuffleMode());
		menu(R.id.shuffle_mode_on);
		assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
		restart();
		assertEquals(Playlist.PlaylistMode.SHUFFLE, shown().playlistMode);
		assertEquals(Playlist.PlaylistMode.SHUFFLE, s.getShuffleMode());
		menu(R.id.shuffle_mode_off);
		restart();
		assertEquals(Playlist.PlaylistMode.SEQUENTIAL, s.getShuffleMode());
	}

	@Test
	public void repeatCyclesWithToastsAndTheMenuSetsIt() throws Exception {
		// Each tap advances OFF to ONE_TRACK to ALL_TRACKS to OFF, with the matching toast and
		// stored name.
		String[] toasts = {"Repeating current song", "Repeating all songs", "Repeat is off"};
		Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
		for (int i = 0; i < 3; i++) {
			click(R.id.indicator_repeat);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(modes[i], s.getRepeatMode());
			assertEquals(modes[i].name(), prefs().getString("REPEAT_MODE", null));
		}
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, s.getRepeatMode());
		restart();
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, s.getRepeatMode());
		menu(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, s.getRepeatMode());
		assertEquals("ONE_TRACK", prefs().getString("REPEAT_MODE", null));
	}

	@Test
	public void endOfTrackFollowsRepeatAndStopAfterCurrent() {
		menu(R.id.repeat_mode_single);
		tap(1);
		run(END);
		playing(1, "Evening Song");
		assertTrue(s.getPosition() < 500);
		menu(R.id.repeat_mode_off);
		run(END);
		playing(2, "Night Song");
		tap(3);
		run(END);
		assertTrue(s.isStopped());
		assertTrue(shows(R.id.play));
		menu(R.id.repeat_mode_all);
		tap(3);
		run(END);
		playing(0, "Morning Song");
		s.setStopAfterCurrent(true);
		run(END);
		assertTrue(s.isStopped());
		assertEquals(0, track());
	}

	@Test
	public void endOfTrackFollowsTheShuffleOrder() {
		menu(R.id.shuffle_mode_on);
		List<Integer> order = s.getPlaylist().shuffleOrder;
		tap(order.get(2));
		run(END);
		assertEquals((int) order.get(3), track());
		assertTrue(s.isPlaying());
		run(END);
		assertTrue(s.isStopped());
		menu(R.id.repeat_mode_all);
		tap(order.get(3));
		run(END);
		assertEquals((int) order.get(0), track());
		assertTrue(s.isPlaying());
	}

	@Test
	public void tappingThePausedRowResumesItAndAnotherRowStartsFromItsBeginning() {
		tap(0);
		run(1000);
		click(R.id.pause);
		int at = s.getPosition();
		tap(0);
		playing(0, "Morning Song");
		assertTrue(s.getPosition() >= at && s.getPosition() < at + 100);
		click(R.id.pause);
		tap(1);
		playing(1, "Evening Song");
		assertTrue(s.getPosition() < 100);
	}

	@Test
	public void aFailingSourceShowsItsErrorAsTheTitle() {
		// The failing source is the one track 3 plays from, so tapping it shows the exception's
		// message as the title and leaves the player stopped.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:8000/"), new IOException("stream down"));
		tap(0);
		tap(3);
		assertEquals("stream down", text(R.id.track_title));
		assertTrue(s.isStopped());
		assertTrue(shows(R.id.play));
		// Every later source lasts MEDIA_MILLIS and raises error 1 with extra -1004 at 500 ms, so
		// 600 ms after tapping, the title reads Error 1/-1004.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(AppHost.MEDIA_MILLIS, 0);
			info.scheduleErrorAtOffset(500, 1, -1004);
			return info;
		});
		tap(1);
		run(600);
		assertEquals("Error 1/-1004", text(R.id.track_title));
		assertTrue(s.isStopped());
	}
}

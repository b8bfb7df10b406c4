package com.alvinor.wassouf.aghanisouriamp3;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the items of a playlist with MediaPlayer: bundled files by asset descriptor, the others by
 * URL. It takes the actions START, PLAY, PAUSE, STOP, NEXT and PREVIOUS as intents, is bound through
 * {@link ServiceBinder}, and reports its state, track, text, position and errors as local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Player states; their names travel in the STATE_CHANGED broadcast.
	 */
	public enum State {
		Stopped, Preparing, Playing, Paused
	}

	private static final String ACTION = "com.alvinor.wassouf.aghanisouriamp3.audio.action.";
	private static final String EXTRA = "com.alvinor.wassouf.aghanisouriamp3.extra.";
	private static final String BROADCAST = "com.alvinor.wassouf.aghanisouriamp3.broadcast.";

	// The running service, for playlistLoaded and playlistExpanded.
	private static volatile AudioService instance;

	/** Position in milliseconds at which the next track started by PLAY begins. */
	public int resumePosition;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private Playlist playlist;
	private MediaPlayer player;
	private State state = State.Stopped;
	private boolean stopAfterCurrent;
	private String nowPlayingText = "";
	// The track the player holds, and where it starts once prepared.
	private AudioItem playerItem;
	private int playerIndex = -1;
	private int startPosition;
	// A PLAY waiting for the playlist manager to load its list.
	private String pendingPlaylistId;
	private int pendingTrackIndex = -1;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	@Override
	public void onDestroy() {
		instance = null;
		// Drops queued deliver runnables so none of them runs on the destroyed service.
		mainHandler.removeCallbacksAndMessages(null);
		releasePlayer();
		state = State.Stopped;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or action matches no branch and does nothing.
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			onPlay(intent);
		} else if (getPauseAction().equals(action)) {
			// PAUSE acts only while Playing; in Preparing it is ignored.
			if (state == State.Playing) {
				player.pause();
				setState(State.Paused);
			}
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getNextAction().equals(action)) {
			if (playlist != null) {
				playlist.next(Playlist.AdvanceMode.MANUAL);
				playCurrent();
			}
		} else if (getPreviousAction().equals(action)) {
			if (playlist != null) {
				playlist.previous();
				playCurrent();
			}
		}
		// START_NOT_STICKY: if the process is killed, the service is not restarted until a new
		// command arrives.
		return START_NOT_STICKY;
	}

	private void onPlay(Intent intent) {
		int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
		String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
		// The list is loaded only when an id and a loader are both given and the id differs from
		// the held list's. Otherwise the held list is used.
		if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
			// Ask the playlist manager for the list; playlistLoaded plays the track once it arrives.
			pendingPlaylistId = playlistId;
			pendingTrackIndex = index;
			try {
				loadIntent.send();
			} catch (PendingIntent.CanceledException e) {
				// Clearing the id cancels the wait; the leftover pendingTrackIndex is unused while
				// the id is null.
				pendingPlaylistId = null;
				broadcastError(e.toString());
			}
			return;
		}
		// PLAY resumes instead of restarting when paused and it names no track, or names the same
		// index still holding the same item. The item check catches a list whose order has
		// changed.
		if (state == State.Paused && (index < 0 || (index == playerIndex && playlist != null
				&& AudioItem.same(playlist.getItem(index), playerItem)))) {
			player.start();
			setState(State.Playing);
			return;
		}
		if (index >= 0 && playlist != null) {
			playlist.setCurrentIndex(index);
		}
		playCurrent();
	}

	/**
	 * Starts the playlist's current track from resumePosition, which is then reset.
	 */
	private void playCurrent() {
		// The old player is released first so only one exists. Its late callbacks are then dropped
		// by the mp != player checks.
		releasePlayer();
		AudioItem item = getCurrentItem();
		if (item == null) {
			setState(State.Stopped);
			return;
		}
		playerItem = item;
		playerIndex = playlist.getCurrentIndex();
		startPosition = resumePosition;
		resumePosition = 0;
		// Sent on every start, even when the same track restarts.
		send(newBroadcast("TRACK_CHANGED"));
		// Uses the title, else the location, else "". The text broadcast below goes out only when
		// the text changes.
		String text = item.title != null && item.title.length() > 0 ? item.title : item.location;
		if (text == null) {
			text = "";
		}
		if (!text.equals(nowPlayingText)) {
			nowPlayingText = text;
			Intent intent = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
			intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", text);
			send(intent);
		}
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				String folder = playlist.folder;
				// For example, folder "audio" and location "a.mp3" open "audio/a.mp3".
				String path = folder == null || folder.length() == 0 ? item.location : folder + "/" + item.location;
				AssetFileDescriptor afd = getAssets().openFd(path);
				try {
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					// MediaPlayer keeps its own reference to the descriptor, so it can be closed
					// once setDataSource returns.
					afd.close();
				}
			} else {
				player.setDataSource(item.location);
			}
			// Preparing is set before prepareAsync; onPrepared then moves the state to Playing.
			setState(State.Preparing);
			player.prepareAsync();
		} catch (Exception e) {
			releasePlayer();
			// The error follows the state: the screen clears its title on Stopped.
			setState(State.Stopped);
			broadcastError(e.getMessage() != null ? e.getMessage() : e.toString());
		}
	}

	private void stop() {
		releasePlayer();
		setState(State.Stopped);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Ignores callbacks from a player that has already been replaced.
		if (mp != player) {
			return;
		}
		mp.start();
		setState(State.Playing);
		// The seek comes after setState(Playing) because seekTo does nothing unless isPrepared.
		if (startPosition > 0) {
			seekTo(startPosition);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mp != player) {
			return;
		}
		// Stop-after-current applies to one completion only.
		if (stopAfterCurrent) {
			stopAfterCurrent = false;
			stop();
		} else if (playlist != null && playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
			playCurrent();
		} else if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
			playCurrent();
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (mp == player) {
			releasePlayer();
			setState(State.Stopped);
			broadcastError("Error " + what + "/" + extra);
		}
		// Returning true keeps MediaPlayer from also calling onCompletion after the error.
		return true;
	}

	private void setState(State newState) {
		// playerState is written even when the state is unchanged, so a newly set playlist gets
		// the current state.
		if (playlist != null) {
			playlist.playerState = newState;
		}
		if (newState == state) {
			return;
		}
		state = newState;
		Intent intent = newBroadcast("STATE_CHANGED");
		intent.putExtra(EXTRA + "STATE", newState.name());
		intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
		send(intent);
	}

	private void broadcastError(String message) {
		Intent intent = newBroadcast("ERROR");
		intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
		send(intent);
	}

	private static Intent newBroadcast(String name) {
		Intent intent = new Intent(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	private void send(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Called by the playlist manager (on its worker thread) when it has loaded a list.
	 */
	static void playlistLoaded(Playlist loaded) {
		deliver(loaded);
	}

	/**
	 * Called by the playlist manager (on its worker thread) when it has expanded a list.
	 */
	static void playlistExpanded(Playlist expanded) {
		deliver(expanded);
	}

	// Hands the list to the running service if it waits for that id, and plays the waiting track.
	private static void deliver(final Playlist p) {
		// Read once, so the service cannot turn null between the check and the post.
		final AudioService service = instance;
		if (service == null || p == null) {
			return;
		}
		// Posted to the main thread, so the playlist and player are touched only there, not on the
		// manager's worker thread.
		service.mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (service.pendingPlaylistId == null || !service.pendingPlaylistId.equals(p.id)) {
					return;
				}
				int index = service.pendingTrackIndex;
				// A waiting index of -1 checks item 0.
				if (p.getItem(index < 0 ? 0 : index) == null) {
					return; // This copy lacks the track: keep waiting for a full list.
				}
				service.pendingPlaylistId = null;
				service.playlist = p;
				// A negative index keeps the list's own current index.
				if (index >= 0) {
					p.setCurrentIndex(index);
				}
				service.playCurrent();
			}
		});
	}

	/*
	 * Actions.
	 */

	public String getPlayAction() {
		return ACTION + "PLAY";
	}

	public String getPauseAction() {
		return ACTION + "PAUSE";
	}

	public String getStopAction() {
		return ACTION + "STOP";
	}

	public String getNextAction() {
		return ACTION + "NEXT";
	}

	public String getPreviousAction() {
		return ACTION + "PREVIOUS";
	}

	/*
	 * State and playlist.
	 */

	public State getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == State.Playing;
	}

	public boolean isPaused() {
		return state == State.Paused;
	}

	public boolean isStopped() {
		return state == State.Stopped;
	}

	public boolean isPrepared() {
		return state == State.Playing || state == State.Paused;
	}

	public boolean isStreaming() {
		AudioItem item = getCurrentItem();
		// A live stream counts as streaming only while it is Playing.
		return state == State.Playing && item != null && item.type != null && item.type.isLiveStream();
	}

	public int getPosition() {
		// -1 when not Playing or Paused; in those two states player is non-null.
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	public void seekTo(int millis) {
		// A seek while Preparing is ignored; the start position is applied in onPrepared instead.
		if (isPrepared()) {
			player.seekTo(millis);
			Intent intent = newBroadcast("POSITION_CHANGED");
			intent.putExtra(EXTRA + "SEEK_POSITION", millis);
			send(intent);
		}
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Keeps the playlist object; playback goes on.
	 */
	public void setPlaylist(Playlist playlist) {
		// playerItem and playerIndex still describe the old list's track; the resume check in
		// onPlay compares items for that reason.
		this.playlist = playlist;
	}

	public AudioItem getCurrentItem() {
		return playlist != null ? playlist.getCurrentItem() : null;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public void setStopAfterCurrent(boolean stopAfterCurrent) {
		this.stopAfterCurrent = stopAfterCurrent;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.PlaylistMode getShuffleMode() {
		return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
	}
}

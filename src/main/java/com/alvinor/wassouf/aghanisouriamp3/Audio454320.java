package com.alvinor.wassouf.aghanisouriamp3;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Audio playlist screen.
 */
public class Audio454320 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemSelectedListener, AudioListAdapter.OnCreateItemContextMenuListener {
	/**
	 * Static, so it is shared by every instance of this screen in the process; useDarkTheme fills
	 * it on its first call and afterwards only returns the stored flag.
	 */
	private static AndromoActivity.CachedFlag sharedState = new AndromoActivity.CachedFlag();

	@Override
	protected final boolean useDarkTheme() {
		// Only the first call in the process asks ActivityConfig; every later call, from any
		// instance, returns the cached flag even if the config would now answer differently.
		if (!sharedState.initialized) {
			// The result depends only on whether ActivityConfig returns a value for this activity.
			sharedState.value = ActivityConfig.get(this) != null;
			sharedState.initialized = true;
		}
		return sharedState.value;
	}

	/**
	 * Index of this activity in the activity class names, or -1 if not found.
	 */
	int activityIndex = -1;

	/**
	 * Gets the String[] of class names for all AndromoActivity screens.
	 *
	 * @return String[] of class names for all AndromoActivity screens.
	 */
	@Override
	public final String[] getActivityClassNames() {
		// The array holds class names without the package; onCreate prefixes getPackageName() and
		// a dot before comparing each entry with this class's full name.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio454320_activity_title);
	}

	// PlayerControls background color.
	private int controlsColor;

	@Override
	protected final void setMainLayout() {
		// The layout must contain the music_controls stub, the recycler view and the ad container
		// that onCreate looks up by id.
		setContentView(R.layout.audio_main);
	}

	// Used for showing toasts without stacking them.
	private Toast statusToast = null;

	// Toolbar colors.
	private int primaryColor = -536870913;
	/**
	 * applyToolbarColors always sets this to the primary color first and then, when a toolbar
	 * theme exists, to that theme's secondary text color; until then both fields hold the same
	 * initial value.
	 */
	private int secondaryColor = -536870913;

	/**
	 * Obtained in onCreate before onStart registers any receiver, and used to register and
	 * unregister all three receivers of this screen.
	 */
	private LocalBroadcastManager broadcastManager;

	// Track index to start playing when the activity is launched with one.
	private int autoPlayTrack = -1;

	// Audio service related.
	private AudioService audioService;
	/**
	 * True from onServiceConnected until onServiceDisconnected or the unbind in onStop;
	 * playTrackAt binds again when it finds this false.
	 */
	private boolean serviceBound = false;
	/**
	 * Set when bindService is called and cleared only in onStop, so onStart does not issue a
	 * second bind while the first connection is still pending.
	 */
	private boolean serviceBinding = false;
	/**
	 * Non-null exactly while registered with broadcastManager: onStart creates and registers it,
	 * onStop unregisters it and sets it back to null.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set only by cacheServiceConnection; while it is null the cache menu actions start
	 * AudioCacheService with intents instead of direct calls, cache stop and reset-progress
	 * actions do nothing, and the cache status task reports no updates.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Mirrors the state of cacheServiceConnection: set on connect, cleared on disconnect.
	 */
	private boolean cacheServiceBound;

	// Service related: ringtone option.
	private SetRingtoneReceiver ringtoneReceiver;

	// Broadcast constants.
	private static final String SERVICE_BROADCAST_PLAYER = "com.alvinor.wassouf.aghanisouriamp3.broadcast."; // Broadcasts from AudioService.
	/**
	 * Every action name is the shared prefix plus a suffix; the filter built in onStart must list
	 * each action that AudioServiceReceiver compares against, or the receiver never sees it.
	 */
	private static final String SERVICE_POSITION_CHANGED = SERVICE_BROADCAST_PLAYER + "POSITION_CHANGED"; // The track play position has changed.
	private static final String SERVICE_TRACK_CHANGED = SERVICE_BROADCAST_PLAYER + "TRACK_CHANGED";
	private static final String SERVICE_NOW_PLAYING_TEXT_CHANGED = SERVICE_BROADCAST_PLAYER + "NOW_PLAYING_TEXT_CHANGED"; // Now playing text has changed.
	private static final String SERVICE_STATE_CHANGED = SERVICE_BROADCAST_PLAYER + "STATE_CHANGED"; // Media player state has changed.
	private static final String SERVICE_ERROR = SERVICE_BROADCAST_PLAYER + "ERROR"; // Error from service, message in intent extra.

	// Broadcast constants for ringtone set receiver.
	private static final String RINGTONE_BROADCAST = "com.alvinor.wassouf.aghanisouriamp3.SetRingtoneService.";
	/**
	 * Both actions are added to the ringtone receiver's filter in onStart.
	 */
	private static final String RINGTONE_SET = RINGTONE_BROADCAST + "RINGTONE_SET";
	private static final String RINGTONE_ERROR = RINGTONE_BROADCAST + "ERROR";

	/**
	 * Switches for the per-track context menu entries; buildContextMenu omits each disabled entry
	 * and onContextItemSelected checks the same flag again before acting on that group id.
	 */
	private boolean alarmMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean ringtoneMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * When true the options menu pins the share item to the action bar with its icon; when false
	 * the item is removed from the menu.
	 */
	private boolean shareActionEnabled = true;

	// Main list recycler view.
	protected RecyclerView recyclerView;
	/**
	 * Restores the scroll position saved under listIndex and reads the first fully visible row
	 * back in savePlaylistState.
	 */
	protected LinearLayoutManager layoutManager;

	// Playlist and cache status task.
	private Playlist playlist;
	/**
	 * Cancelled and cleared in onStop so no cache check keeps running for a stopped screen.
	 */
	private PlaylistLoadTask loadTask;
	/**
	 * Location of the last live stream whose info request failed; a later request for the same
	 * location shows empty info without fetching again. It is written from a posted runnable and
	 * kept across recreation under the LastBad7Html key.
	 */
	volatile String lastBadHtml;

	private static boolean firstLaunch = true;

	// Save/restore instance state.
	private boolean playlistIsExpandable;
	/**
	 * Cleared in onCreate; while true, the next refreshAdapter or service connection starts track
	 * 0 if the service is free.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Records that the refresh spinner was requested before refreshMenuItem existed;
	 * onCreateOptionsMenu shows the spinner when it finds this set, and it is saved across
	 * recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; it is set from the expandable flag in onCreate
	 * or restored from saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * Null until onCreateOptionsMenu runs with needRefreshAction set; both spinner methods check
	 * it before touching the action view.
	 */
	private MenuItem refreshMenuItem;

	// Getting track info.
	AudioItem pendingItem;
	/**
	 * True while the track info dialog is meant to be open; it is saved, and a restored true value
	 * makes onCreate skip the playlist age check and lets onPrepareDialog fill the dialog again.
	 */
	boolean showingTrackInfo;
	/**
	 * Background task fetching info for pendingItem; cancelled by the progress dialog's cancel
	 * listener and in onDestroy, and cleared by each result or error path.
	 */
	TrackInfoTask pendingTask;
	private View trackInfoView;
	/**
	 * Text shown by the track info dialog; showTrackInfo fills these fields, onSaveInstanceState
	 * stores them and onCreate restores them, so a recreated dialog shows the same values without
	 * a new request.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the info dialog; read from the live view in onSaveInstanceState and applied
	 * after the description is set in populateTrackInfoDialog.
	 */
	int trackInfoScrollY;

	/**
	 * Created on the thread that constructs the activity, so runnables posted to it by task
	 * callbacks run on the UI thread where dialogs may be changed.
	 */
	final private Handler handler = new Handler();

	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// PlaylistManager Service.
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheStatusNotifier cacheStatusNotifier;

	/*
	 * Activity Lifecycle
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Needed before onStart, which registers the receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(R.string.Audio454320_activity_title);
		}

		// The stub is replaced by the music_controls layout before any button lookup, so the play,
		// pause, seek and time views exist when listeners and colors are applied.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id the inflated layout already has, so the later R.id.music_controls
			// lookups find it.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			// If inflation yields no view the stub is hidden, so the screen keeps no empty
			// controls area.
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play and pause are kept in fields because setPlayPauseVisibility toggles them later; the
		// other buttons only need their click listener, which routes every click to onClick.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Recycler list view.
		recyclerView = ((RecyclerView) findViewById(R.id.recycler));
		// Declares that adapter changes do not change the RecyclerView's own size, so it does not
		// request a layout of itself for them.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Finds this class's position by comparing its full name with the package name, a dot and
		// each array entry; the index stays -1 when no entry matches. Example: with package
		// com.alvinor.wassouf.aghanisouriamp3 the entry Audio454320 matches. The index only feeds
		// the share fallback title.
		if (activityIndex == -1) {
			String[] classes = getActivityClassNames();
			String className = getClass().getName();
			String packagePrefix = getPackageName() + ".";
			for (int i = 0, len = classes.length; i < len; ++i) {
				if (className.equals(packagePrefix + classes[i])) {
					activityIndex = i;
					break;
				}
			}
		}

		// startFetchTask records that a restored info dialog or info request will need the current
		// playlist state, which turns off the playlist age check below.
		boolean startFetchTask = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			startFetchTask = showingTrackInfo;
			// The key spelling must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A saved pendingItem means an info request was running; the progress dialog restored
			// by the framework starts it again through onPrepareDialog.
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				startFetchTask = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// Going through setTrackTitle puts the last title back on screen before the service
			// reconnects and updatePlayerControls decides what to show.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// The AutoPlayTrack extra names the index to play once both the playlist and the
			// service are ready; -1, the default, means none.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		autoPlayPending = false;

		// When the manager is already loading or expanding, its broadcast will deliver the
		// playlist, so no second request is made and the playlist stays null until then.
		if (!Audio454320_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistIsExpandable = Playlist.isExpandable(this);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				// Example: a plain launch passes 86,400,000 ms, one day; a rotation with the info
				// dialog open or an info request pending passes 0 so the manager does not replace
				// the list under the dialog.
				long playlistAge = !showingTrackInfo && !startFetchTask ? DateUtils.DAY_IN_MILLIS : 0L; // milliseconds or zero to not check it
				loadPlaylist(playlistAge);

			} else {
				// A non-expandable playlist is built synchronously from the track files, titles,
				// descriptions and types arrays under the asset folder, with the modes read from
				// preferences, so the adapter can be filled at once.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.path = "Audio454320/playlist_880927_757457_454320";
				builder.pathType = Playlist.Builder.PathType.ASSETS;
				Resources res = getResources();
				builder.setTracks(res.getStringArray(R.array.Audio454320_track_files),
								res.getStringArray(R.array.Audio454320_track_titles),
								res.getStringArray(R.array.Audio454320_track_descriptions),
								res.getStringArray(R.array.Audio454320_track_types));
				builder.titleMode = Playlist.TitleMode.AUTOMATIC;
				builder.playlistMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshAdapter();
			}
		} else {
			// With no saved state the expandable flags are recomputed here; after a recreation the
			// restored values are kept.
			if (savedInstanceState == null) {
				playlistIsExpandable = Playlist.isExpandable(this);
				needRefreshAction = playlistIsExpandable;
			}
			// Only an expansion shows the refresh spinner; a load in progress does not.
			if (Audio454320_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}

		// Set the hardware buttons to control the music.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Banner ads.
		AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Passing -1 takes the foreground color from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * Applies foreground colors to the player controls.
	 *
	 * @param toolbarColorDefault Foreground color, or -1 to take it from the toolbar theme.
	 */
	private void applyToolbarColors(int toolbarColorDefault) {
		// With -1 and no toolbar theme, primaryColor keeps whatever value it already had.
		if (toolbarColorDefault == -1) {
			int toolbarResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarResId != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarResId));
			}
		} else {
			primaryColor = toolbarColorDefault;
		}

		// The secondary color starts equal to the primary one and is then taken from the toolbar
		// theme, with the primary color passed along as its fallback.
		secondaryColor = primaryColor;
		int toolbarResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarResId != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, toolbarResId), primaryColor);
		}

		ImageView imageView;

		// Main buttons, title and times use the primary color; the shuffle and repeat indicators
		// start in the secondary color, which updateShuffleButton and updateRepeatButton later
		// switch per mode.
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			// SRC_IN replaces the icon's color while keeping its alpha, so icons drawn in black
			// take the given color.
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	/**
	 * Applies the PlayerControls background color and the foreground colors.
	 *
	 * @param backgroundColor Background color, or -1 to keep the current one.
	 * @param foregroundColor Foreground color, or -1 to take it from the toolbar theme.
	 */
	@Override
	protected final void applyColors(int backgroundColor, int foregroundColor) {
		// -1 leaves both controlsColor and the layout background unchanged; since opaque white is
		// the int -1, it is treated as keep rather than as a color.
		if (backgroundColor != -1) {
			controlsColor = backgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(controlsColor);
			}
		}
		applyToolbarColors(foregroundColor);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Re-read on every start, so a change made in another screen applies after returning.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to AudioService, creating it if needed.
		if (!serviceBound && !serviceBinding) {
			// Set before bindService so a second onStart before the connection arrives does not
			// bind again.
			serviceBinding = true;
			Intent audioIntent = new Intent("com.alvinor.wassouf.aghanisouriamp3.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.alvinor.wassouf.aghanisouriamp3.extra.PLAYER_TYPE", 0);
			bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// AudioService broadcast receiver.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(SERVICE_STATE_CHANGED);
			intentFilter.addAction(SERVICE_NOW_PLAYING_TEXT_CHANGED);
			intentFilter.addAction(SERVICE_POSITION_CHANGED);
			intentFilter.addAction(SERVICE_TRACK_CHANGED);
			intentFilter.addAction(SERVICE_ERROR);
			// A filter only needs to contain every category an intent carries, so broadcasts with
			// or without the default category both match.
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// SetRingtoneService broadcast receiver.
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(RINGTONE_SET);
			intentFilter.addAction(RINGTONE_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		// PlaylistManager broadcast receiver.
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.alvinor.wassouf.aghanisouriamp3.Audio454320.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.alvinor.wassouf.aghanisouriamp3.Audio454320.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.alvinor.wassouf.aghanisouriamp3.Audio454320.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.alvinor.wassouf.aghanisouriamp3.Audio454320.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.alvinor.wassouf.aghanisouriamp3.Audio454320.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Refreshes the controls now; while the service is still connecting they show the idle
		// state until onServiceConnected calls this again.
		updatePlayerControls();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return from a stopped state the manager status decides: an expanded playlist is
		// expanded again and a saved one is loaded with a one-day maximum age; any other status
		// leaves the playlist alone.
		if (playlistIsExpandable) {
			AdManager.reset();
			PlaylistStatus status = Audio454320_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Runs on every pause, so scroll position, player state and current track are stored
		// before onStop or any recreation.
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		AdManager.setupAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saving is skipped while the manager is already saving or expanding; an expansion started
		// by expandPlaylist is asked to save afterwards.
		if (playlistIsExpandable && !Audio454320_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		// Unbinding, also of a bind still waiting for its connection, resets both flags so that
		// onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Unregistering here means no broadcast reaches a stopped screen; the fields are nulled so
		// onStart registers fresh receivers.
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so the next update looks them up again; a null seekBar also
		// ends the progress updater chain and makes position broadcasts do nothing.
		trackTitleView = null;
		seekBar = null;

		// Leaves progressWhenReady false, so a restart does not show a stale spinner unless
		// expansion is requested again.
		hideRefreshSpinner();
	}

	@Override
	protected void onDestroy() {
		// Cancels any info request and forgets its item before the activity goes away, so nothing
		// is restarted for it.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Only records the retain; the superclass result is returned unchanged.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Save the instance state.
	 *
	 * @param bundle Bundle to save the instance state in.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		// Track info may be loading via a background task.
		if (pendingItem != null) {
			// Written only when non-null; onCreate treats the key's presence as an info request
			// that must be restarted.
			bundle.putParcelable("GettingTrackInfo", pendingItem);
		}
		bundle.putString("LastBad7Html", lastBadHtml);

		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is shown; otherwise the key
		// is absent and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);

		bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	/*
	 * Playlist operations.
	 */

	/**
	 * Saves the current playlist to a file asynchronously.
	 */
	private void savePlaylistToFile() {
		// The playlist travels through the manager's shared slot rather than in the intent, so it
		// is set before the service is started.
		Intent intent = new Intent("com.alvinor.wassouf.aghanisouriamp3.Audio454320.PlaylistManager.action.SAVE", null, this, Audio454320_PlaylistManager.class);
		intent.putExtra("com.alvinor.wassouf.aghanisouriamp3.PlaylistManager.extra.FILENAME", "Audio454320_playlist.json");
		Audio454320_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Starts the PlaylistManager service to expand the playlist.
	 */
	private void expandPlaylist() {
		// The application context gives the intent its target component.
		Intent intent = new Intent("com.alvinor.wassouf.aghanisouriamp3.Audio454320.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio454320_PlaylistManager.class);

		// The shared playlist here carries the path, title mode, modes and owner but no tracks;
		// the tracks reach the manager as the resource ids put in the extras below.
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.path = "Audio454320/playlist_880927_757457_454320";
		builder.titleMode = Playlist.TitleMode.AUTOMATIC;
		builder.playlistMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio454320_PlaylistManager.setSharedPlaylist(builder.build());

		// File, title and description resource IDs are used to expand the playlist.
		intent.putExtra("com.alvinor.wassouf.aghanisouriamp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio454320_track_files);
		intent.putExtra("com.alvinor.wassouf.aghanisouriamp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio454320_track_titles);
		intent.putExtra("com.alvinor.wassouf.aghanisouriamp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio454320_track_descriptions);
		intent.putExtra("com.alvinor.wassouf.aghanisouriamp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio454320_track_types);
		intent.putExtra("com.alvinor.wassouf.aghanisouriamp3.PlaylistManager.extra.FILENAME", "Audio454320_playlist.json");
		// Asks the manager to write the expanded list to the same JSON file that loadPlaylist
		// names.
		intent.putExtra("com.alvinor.wassouf.aghanisouriamp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The spinner stays until a PLAYLIST_EXPANDED broadcast, an ERROR_EXPANDING status, or
		// onStop.
		showRefreshSpinner();
	}

	/**
	 * Fill the adapter with this list information.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		// The adapter is created once with this activity as context and both listeners; afterwards
		// it only receives the new playlist.
		if (adapter == null) {
			adapter = new AudioListAdapter(this, this, this, playlist);
			recyclerView.setAdapter(adapter);
		} else {
			AudioListAdapter recyclerAdapter = (AudioListAdapter) adapter;
			if (recyclerAdapter != null) {
				recyclerAdapter.setPlaylist(playlist);
			}
		}

		// These are the activity's own preferences, separate from the file returned by getPrefs;
		// the stored listIndex defaults to 0 and is restored on every refresh.
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Auto play runs only when both the playlist and the service exist; otherwise
		// onServiceConnected handles it. A requested track starts only if the service is stopped,
		// or paused on another playlist. Example: AutoPlayTrack 3 with the service paused on this
		// same playlist leaves it paused and just clears the request.
		if (playlist != null && audioService != null) {
			boolean samePlaylist;
			if (autoPlayTrack >= 0) {
				samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without a pending request there is nothing to start, and autoPlayPending is left
				// as it is.
				if (!autoPlayPending) {
					return;
				}
				samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/*
	 * Events from the list adapter.
	 */

	@Override
	public final void onItemSelected(int index) {
		// Negative indexes are ignored.
		if (index < 0) {
			return;
		}
		playTrackAt(index);
	}

	/**
	 * Starts playing a track of the playlist.
	 *
	 * @param trackIndex Index of the track to play.
	 */
	private void playTrackAt(int trackIndex) {
		// The item check below reads the adapter's playlist, which refreshAdapter and
		// onServiceConnected keep pointing at the activity's playlist.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		// Nothing is sent unless the index resolves to an item and the service is connected.
		AudioListAdapter recyclerAdapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem selectedItem = null;
		if (recyclerAdapter != null && recyclerAdapter.playlist != null) {
			selectedItem = recyclerAdapter.playlist.getItem(trackIndex);
		}
		if (selectedItem != null) {
			if (audioService != null) {
				// The service gets this playlist, a zero resumePosition and stop-after-current off
				// before the play intent is sent.
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				audioService.setStopAfterCurrent(false);

				// The play request is a start command carrying the track index; startService also
				// keeps the service started beyond this binding.
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.alvinor.wassouf.aghanisouriamp3.extra.TRACK_INDEX", trackIndex);
				startService(intent);

				// Clearing trackTitleView makes the next setTrackTitle look the view up again.
				trackTitleView = null;
				// The bind branch runs only after onServiceDisconnected cleared serviceBound;
				// otherwise the controls are refreshed at once.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlayerControls();
				}
			}
		}
	}

	/**
	 * Shared preferences for this activity.
	 *
	 * @return Shared preferences for this activity.
	 */
	private SharedPreferences getPrefs() {
		// A named preferences file, separate from getPreferences, holding the REPEAT_MODE and
		// PLAYLIST_MODE names.
		return getSharedPreferences("com.alvinor.wassouf.aghanisouriamp3.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Set repeat mode.
	 *
	 * @param mode Repeat mode.
	 * @param toastMsg Toast message or null.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
		// The mode goes to the service, the activity's playlist, the indicator and preferences in
		// that order; getRepeatMode later reads the stored name back.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatButton(mode);

		// Save the last selected REPEAT Mode.
		SharedPreferences pref = getPrefs();
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				// Stored as the enum constant's name, which valueOf parses back; a stored name
				// that no longer matches a constant makes valueOf throw.
				editor.putString("REPEAT_MODE", mode.name());
				// commit writes before returning, so the next getRepeatMode sees the new mode.
				editor.commit();
			}
		}

		if (toastMsg != null && toastMsg.length() > 0) {
			showStatusToast(toastMsg);
		}
	}

	/**
	 * Set shuffle mode.
	 *
	 * @param mode Shuffle mode.
	 * @param toastMsg Toast message or null.
	 */
	private void setShuffleMode(Playlist.PlaylistMode mode, String toastMsg) {
		// Shuffling the activity's playlist builds its shuffle order first, so the service's
		// playlist can copy it below.
		if (playlist != null) {
			playlist.playlistMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist p = null;
		if (audioService != null) {
			p = audioService.getPlaylist();
		}
		// The service's playlist gets the same order when its size matches, else it shuffles on
		// its own. Example: a 10-item service list and a 10-entry order are copied; an order of 9
		// entries forces p.shuffle(). A null or empty items list on the service side also accepts
		// the copy.
		if (p != null) {
			p.playlistMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE) {
				boolean copyShuffleList = false;
				if (playlist != null) {
					copyShuffleList = true; // False if the shuffle order size does not match.
					Playlist activeList = playlist;
					if (activeList == null || activeList.shuffleOrder == null) {
						copyShuffleList = false;
					} else if (p.items != null && p.items.size() != 0 && activeList.shuffleOrder.size() != p.items.size()) {
						copyShuffleList = false;
					}
				}
				if (copyShuffleList) {
					// A new ArrayList, so later changes to either order do not affect the other.
					p.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
				} else {
					p.shuffle();
				}
			}
		}
		updateShuffleButton(mode);

		// Save the last selected SHUFFLE Mode.
		SharedPreferences pref = getPrefs();
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMsg != null && toastMsg.length() > 0) {
			showStatusToast(toastMsg);
		}
	}

	/**
	 * Gets the repeat mode.
	 *
	 * @return The repeat mode.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// Preferences win: the stored name, or OFF when none is stored. The playlist and the
		// service are consulted only if getPrefs returns null.
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			String storedName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(storedName);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Gets the playlist mode.
	 *
	 * @return The playlist mode.
	 */
	private Playlist.PlaylistMode getShuffleMode() {
		// Same lookup as getRepeatMode, with SEQUENTIAL as the stored default.
		Playlist.PlaylistMode playlistMode = null;

		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			String storedName = preferences.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name());
			playlistMode = Playlist.PlaylistMode.valueOf(storedName);
		}
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.playlistMode;
			} else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			} else {
				playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	private void savePlaylistState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0; // Nothing visible so start from top for next visit.
			}
			// Writes listIndex for refreshAdapter, plus the player state name and current index
			// when a playlist exists.
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor;
			if (preferences != null) {
				editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						String value = playlist.playerState.name();
						editor.putString("playerState", value);
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/*
	 * Activity Menu
	 */

	/**
	 * Creates the options menu.
	 *
	 * @param menu Menu to fill.
	 *
	 * @return Boolean indicating whether the menu should be shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is shown in the action bar rather than the overflow.
		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// refreshMenuItem is captured here so a spinner request made before the menu existed,
		// recorded in progressWhenReady, is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateCommonOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the stored modes each time the menu opens, so
		// changes made with the indicator buttons show up.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.PlaylistMode shuffleMode = getShuffleMode();
				int id = shuffleMode == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem subItem = subMenu.findItem(id);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Any mode other than ALL_TRACKS and ONE_TRACK checks the off entry.
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					default:
						break;
				}
				MenuItem subItem = subMenu.findItem(id);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * This hook is called whenever an item in your options menu is selected.
	 *
	 * @param item Item selected.
	 *
	 * @return Boolean indicating whether event was handled or not.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// Shuffle entries leave handled false, so the superclass also sees them; repeat
			// entries count as handled only when a playlist exists.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// Share text prefers the service's now-playing text and, for a URL item, its location;
			// without a prepared service it describes the playlist's current item; with neither it
			// uses the screen title. Example: now-playing text T with a URL item gives the
			// listening_to text for T, a space and the location.
			case R.id.share:
				String shareText = "";
				if (audioService != null && audioService.isPrepared()) {
					String nowPlaying = audioService.getNowPlayingText();
					// The no_track placeholder is excluded from the shared text.
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.isUrl()) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}
						shareText = shareText + item2.location;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// buildNowPlayingText already wraps its result in listening_to, and returns
					// empty when the item has nothing to show.
					shareText = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					String appName = ActivityTitles.getTitle(this, activityIndex);
					shareText = getString(R.string.listening_to, appName);
				}

				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(share);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			// Saves the scroll position before the playlist is expanded again from resources.
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				handled = true;
				break;
			default:
				break;
		}
		if (handled) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Checks that AudioService is bound and is using this activity's playlist.
	 *
	 * @return boolean True if AudioService is bound and the playlists are the same.
	 */
	private boolean isPlayingCurrentPlaylist() {
		// isSameAs, not object identity, decides; the receivers, seek bar and prev/next buttons
		// all use this as their gate.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/*
	 * Activity Context Menu
	 */

	@Override
	public final void buildContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}
		AudioItem selectedItem = playlist.getItem(trackIndex);
		if (selectedItem != null) {
			menu.setHeaderTitle(selectedItem.title);
			// Each entry carries its action in the group id and the track index in the item id,
			// which onContextItemSelected reads back. The info entry is added only when the item
			// exists.
			menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry is offered only when hasTelephony reports a phone type.
		if (ringtoneMenuEnabled && hasTelephony()) {
			menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AudioItem selectedItem;
		// The item id is the track index set by buildContextMenu; INVALID_POSITION goes straight
		// to the superclass.
		int index = item.getItemId();
		if (index == AdapterView.INVALID_POSITION) {
			return super.onContextItemSelected(item);
		}
		Intent intent;
		switch (item.getGroupId()) {
			case 6: // Show track info.
				if (playlist == null) {
					break;
				}
				selectedItem = playlist.getItem(index);
				if (selectedItem != null) {
					boolean fromURL = selectedItem.type.isLiveStream();
					// Setting pendingItem and showing dialog 3 starts the info request, since
					// onPrepareDialog launches the task for pendingItem.
					pendingItem = selectedItem;
					showDialog(3); // ProgressDialog.
				}
				break;
			case 1: // Set as Ringtone.
				if (ringtoneMenuEnabled) {
					// When system settings can be written, the storage permission is the only step
					// left; otherwise the settings screen is requested first and onActivityResult
					// continues the chain.
					if (canWriteSettings()) {
						requestStoragePermissionThenSet(1, index);
					} else {
						requestSettingsPermissionThenSet(1, index);
					}
				}
				break;
			case 2: // Set as Notification Sound.
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionThenSet(2, index);
					} else {
						requestSettingsPermissionThenSet(2, index);
					}
				}
				break;
			case 3: // Set as Alarm Sound.
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionThenSet(3, index);
					} else {
						requestSettingsPermissionThenSet(3, index);
					}
				}
				break;
			case 4: // Share.
				intent = null;
				if (shareMenuEnabled) {
					if (playlist != null) {
						selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							String shareText = buildNowPlayingText(selectedItem);
							if (shareText.length() == 0) {
								String appName = ActivityTitles.getTitle(this, activityIndex);
								shareText = getString(R.string.listening_to, appName);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 11: // Download to cache and play.
				if (playlist != null) {
					selectedItem = playlist.getItem(index);
					// Only cacheable, non-live items can be downloaded.
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
						// The play intent is wrapped in a PendingIntent handed to the cache
						// service with the download, together with a second PendingIntent that
						// loads the playlist file; each gets its own RequestCodes.next() code.
						int autoPlayRequestCode = RequestCodes.next();
						Playlist autoPlayPlaylist = playlist;
						String autoPlayTitle = selectedItem.title;
						intent = new Intent("com.alvinor.wassouf.aghanisouriamp3.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.alvinor.wassouf.aghanisouriamp3.extra.TRACK_INDEX", index);
						intent.putExtra("com.alvinor.wassouf.aghanisouriamp3.extra.PLAYER_TYPE", 0);
						if (autoPlayPlaylist != null) {
							intent.putExtra("com.alvinor.wassouf.aghanisouriamp3.extra.PLAYLIST_ID", autoPlayPlaylist.id);
						}
						intent.putExtra("com.alvinor.wassouf.aghanisouriamp3.extra.PLAYLIST_MANAGER_PREFIX", Audio454320_PlaylistManager.getActionPrefix());
						if (autoPlayTitle != null && !autoPlayTitle.isEmpty()) {
							intent.putExtra("com.alvinor.wassouf.aghanisouriamp3.extra.TITLE", autoPlayTitle);
						}
						Intent playlistLoadIntent = Audio454320_PlaylistManager.createLoadIntent(this, "Audio454320_playlist.json");
						PendingIntent loadIntent;
						loadIntent = PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0);
						intent.putExtra("com.alvinor.wassouf.aghanisouriamp3.extra.PLAYLIST_LOAD_INTENT", loadIntent);
						PendingIntent pendingIntent = PendingIntent.getService(this, autoPlayRequestCode, intent, 0);
						if (pendingIntent != null) {
							// A bound cache service is called directly; otherwise a DOWNLOAD
							// intent with the same location and autoplay intent starts the
							// service.
							if (audioCacheService != null) {
								String localPath = selectedItem.location;
								audioCacheService.startDownload(localPath, false, true, pendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.alvinor.wassouf.aghanisouriamp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.alvinor.wassouf.aghanisouriamp3.extra.FROM_URI", selectedItem.location);
								downloadIntent.putExtra("com.alvinor.wassouf.aghanisouriamp3.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.alvinor.wassouf.aghanisouriamp3.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12: // Save audio to cache.
				if (playlist != null) {
					selectedItem = playlist.getItem(index);
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							String localPath = selectedItem.location;
							audioCacheService.download(localPath);
						} else {
							intent = new Intent("com.alvinor.wassouf.aghanisouriamp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.alvinor.wassouf.aghanisouriamp3.extra.FROM_URI", selectedItem.location);
							intent.putExtra("com.alvinor.wassouf.aghanisouriamp3.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13: // Stop audio save to cache.
				if (playlist != null && audioCacheService != null) {
					selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						AudioCacheService cacheService = audioCacheService;
						String originalPath = selectedItem.location;
						if (cacheService.cacheMap != null && originalPath != null && originalPath.length() > 0) {
							CacheItem.CacheStatus status = cacheService.cacheMap.getStatus(originalPath);
							// Only a queued or downloading entry is cancelled; the cancel goes to
							// FileDownloader with the location, a timestamp and the current cache
							// file name.
							if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
								intent = new Intent("com.alvinor.wassouf.aghanisouriamp3.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
								intent.putExtra("com.alvinor.wassouf.aghanisouriamp3.extra.FROM_URI", originalPath);
								intent.putExtra("com.alvinor.wassouf.aghanisouriamp3.extra.TIMESTAMP", System.currentTimeMillis());
								intent.putExtra("com.alvinor.wassouf.aghanisouriamp3.extra.AUDIO_CACHE_FILENAME", cacheService.currentFile);
								cacheService.startService(intent);
							}
						}
					}
				}
				break;
			case 14: // Play from here.
				playTrackAt(index);
				break;
			case 15: // Play from here.
				playTrackAt(index);
				break;
			case 16: // Pause.
				if (audioService != null) {
					// Pause and stop act only when the chosen row is the current track of the
					// playlist the service is playing.
					boolean isCurrentTrack = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (isCurrentTrack) {
						audioService.resumePosition = 0;
						audioService.setStopAfterCurrent(false);
						Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(audioIntent);
					}
				}
				break;
			case 17: // Stop.
				if (audioService != null) {
					boolean isCurrentTrack = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (isCurrentTrack) {
						audioService.resumePosition = 0;
						audioService.setStopAfterCurrent(false);
						Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(audioIntent);
					}
				}
				break;
			case 18: // Reset start point.
				if (audioService != null && playlist != null) {
					boolean updated = false;
					// The stored progress for the item is reset to 0; for the current track the
					// player also seeks to 0. The rows are redrawn only if something was reset.
					boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (isCurrentTrack) {
						audioService.resumePosition = 0;
						audioService.setStopAfterCurrent(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemKey(index), 0);
						}
						updated = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getItemKey(index), 0);
						updated = true;
					}
					if (updated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19: // Delete audio from cache.
				if (playlist != null) {
					selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						if (audioCacheService != null) {
							String localPath = selectedItem.location;
							audioCacheService.deleteCachedFile(localPath);
						} else {
							intent = new Intent("com.alvinor.wassouf.aghanisouriamp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.alvinor.wassouf.aghanisouriamp3.extra.FROM_URI", selectedItem.location);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Every known group consumes the event, even when its conditions were not met.
		return true;
	}

	/**
	 * Requests WRITE_EXTERNAL_STORAGE if needed and then sets the ringtone, etc.
	 *
	 * @param type Pending permission type.
	 * @param index Index of the audio item in playlist.
	 */
	private void requestStoragePermissionThenSet(int type, final int index) {
		// Type and index are kept in fields because the permission dialog and request are
		// asynchronous; they are cleared once the request ends in a set, a refusal or a cancel.
		pendingPermissionType = type;
		this.pendingTrackIndex = index;
		int permissionStatus = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog appears when the system reports the user refused before; its OK
			// button repeats the request with the same code.
			boolean shouldRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (shouldRationale) {
				DialogInterface.OnClickListener dialogClick = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the pending type, so
								// onRequestPermissionsResult knows which sound to set.
								ActivityCompat.requestPermissions(Audio454320.this,
										new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener dialogCancel = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				};
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, dialogClick, dialogCancel);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// Permission already granted: the type maps straight to the RingtoneManager type and
			// the pending fields are cleared.
			switch (type) {
				case 1: // Ringtone.
					setRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2: // Notification Sound.
					setRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3: // Alarm Sound.
					setRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Shows a permission dialog.
	 *
	 * @param message Message.
	 * @param positiveListener OnClickListener.
	 * @param cancelListener OnCancelListener.
	 */
	private void showPermissionDialog(String message,
																		DialogInterface.OnClickListener positiveListener,
																		final DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, positiveListener);
		// Both buttons share one listener, which tells them apart by its which argument; the
		// negative button clears the pending request.
		builder.setNegativeButton(android.R.string.cancel, positiveListener);
		// Dismissing with back or an outside touch calls the cancel listener, which also clears
		// the pending request.
		android.support.v7.app.AlertDialog alertDialog = builder.setOnCancelListener(cancelListener).create();
		alertDialog.show();
	}

	/**
	 * Sets the pending ringtone, etc. after a permission request.
	 *
	 * @param requestCode Permission type.
	 * @param permissions String[] of permissions.
	 * @param grantResults int[] of results.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: // Ringtone.
				// An empty result array sets nothing; only a granted first permission sets the
				// sound for pendingTrackIndex.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2: // Notification Sound.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3: // Alarm Sound.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Cleared after every result, including codes handed to the superclass.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Pending ringtone request: the group id 1, 2 or 3 and the track index, each -1 when none is
	 * pending.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Asks to open the write settings screen before setting a ringtone, etc.
	 *
	 * @param type Pending permission type.
	 * @param index Pending track index.
	 */
	private void requestSettingsPermissionThenSet(int type, final int index) {
		pendingPermissionType = type;
		this.pendingTrackIndex = index;
		DialogInterface.OnClickListener dialogClick = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Opens the system screen where the user grants write-settings to this
						// package; onActivityResult receives request code 50 when it closes.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI must name this app so the screen opens on its entry.
						intent.setData(Uri.parse("package:com.alvinor.wassouf.aghanisouriamp3"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener dialogCancel = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		};
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, dialogClick, dialogCancel);
	}

	/**
	 * Checks whether system settings can be written. Always true before API level 23.
	 *
	 * @return boolean If permission granted.
	 */
	private boolean canWriteSettings() {
		// The write-settings check exists from API level 23.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/*
	 * Track info.
	 */

	/**
	 * Display track info dialog.
	 *
	 * @param callbackAudioItem The AudioItem the info was requested for.
	 * @param trackProperties The Track with the extracted info.
	 */
	void showTrackInfo(final AudioItem callbackAudioItem, final Track trackProperties) {
		pendingTask = null;
		pendingItem = null;
		if (handler == null) {
			return;
		}
		// Dialog work is posted to handler, so it runs on the thread that created the activity
		// whichever thread delivers the callback.
		handler.post(new Runnable() {
			@Override
			public final void run() {
				// Removing dialog 3 drops it from the managed dialogs, so it is not restored after
				// a recreation.
				removeDialog(3);
				// Listener statistics are shown only for a live stream's real result, not for the
				// shared empty track.
				if (trackProperties != null && trackProperties != Track.empty() && callbackAudioItem.type.isLiveStream()) {
					String newLine = System.getProperty("line.separator");
					if (trackProperties.getStreamTitle().length() > 0) {
						// Example: item title Radio and stream title Song give Radio, two line
						// separators, then Song.
						trackInfoTitle = callbackAudioItem.title + newLine + newLine + trackProperties.getStreamTitle();
					} else {
						trackInfoTitle = callbackAudioItem.title;
					}
					// A nonzero online value selects the online text.
					int resId = trackProperties.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
					String status = getString(resId);
					// Five lines: status, current and unique listeners, peak, maximum, then
					// bitrate, each formatted by its string resource.
					trackInfoShoutcast = new StringBuilder()
							.append(status).append(newLine)
							.append(getString(R.string.metadata_current_listeners, trackProperties.listeners, trackProperties.uniqueListeners)).append(newLine)
							.append(getString(R.string.metadata_peak_listeners, trackProperties.peakListeners)).append(newLine)
							.append(getString(R.string.metadata_max_listeners, trackProperties.maxListeners)).append(newLine)
							.append(getString(R.string.metadata_bitrate, trackProperties.bitrate))
							.toString();
				} else {
					trackInfoTitle = callbackAudioItem.title;
					trackInfoShoutcast = "";
				}
				// A file's own tags give artist, album and year; a stream's status page has none.
				Track tags = trackProperties != null ? trackProperties : Track.empty();
				trackInfoArtist = tags.artist;
				trackInfoAlbum = tags.album;
				trackInfoYear = tags.year;
				trackInfoDescription = callbackAudioItem.description;
				// Resets the scroll offset so the new dialog opens at its top.
				resetTrackInfoView();

				// Show track info dialog.
				showingTrackInfo = true;
				// Dialog 2 is created by onCreateDialog and filled from these fields by
				// onPrepareDialog.
				showDialog(2);
			}
		});
	}

	/**
	 * Checks that a location is not the last one that failed.
	 *
	 * @param audioFilenameOrURL Location to check.
	 *
	 * @return boolean True if not the last failed location.
	 */
	private boolean isNewTrackInfo(String audioFilenameOrURL) {
		// null counts as not new, so an item without a location gets the empty-info result.
		return audioFilenameOrURL != null && !audioFilenameOrURL.equals(lastBadHtml);
	}

	/*
	 * Dialogs
	 */

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case 2: // Track Info Dialog.
				// The view is inflated when the dialog is first created; its rows are filled in
				// onPrepareDialog on every show.
				populateTrackInfoLayout();
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int whichButton) {
								// Both closing paths clear showingTrackInfo so a recreated
								// activity does not show the dialog again.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3: { // Progress Dialog.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling with a task running cancels the task and removes the dialog;
						// without a task the dialog just closes.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// A dialog 2 shown without info state is left as created.
				if (!showingTrackInfo || trackInfoView == null) {
					return;
				}
				populateTrackInfoDialog();
				break;
			case 3:
				// Each show of the progress dialog starts the request for pendingItem:
				// ShoutcastInfoTask for live streams, AssetTrackInfoTask for assets and
				// RemoteTrackInfoTask for everything else.
				AudioItem callbackAudioItem = pendingItem;
				if (callbackAudioItem != null) {
					if (callbackAudioItem.type.isLiveStream()) {
						final String contentLocation = callbackAudioItem.location;
						// A stream whose last request failed skips the network and shows the info
						// dialog with Track.empty().
						if (isNewTrackInfo(contentLocation)) {
							final TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
								@Override
								public void setFinalResult(final AudioItem ignored, final Track trackProperties) {
									// The callback passes the captured item, not its own item
									// argument, to showTrackInfo.
									showTrackInfo(callbackAudioItem, trackProperties);
								}

								@Override
								public void showErrorResult(final AudioItem ignored, final Exception ex) {
									pendingTask = null;
									pendingItem = null;
									if (handler == null) {
										return;
									}
									handler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(3);
											if (isNewTrackInfo(contentLocation)) {
												// Remembering the failed location makes the next
												// request for it show empty info at once.
												lastBadHtml = contentLocation;
											}
										}
									});
								}
							};
							ShoutcastInfoTask infoTask = new ShoutcastInfoTask(callback);
							pendingTask = infoTask;
							infoTask.execute(callbackAudioItem.location);
						} else {
							showTrackInfo(callbackAudioItem, Track.empty());
						}
					} else {
						final TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
							@Override
							public void setFinalResult(final AudioItem ignored, final Track trackProperties) {
								showTrackInfo(callbackAudioItem, trackProperties);
							}

							@Override
							public void showErrorResult(final AudioItem ignored, final Exception ex) {
								pendingTask = null;
								pendingItem = null;
								if (handler == null) {
									return;
								}
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
									}
								});
							}
						};
						if (callbackAudioItem.isAsset()) {
							AssetTrackInfoTask infoTask = new AssetTrackInfoTask(callback);
							pendingTask = infoTask;
							try {
								String filePath = callbackAudioItem.location;
								// Asset paths are relative to the playlist folder when it is set;
								// a rotation restores this dialog before the playlist is loaded
								// again, so the folder the list is built with stands in.
								String folderPath = playlist != null ? playlist.folder : "Audio454320/playlist_880927_757457_454320";
								if (folderPath != null) {
									if (!"".equals(folderPath)) {
										// Example: folder
										// Audio454320/playlist_880927_757457_454320 and file a.mp3
										// give that folder, a slash, then a.mp3; an empty folder
										// leaves the file path as it is.
										filePath = folderPath + "/" + filePath;
									}
								}
								// openFd works only on assets stored uncompressed; any IOException
								// clears the request and removes the progress dialog.
								AssetFileDescriptor afd = getAssets().openFd(filePath);
								infoTask.execute(afd);
							} catch (IOException ex) {
								ex.printStackTrace();
								pendingTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(3);
										}
									});
								}
							}
						} else {
							// Remote, non-live items are read from their location by
							// RemoteTrackInfoTask.
							RemoteTrackInfoTask infoTask = new RemoteTrackInfoTask(callback);
							pendingTask = infoTask;
							infoTask.execute(callbackAudioItem.location);
						}
					}
				} else if (handler != null) {
					// With no pending item, such as a progress dialog restored without one, the
					// dialog is removed.
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
						}
					});
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Inflates the track info view.
	 */
	void populateTrackInfoLayout() {
		LayoutInflater factory = LayoutInflater.from(this);
		// Inflated without a parent because the dialog supplies the container.
		trackInfoView = factory.inflate(R.layout.audio_track_info, null);
	}

	/**
	 * Fills the track info view from the trackInfo fields, hiding the fields that have no value.
	 */
	void populateTrackInfoDialog() {
		String text;
		TextView infoView;

		// Title.
		infoView = (TextView) trackInfoView.findViewById(R.id.title_text);
		if (infoView != null) {
			// The title row always shows, falling back to track_has_no_title when the title is
			// null or empty.
			if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
				text = trackInfoTitle;
			} else {
				text = getString(R.string.track_has_no_title);
			}
			infoView.setText(text);
		}

		// Artist.
		View headingView = trackInfoView.findViewById(R.id.artist_heading);
		View lineView = trackInfoView.findViewById(R.id.artist_line);
		infoView = (TextView) trackInfoView.findViewById(R.id.artist_text);
		// Each optional row's heading, separator line and text are shown together when the value
		// is non-empty and hidden together otherwise.
		if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
			if (headingView != null) {
				headingView.setVisibility(View.VISIBLE);
			}
			if (lineView != null) {
				lineView.setVisibility(View.VISIBLE);
			}
			if (infoView != null) {
				infoView.setText(trackInfoArtist);
				infoView.setVisibility(View.VISIBLE);
			}
		} else {
			if (headingView != null) {
				headingView.setVisibility(View.GONE);
			}
			if (lineView != null) {
				lineView.setVisibility(View.GONE);
			}
			if (infoView != null) {
				infoView.setVisibility(View.GONE);
			}
		}

		// Album.
		headingView = trackInfoView.findViewById(R.id.album_heading);
		lineView = trackInfoView.findViewById(R.id.album_line);
		infoView = (TextView) trackInfoView.findViewById(R.id.album_text);
		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
			if (headingView != null) {
				headingView.setVisibility(View.VISIBLE);
			}
			if (lineView != null) {
				lineView.setVisibility(View.VISIBLE);
			}
			if (infoView != null) {
				infoView.setText(trackInfoAlbum);
				infoView.setVisibility(View.VISIBLE);
			}
		} else {
			if (headingView != null) {
				headingView.setVisibility(View.GONE);
			}
			if (lineView != null) {
				lineView.setVisibility(View.GONE);
			}
			if (infoView != null) {
				infoView.setVisibility(View.GONE);
			}
		}

		// Year.
		headingView = trackInfoView.findViewById(R.id.year_heading);
		lineView = trackInfoView.findViewById(R.id.year_line);
		infoView = (TextView) trackInfoView.findViewById(R.id.year_text);
		if (trackInfoYear != null && trackInfoYear.length() > 0) {
			if (headingView != null) {
				headingView.setVisibility(View.VISIBLE);
			}
			if (lineView != null) {
				lineView.setVisibility(View.VISIBLE);
			}
			if (infoView != null) {
				infoView.setText(trackInfoYear);
				infoView.setVisibility(View.VISIBLE);
			}
		} else {
			if (headingView != null) {
				headingView.setVisibility(View.GONE);
			}
			if (lineView != null) {
				lineView.setVisibility(View.GONE);
			}
			if (infoView != null) {
				infoView.setVisibility(View.GONE);
			}
		}

		// Shoutcast.
		headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
		lineView = trackInfoView.findViewById(R.id.shoutcast_line);
		infoView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
		if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
			if (headingView != null) {
				headingView.setVisibility(View.VISIBLE);
			}
			if (lineView != null) {
				lineView.setVisibility(View.VISIBLE);
			}
			if (infoView != null) {
				infoView.setText(trackInfoShoutcast);
				infoView.setVisibility(View.VISIBLE);
			}
		} else {
			if (headingView != null) {
				headingView.setVisibility(View.GONE);
			}
			if (lineView != null) {
				lineView.setVisibility(View.GONE);
			}
			if (infoView != null) {
				infoView.setVisibility(View.GONE);
			}
		}

		// Description.
		headingView = trackInfoView.findViewById(R.id.description_heading);
		lineView = trackInfoView.findViewById(R.id.description_line);
		infoView = (TextView) trackInfoView.findViewById(R.id.description_text);
		if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
			if (headingView != null) {
				headingView.setVisibility(View.VISIBLE);
			}
			if (lineView != null) {
				lineView.setVisibility(View.VISIBLE);
			}
			if (infoView != null) {
				infoView.setText(trackInfoDescription);
				infoView.setVisibility(View.VISIBLE);

				// Only the description row restores trackInfoScrollY, and it is posted so it runs
				// after the new text has been laid out.
				final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					scrollView.post(new Runnable() {
						@Override
						public final void run() {
							scrollView.scrollTo(0, trackInfoScrollY);
						}
					});
				}
			}
		} else {
			if (headingView != null) {
				headingView.setVisibility(View.GONE);
			}
			if (lineView != null) {
				lineView.setVisibility(View.GONE);
			}
			if (infoView != null) {
				infoView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Scrolls the track info view back to its top.
	 */
	void resetTrackInfoView() {
		// Only the offset is reset; the next populateTrackInfoDialog applies it.
		trackInfoScrollY = 0;
	}

	/*
	 * Permissions Activity Result
	 */

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
		// Code 50 is the write-settings screen: if the right was granted the stored request
		// continues with the storage step, else it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
					requestStoragePermissionThenSet(pendingPermissionType, pendingTrackIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, returnIntent);
	}

	// Ringtone option.

	/**
	 * Returns false only if the device reports no phone type.
	 *
	 * @return boolean Whether the device can have a phone ringtone.
	 */
	private boolean hasTelephony() {
		boolean isPhone = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE gives false.
		if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			isPhone = true;
		} else {
			isPhone = false;
		}
		return isPhone;
	}

	/**
	 * Uses SetRingtoneService to set ringtone, etc. for a playlist item's audio file.
	 *
	 * @param index Index of the audio item in playlist.
	 * @param type RingtoneManager type to set.
	 */
	private void setRingtoneOrSound(int index, int type) {
		String externalState = Environment.getExternalStorageState();
		// External storage must be mounted writable; otherwise the toast names the sound type.
		boolean externalOK = Environment.MEDIA_MOUNTED.equals(externalState);
		if (externalOK) {
			if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					// Live streams have no file to use, so they are refused with a toast naming
					// the type.
					if (item.type.isLiveStream()) {
						String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else {
						boolean isPhone = hasTelephony();
						// Without telephony only the ringtone is refused; notification and alarm
						// sounds still go ahead.
						if (!isPhone && type == RingtoneManager.TYPE_RINGTONE) {
							String message = getString(R.string.unable_to_set_ringtone_on_wifi);
							Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						} else {
							// SetRingtoneService receives the item, the playlist folder and the
							// RingtoneManager type.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.alvinor.wassouf.aghanisouriamp3.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.alvinor.wassouf.aghanisouriamp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.alvinor.wassouf.aghanisouriamp3.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns a human-readable type name for a ringtone.
	 *
	 * @param type RingtoneManager.TYPE.
	 *
	 * @return String RingtoneManager.TYPE name.
	 */
	private String getRingtoneTypeName(int type) {
		String typeName;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				// Any other type throws, so callers pass only the three RingtoneManager types.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	/*
	 * Button Click Events.
	 */

	/**
	 * Handles play, pause, stop, next, previous, shuffle and repeat buttons.
	 *
	 * @param view View clicked.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		final int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Play hands this playlist to the service and plays its current index, or index 0
				// without a playlist.
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;

				Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				audioIntent.putExtra("com.alvinor.wassouf.aghanisouriamp3.extra.TRACK_INDEX", trackIndex);
				audioIntent.putExtra("com.alvinor.wassouf.aghanisouriamp3.extra.PLAYER_TYPE", 0);
				startService(audioIntent);

			}

		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(audioIntent);
			}

		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(audioIntent);
			}

		} else if (id == R.id.prev) {
			// When the service plays this playlist, previous and next go to the service; otherwise
			// only the list's current index moves and the rows are redrawn, without playback.
			if (isPlayingCurrentPlaylist()) {
				Intent audioIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(audioIntent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent audioIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(audioIntent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else if (id == R.id.indicator_shuffle) { // Toggle the playlist mode (normal order or shuffle).
			// Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new state.
			Playlist.PlaylistMode playlistMode = getShuffleMode();
			if (playlistMode == Playlist.PlaylistMode.SEQUENTIAL) {
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}

		} else if (id == R.id.indicator_repeat) { // Cycle the repeat mode (off, one track, all tracks).
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Shows the refresh action as busy, or defers that until the menu exists.
	 */
	private void showRefreshSpinner() {
		// Expanding the action view shows the refresh item's busy state; without the item the
		// request waits in progressWhenReady.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
			return;
		}
		progressWhenReady = true;
	}

	/**
	 * Shows the refresh action as idle.
	 */
	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Starts blinking the current time while playback is paused.
	 */
	private void startBlink() {
		// The running flag keeps a second call from posting the blink runnable again; stopBlink
		// clears it.
		if (blinkHelper != null && !blinkHelper.running) {
			blinkHelper.handler.postDelayed(blinkHelper.runnable, blinkHelper.intervalMillis);
			blinkHelper.running = true;
		}
	}

	/**
	 * Hands a playlist to AudioService, keeping the index of the track the service is playing.
	 *
	 * @param newPlaylist Playlist to hand over.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist current = playlist;
				boolean sameList = true;
				// sameList compares the activity's playlist with the service's, by identity and
				// then field by field; only when they differ must the playing position be carried
				// over into newPlaylist.
				if (current != oldPlaylist) {
					if (current != null) {
						if (!ObjectUtils.equal(oldPlaylist.title, current.title)
								|| !ObjectUtils.equal(oldPlaylist.id, current.id)
								|| !ObjectUtils.equal(oldPlaylist.description, current.description)
								|| !ObjectUtils.equal(oldPlaylist.folder, current.folder)
								|| !ObjectUtils.equal(oldPlaylist.playlistMode, current.playlistMode)
								|| !ObjectUtils.equal(oldPlaylist.imageUrl, current.imageUrl)
								|| !ObjectUtils.equal(oldPlaylist.repeatMode, current.repeatMode)
								|| !ObjectUtils.equal(oldPlaylist.ownerClassName, current.ownerClassName)
								|| !ObjectUtils.equal(oldPlaylist.items, current.items)
								|| !ObjectUtils.equal(oldPlaylist.shuffleOrder, current.shuffleOrder)) {
							sameList = false;
						}
					} else {
						sameList = false;
					}
				}
				if (!sameList) {
					// A service playing an unrelated playlist keeps it; newPlaylist is not handed
					// over.
					if (!oldPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Keep the old index if it still points to the playing track, else look the track up by item and then by location.
					int newIndex = oldPlaylist.getCurrentIndex();
					// Example: if index 4 of the service's list still holds the playing item, 4 is
					// kept; otherwise the item is searched in newPlaylist and found, say, at 6.
					if (newIndex == -1 || !AudioItem.same(oldPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
						AudioItem playingItem = audioService.getCurrentItem();
						newIndex = -1;
						if (playingItem != null) {
							if (newPlaylist.items != null) {
								for (int i = 0, len = newPlaylist.items.size(); i < len; ++i) {
									if (playingItem.equals(newPlaylist.items.get(i))) {
										newIndex = i;
										break;
									}
								}
							}
							if (newIndex == -1) {
								String songLocation = playingItem.location;
								if (newPlaylist.items != null && songLocation != null) {
									for (int i = 0, len = newPlaylist.items.size(); i < len; ++i) {
										// Location matching ignores case.
										if (songLocation.equalsIgnoreCase(newPlaylist.items.get(i).location)) {
											newIndex = i;
											break;
										}
									}
								}
							}
						}
					}
					// An index still -1 or out of range leaves newPlaylist's own index.
					if (newPlaylist.isValidIndex(newIndex)) {
						newPlaylist.setCurrentIndex(newIndex);
					}
				}
				// The player state is copied whenever the service had a playlist.
				newPlaylist.playerState = audioService.getState();
			}
			// Reached unless the early return above fired.
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * Checks that a cache file exists on storage.
	 *
	 * @param filename Cache file name.
	 *
	 * @return boolean True if the file exists.
	 */
	private boolean cacheFileExists(String filename) {
		// Checks the path the cache service builds for the name; false without a bound cache
		// service or with an empty name.
		return audioCacheService != null && filename != null && filename.length() > 0
				&& new File(audioCacheService.getCacheFilePath(filename)).exists();
	}

	/*
	 * Broadcast receivers.
	 */

	/**
	 * Receives broadcasts from AudioCacheService.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives broadcasts from SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (RINGTONE_SET.equals(action)) {
			} else if (RINGTONE_ERROR.equals(action)) {
			}
		}
	}

	/**
	 * Receives broadcasts from AudioService.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) { // Ignore the broadcast if the service plays another playlist.
				return;
			}
			if (SERVICE_STATE_CHANGED.equals(action)) {
				String stateName = intent.getStringExtra("com.alvinor.wassouf.aghanisouriamp3.extra.STATE");
				AudioService.State serviceState = AudioService.State.valueOf(stateName);
				switch (serviceState) {
					// A missing extra or an unknown name makes valueOf throw. Paused shows play
					// and blinks the time; Playing refreshes all controls, which restarts the
					// progress updates.
					case Paused:
						setPlayPauseVisibility(false);
						startBlink();
						break;
					case Playing:
						updatePlayerControls();
						setPlayPauseVisibility(true);
						stopBlink();
						break;
					// Preparing shows the new title and resets the seek bar and time to zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						setPlayPauseVisibility(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// Stopped resets the bar and time and keeps the no_track text, but clears any
					// other title.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						setPlayPauseVisibility(false);
						stopBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// Rows are redrawn after every state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if (SERVICE_POSITION_CHANGED.equals(action)) { // Audio position has changed. Update seekbar.
				// Position updates are ignored while seekBar is null, as after onStop.
				if (seekBar != null) {
					int positionMillis = intent.getIntExtra("com.alvinor.wassouf.aghanisouriamp3.extra.SEEK_POSITION", 0);
					seekBar.setProgress(positionMillis);
					setCurrentTimeText(TimeFormatter.format(positionMillis));
				}
			} else if (SERVICE_NOW_PLAYING_TEXT_CHANGED.equals(action)) { // Update title text.
				String message;
				String song = intent.getStringExtra("com.alvinor.wassouf.aghanisouriamp3.extra.NOW_PLAYING_TEXT");
				// Example: while stopped, a non-empty text becomes an empty title unless the
				// current title is null or the no_track text; an empty or missing text always
				// becomes no_track.
				if (song != null && song.length() != 0) {
					message = song;
					if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							message = "";
						}
					}
				} else {
					message = getString(R.string.no_track);
				}
				setTrackTitle(message);
			} else if (SERVICE_TRACK_CHANGED.equals(action)) {
			} else if (SERVICE_ERROR.equals(action)) {
				String message = intent.getStringExtra("com.alvinor.wassouf.aghanisouriamp3.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Receives status broadcasts from the PlaylistManager service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Loaded and expanded results both replace the playlist with the manager's shared one,
			// reapply the stored modes and push it to the service and adapter.
			if ("com.alvinor.wassouf.aghanisouriamp3.Audio454320.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean playlistsAreSame;
				if (audioService == null) {
					playlistsAreSame = false;
				} else {
					Playlist current = audioService.getPlaylist();
					// playlistsAreSame is taken before the playlist is replaced: true when the
					// service has no playlist or one matching the old list, and only then is the
					// new list forced onto the service.
					playlistsAreSame = current == null || current.isSameAs(playlist);
				}
				Playlist.RepeatMode sharedRepeatMode = getRepeatMode();
				Playlist.PlaylistMode sharedShuffleMode = getShuffleMode();
				Playlist p = Audio454320_PlaylistManager.getSharedPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = sharedRepeatMode;
					playlist.playlistMode = sharedShuffleMode;

					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleButton(getShuffleMode());
					updateRepeatButton(getRepeatMode());
					savePlaylistToFile(); // Replace saved playlist with new one including shuffle and repeat mode.
					if (playlistsAreSame) {
						// playlistsAreSame is false whenever audioService is null, so the service
						// exists here.
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					updatePlayerControls();

					// Resume blink if service is paused.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused) {
						startBlink();
					}
				}
			} else if ("com.alvinor.wassouf.aghanisouriamp3.Audio454320.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to expanding from resources.
				expandPlaylist();
			} else if ("com.alvinor.wassouf.aghanisouriamp3.Audio454320.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistsAreSame;
				if (audioService == null) {
					playlistsAreSame = false;
				} else {
					Playlist current = audioService.getPlaylist();
					playlistsAreSame = current == null || current.isSameAs(playlist);
				}
				Playlist.RepeatMode sharedRepeatMode = getRepeatMode();
				Playlist.PlaylistMode sharedShuffleMode = getShuffleMode();
				Playlist p = Audio454320_PlaylistManager.getSharedPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = sharedRepeatMode;
					playlist.playlistMode = sharedShuffleMode;

					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleButton(getShuffleMode());
					updateRepeatButton(getRepeatMode());
					if (playlistsAreSame) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}

				// The spinner is hidden even when no shared playlist was available.
				hideRefreshSpinner();
			} else if ("com.alvinor.wassouf.aghanisouriamp3.Audio454320.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.alvinor.wassouf.aghanisouriamp3.Audio454320.PlaylistManager.broadcast.ERROR".equals(action)) {
				PlaylistStatus status = null;
				String statusName = intent.getStringExtra("com.alvinor.wassouf.aghanisouriamp3.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// An unknown status name makes valueOf throw; a missing one is ignored.
					status = PlaylistStatus.valueOf(statusName);
				}
				if (status != null) {
					switch (status) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Screen rotation recorded in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Looked up lazily by onCreate and setPlayPauseVisibility.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Connection to AudioService.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder is cast to ServiceBinder and the service is taken from its serviceRef.
			ServiceBinder binderBridge = (ServiceBinder) binder;
			audioService = (AudioService) binderBridge.serviceRef.get();
			serviceBound = true;

			updatePlayerControls();

			// Resume blink if service is paused.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused) {
				startBlink();
			}

			Playlist p;
			if (playlist != null && audioService != null) {
				p = audioService.getPlaylist();
				if (p == null || p.size() == 0) { // The service has no playlist yet.
					// An empty service gets the activity's list; a matching one is adopted
					// instead, so the activity and service share one object and its index and
					// state.
					p = playlist;
					audioService.setPlaylist(p);
					audioService.resumePosition = 0;
					audioService.setStopAfterCurrent(false);
				} else {
					if (playlist.isSameAs(p)) { // Use the service's copy of the same playlist.
						playlist = p;
						audioService.resumePosition = 0;
						audioService.setStopAfterCurrent(false);

						// The adapter switches to the shared object too, so rows follow the
						// service's current index.
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(p);
						}
					}
				}

				// Start playing the requested track, or the first one if auto play is pending.
				if (autoPlayTrack >= 0) {
					// playTrackAt clears trackTitleView and, with serviceBound now true, refreshes
					// the controls.
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			updateShuffleButton(getShuffleMode());
			updateRepeatButton(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// audioService stays set; only serviceBound is cleared, so playTrackAt binds again.
			serviceBound = false;
		}
	};

	@SuppressWarnings("unused")
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder binderBridge = (ServiceBinder) binder;
			// The service is taken from the binder the same way as for AudioService.
			audioCacheService = (AudioCacheService) binderBridge.serviceRef.get();
			cacheServiceBound = true;

			// Make audio_cache.dat the loaded cache, saving any other one first.
			String cacheFilename = "audio_cache.dat";
			if (cacheFilename.length() > 0) {
				if (audioCacheService.cacheMap != null) {
					if (!cacheFilename.equals(audioCacheService.currentFile)) {
						// With no file loaded the new one is set with true; a different loaded
						// file is saved and closed first, then the new one is set with false.
						if (audioCacheService.currentFile == null || audioCacheService.currentFile.length() <= 0) {
							audioCacheService.setCurrentFile(cacheFilename, true);
						} else {
							audioCacheService.saveCache(audioCacheService.currentFile);
							audioCacheService.closeCache(audioCacheService.currentFile);
							audioCacheService.setCurrentFile(cacheFilename, false);
						}
					}
				} else {
					audioCacheService.setCurrentFile(cacheFilename, false);
				}
			}

			{ // Merge Audio454320_cache.dat into the loaded cache.
				String filename = "Audio454320_cache.dat";
				if (filename.length() > 0) {
					// Merging is skipped when the service reports the file not found or it is
					// already the current file; AudioCacheLoader is asked to merge and then delete
					// it.
					if (!AudioCacheService.isNotFound(audioCacheService, filename) &&
									!filename.equals(audioCacheService.currentFile)) {
						Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
						intent.putExtra("com.alvinor.wassouf.aghanisouriamp3.extra.FILENAME", filename);
						intent.putExtra("com.alvinor.wassouf.aghanisouriamp3.extra.MERGE_AND_DELETE", true);
						audioCacheService.startService(intent);
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			// The notifier is dropped with the connection.
			cacheStatusNotifier = null;
		}
	};

	/*
	 *  Player Controls.
	 */

	// Blinks the current time while paused.
	private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
		@Override
		public final void run() {
			// Each run flips the current time between visible and invisible; without the view
			// nothing changes.
			if (currentTimeView != null) {
				if (blinkState) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});
	private boolean blinkState = false;
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Reschedules itself every second only while the service is playing, and stops once
			// seekBar is null or playback stops.
			if (audioService != null && seekBar != null) {
				int timeMillis = audioService.getPosition();
				// A position of -1 sets the bar to -1 but shows 0:00.
				if (timeMillis != -1) {
					seekBar.setProgress(timeMillis);
					setCurrentTimeText(TimeFormatter.format(timeMillis));
				} else {
					seekBar.setProgress(timeMillis);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Last text given to setTrackTitle, saved as StatusText; several checks compare it with the
	 * no_track string.
	 */
	private String statusText;

	/**
	 * Enable or disable the player controls and update the track title and current/total times.
	 */
	private void updatePlayerControls() {
		// Looked up again on each call, since onStop clears it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Controls are live only when the bound service plays this playlist; otherwise
			// everything shows the idle state.
			boolean sameList = audioService != null && isPlayingCurrentPlaylist();
			if (sameList) {
				seekBar.setEnabled(true);
				boolean isPrepared = audioService.isPrepared();
				if (isPrepared) {
					// The bar's range is the duration in milliseconds, matching the millisecond
					// positions set below.
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when no view is cached, nothing was shown yet, or
					// it shows no_track.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int millis = audioService.getPosition();
					if (millis != -1) {
						seekBar.setProgress(millis);
						setCurrentTimeText(TimeFormatter.format(millis));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration(); // Milliseconds.
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					// Update progress bar every second.
					if (audioService.isPlaying()) {
						// Starts the progress chain; progressUpdater keeps it going while playing.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Seeking with the seek bar is started here.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user moves seek, and only while this playlist is playing; the time
						// text follows the thumb either way.
						if (fromUser && audioService != null) {
							boolean sameList = isPlayingCurrentPlaylist();
							if (sameList) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				boolean isPlaying = audioService.isPlaying();
				setPlayPauseVisibility(isPlaying);
			} else {
				// Disabled bar and idle texts when the service is missing or plays another
				// playlist.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayPauseVisibility(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void loadPlaylist(long maxAgeMillis) {
		// PLAYLIST_LOADED makes the receiver adopt the result; PLAYLIST_NOT_LOADED makes it expand
		// instead.
		Intent loadIntent = new Intent("com.alvinor.wassouf.aghanisouriamp3.Audio454320.PlaylistManager.action.LOAD", null, this, Audio454320_PlaylistManager.class);
		String filename = "Audio454320_playlist.json";
		loadIntent.putExtra("com.alvinor.wassouf.aghanisouriamp3.PlaylistManager.extra.FILENAME", filename);
		// 0 is passed when the age must not be checked.
		loadIntent.putExtra("com.alvinor.wassouf.aghanisouriamp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Shows the pause button while playing this playlist, else the play button.
	 */
	private void setPlayPauseVisibility(boolean isPlayingAudio) {
		// Pause shows only while playing this playlist; otherwise play shows, so exactly one of
		// the two is visible.
		boolean showPause = isPlayingAudio && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Updates the shuffle indicator button.
	 *
	 * @param mode Playlist mode.
	 */
	private void updateShuffleButton(Playlist.PlaylistMode mode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (mode) {
				case SHUFFLE:
					// SHUFFLE only recolors the current drawable; SEQUENTIAL resets the icon and
					// dims it with the secondary color.
					shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default:
					Drawable shuffleDrawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					shuffleButton.setImageDrawable(shuffleDrawable);
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Updates the repeat indicator button.
	 *
	 * @param mode Repeat mode.
	 */
	private void updateRepeatButton(Playlist.RepeatMode mode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (mode) {
				case OFF:
					// ONE_TRACK uses the repeat-one icon; ONE_TRACK and ALL_TRACKS end in the
					// primary color, OFF and any other mode in the secondary.
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showStatusToast(String message) {
		if (message != null && message.length() > 0) {
			// Created once with empty text and reused for every later message.
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTrackTitle(String text) {
		// statusText is updated even when the view cannot be found, so saved state and comparisons
		// see the latest title.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void stopBlink() {
		// Does nothing until currentTimeView has been looked up; leaves the time visible whatever
		// blink phase it was in.
		if (blinkHelper != null && currentTimeView != null) {
			blinkHelper.handler.removeCallbacks(blinkHelper.runnable);
			blinkHelper.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Checks the cache state of the playlist items and updates their status.
	 */
	final class PlaylistLoadTask extends AsyncTask {
		/**
		 * Must be set before execute, as every method reads through it.
		 */
		Audio454320 activity;

		@Override
		protected final void onPostExecute(Object result) {
			// The result is true when any cache status changed; only then are the rows redrawn.
			Boolean updated = (Boolean) result;
			if (!isCancelled() && updated && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist p = activity.playlist;
			boolean hasUpdates = false;
			// Needs a playlist and a bound cache service; otherwise it reports no updates.
			if (p != null && activity.audioCacheService != null) {
				// External storage access check.
				String state = Environment.getExternalStorageState();
				// A read-only mount still counts, since files are only checked for existence.
				boolean externalOK = Environment.MEDIA_MOUNTED.equals(state) ||
								Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
				boolean networkOK = NetworkChecker.isAvailable();

				if (activity.audioService != null) {
					boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem playingItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						final String filename = item.location;
						boolean active;
						if (playingItem != null && item.location != null && playingItem.location != null) {
							// Rows match the playing item by normalized location, ignoring case.
							active = AudioItem.normalizeLocation(item.location).equalsIgnoreCase(AudioItem.normalizeLocation(playingItem.location));
						} else {
							active = false;
						}
						if (activity.audioCacheService.hasEntry(filename)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(filename);
							if (cacheItem.cached) {
								// A pinned entry whose file is missing, or whose storage is
								// unmounted, is unpinned.
								if (!(externalOK && activity.cacheFileExists(cacheItem.filename))) { // Bad or stale cache item.
									activity.audioCacheService.setPinned(filename, false);
									hasUpdates = true;
								}
							} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
								// A downloaded, unpinned entry is pinned if its file exists, else
								// reset to NONE.
								if (externalOK && activity.cacheFileExists(cacheItem.filename)) {
									activity.audioCacheService.setPinned(filename, true);
								} else {
									activity.audioCacheService.setStatus(filename, CacheItem.CacheStatus.NONE);
								}
								hasUpdates = true;
							}
							CacheItem.CacheStatus status = cacheItem.status;
							// With network, queued entries restart their download; rows still
							// marked playing or streaming that are not the active one become
							// STOPPED.
							if (networkOK && status == CacheItem.CacheStatus.QUEUED) {
								if (item.isCacheable() && !item.type.isLiveStream()) {
									activity.audioCacheService.download(item.location);
								}
							} else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
									&& (!sameList || !active)) {
								activity.audioCacheService.setStatus(filename, CacheItem.CacheStatus.STOPPED);
								hasUpdates = true;
							}
						}
						// The active row gets STREAMING, PLAYING or PAUSED from the service; a
						// stopped service leaves it unchanged.
						if (sameList && active) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setStatus(filename, CacheItem.CacheStatus.STREAMING);
								} else {
									activity.audioCacheService.setStatus(filename, CacheItem.CacheStatus.PLAYING);
								}
							} else {
								if (!activity.audioService.isPaused()) {
									continue;
								}
								activity.audioCacheService.setStatus(filename, CacheItem.CacheStatus.PAUSED);
							}
							hasUpdates = true;
						}
					}
				} else {
					// Without the audio service only the pin and downloaded checks run.
					int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						final String filename = item.location;
						if (activity.audioCacheService.hasEntry(filename)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(filename);
							if (cacheItem.cached) {
								if (externalOK && activity.cacheFileExists(cacheItem.filename)) {
									continue;
								}
								activity.audioCacheService.setPinned(filename, false); // Bad or stale cache item.
							} else {
								if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
									continue;
								}
								if (externalOK && activity.cacheFileExists(cacheItem.filename)) {
									activity.audioCacheService.setPinned(filename, true);
								} else {
									activity.audioCacheService.setStatus(filename, CacheItem.CacheStatus.NONE);
								}
							}
							hasUpdates = true;
						}
					}
				}
			}
			return hasUpdates;
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Builds "Now playing" text for share.
	 *
	 * @param item Item to build "Now playing" text for.
	 *
	 * @return String "Now playing" text for share.
	 */
	private String buildNowPlayingText(AudioItem item) {
		// Returns empty for a null item or one with neither title nor location.
		String nowPlaying = "";
		if (item != null) {
			String songName = item.title;
			if (songName != null && songName.length() > 0) {
				boolean hasAlbum;
				boolean hasArtist;
				boolean hasDescription;
				String albumName = item.album;
				String artistName = item.artist;
				String aboutNowPlaying = item.about;
				if (albumName != null && albumName.length() > 0) {
					hasAlbum = true;
				} else {
					hasAlbum = false;
				}
				if (artistName != null && artistName.length() > 0) {
					hasArtist = true;
				} else {
					hasArtist = false;
				}
				if (aboutNowPlaying != null && aboutNowPlaying.length() > 0) {
					hasDescription = true;
				} else {
					hasDescription = false;
				}
				// Example: title T, no album, artist A and about D give T (A, D); a title alone
				// gives T.
				if (hasAlbum || hasArtist || hasDescription) {
					// track (album, artist, about)
					nowPlaying = songName + " (";
					if (hasAlbum) {
						nowPlaying += albumName;
						if (hasArtist) {
							nowPlaying += ", " + artistName;
						}
						if (hasDescription) {
							nowPlaying += ", " + aboutNowPlaying;
						}
					} else if (hasArtist) {
						nowPlaying += artistName;
						if (hasDescription) {
							nowPlaying += ", " + aboutNowPlaying;
						}
					} else if (hasDescription) {
						nowPlaying += aboutNowPlaying;
					}
					nowPlaying += ")";
				} else {
					nowPlaying = songName;
				}
				// A URL item also gets its location appended after a space.
				if (item.isUrl()) {
					if (nowPlaying.length() > 0) {
						nowPlaying = nowPlaying + " ";
					}
					nowPlaying = nowPlaying + item.location; // Append the audio location.
				}
			} else {
				// Without a title the location alone is used.
				String songAssetFilename = item.location;
				if (songAssetFilename != null && songAssetFilename.length() > 0) {
					nowPlaying = item.location;
				}
			}
		}
		// Only a non-empty result is wrapped in the "listening to" string, so callers that test for
		// length 0 can fall back to the screen title.
		if (nowPlaying.length() > 0) {
			// Only a non-empty result is wrapped, so callers can test for length 0.
			nowPlaying = getString(R.string.listening_to, nowPlaying);
		}
		return nowPlaying;
	}
}

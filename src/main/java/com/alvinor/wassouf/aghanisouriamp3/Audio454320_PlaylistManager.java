/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and keeps the current
 * Playlist in a static field that other code reads through getSharedPlaylist. onHandleIntent picks
 * the work from the action string, which is the prefix plus LOAD, EXPAND or SAVE. Each step
 * records its progress with setStatus, which also writes it to shared preferences so that the
 * static getStatus helpers can read it from any context. Each step reports its outcome as a local
 * broadcast. CANCEL is acted on in onStartCommand by setting the cancelled flag and cancelling the
 * current PlaylistFile or Expander, and onDestroy does the same unless a save is under way.
 */
package com.alvinor.wassouf.aghanisouriamp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio454320_PlaylistManager extends IntentService {
  // statics
  private static Playlist sharedPlaylist;
  // members
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set only by a CANCEL intent and never cleared in this class, so once set, this instance
   * reports later LOAD results and EXPAND intents as cancelled.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent uses
   * this on the worker thread; it holds the file object of the latest load or save.
   */
  private volatile Playlist.PlaylistFile playlistFile;
  private volatile Playlist.Expander expander;

  public Audio454320_PlaylistManager() {
    super("Audio454320_PlaylistManager");
  }

  /**
   * Replaced after a successful load or expansion; the field is static, so the playlist outlives
   * each service instance.
   */
  static void setSharedPlaylist(Playlist p) {
    sharedPlaylist = p;
  }

  static Playlist getSharedPlaylist() {
    return sharedPlaylist;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * A load still in progress is marked CANCELLED, but while the status is SAVING the file state is
   * left as it is; a pending or running expansion is always cancelled.
   */
  @Override
  public void onDestroy() {
    if (status != PlaylistStatus.SAVING) {
      if (playlistFile != null) {
        if (playlistFile.state == Playlist.PlaylistFile.State.LOADING ||
            playlistFile.state == Playlist.PlaylistFile.State.SAVING) {
          playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        }
      }
    }
    if (expander != null) {
      if (expander.state == Playlist.Expander.State.PENDING ||
          expander.state == Playlist.Expander.State.RUNNING) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  /**
   * CANCEL is handled here because the worker thread runs queued intents one at a time, so a
   * cancel reaching onHandleIntent would only run after the work it is meant to stop.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if ((getActionPrefix() + "action.CANCEL").equals(action)) {
        cancelled = true;
        if (playlistFile != null) {
          playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    // A CANCEL intent is still passed on and queued, and onHandleIntent then ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ((getActionPrefix() + "action.LOAD").equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename =
            intent.getStringExtra("com.alvinor.wassouf.aghanisouriamp3.PlaylistManager.extra.FILENAME");
        // The age limit defaults to one day when the extra is absent; createLoadIntent passes 0,
        // which turns the staleness check in loadPlaylist off.
        long maxAge =
            intent.getLongExtra("com.alvinor.wassouf.aghanisouriamp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
                DateUtils.DAY_IN_MILLIS);
        Playlist playlist = null;
        if (filename != null && !"".equals(filename)) {
          playlist = loadPlaylist(filename, maxAge);
          // A loaded playlist is published only if neither the service flag, the file nor the
          // expander was cancelled; otherwise even a good result is dropped and CANCELLED_LOADING
          // goes out as an error.
          if (!cancelled &&
              (playlistFile == null || !playlistFile.isCancelled()) &&
              (expander == null|| !expander.isCancelled())) {
            if (playlist != null) {
              if (playlist != null) {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(
                    "com.alvinor.wassouf.aghanisouriamp3.Audio454320.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // re-set the shared playlist!
                setSharedPlaylist(playlist);
                broadcastIntent.putExtra("com.alvinor.wassouf.aghanisouriamp3.PlaylistManager.extra.FILENAME",
                    filename);
                broadcastIntent.putExtra("com.alvinor.wassouf.aghanisouriamp3.PlaylistManager.extra.PLAYLIST_ID",
                    playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
              }
            } else {
              // Reaching here without a cancellation means loadPlaylist set NOT_FOUND, STALE or
              // ERROR_LOADING, and that status is sent in a NOT_LOADED broadcast rather than the
              // ERROR one.
              final Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(
                  "com.alvinor.wassouf.aghanisouriamp3.Audio454320.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              broadcastIntent.putExtra("com.alvinor.wassouf.aghanisouriamp3.PlaylistManager.extra.STATUS",
                  status.name());
              broadcastIntent.putExtra("com.alvinor.wassouf.aghanisouriamp3.PlaylistManager.extra.FILENAME",
                  filename);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          } else {
            // OK, so it was cancelled...
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        } else {
          // filename is null or empty string
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Read once into a local so that a setSharedPlaylist call made meanwhile cannot change
        // which playlist is being expanded.
        final Playlist currentPlaylist = sharedPlaylist;
        if (currentPlaylist != null) {
          final String currentPlaylistId = currentPlaylist.id;
          int filesResourceId =
              intent.getIntExtra("com.alvinor.wassouf.aghanisouriamp3.PlaylistManager.extra.FILES_RES_ID",
                  0);
          int titlesResourceId =
              intent.getIntExtra("com.alvinor.wassouf.aghanisouriamp3.PlaylistManager.extra.TITLES_RES_ID",
                  0);
          int descriptionsResourceId =
              intent.getIntExtra("com.alvinor.wassouf.aghanisouriamp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                  0);
          int trackTypesResourceId =
              intent.getIntExtra("com.alvinor.wassouf.aghanisouriamp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                  0);
          final String filename =
              intent.getStringExtra("com.alvinor.wassouf.aghanisouriamp3.PlaylistManager.extra.FILENAME");
          // Saving needs the SAVE_AFTER_EXPANDING extra and a filename that is not empty; a null
          // filename still passes this test and is then turned down by savePlaylist with
          // ERROR_SAVING.
          final boolean save = !"".equals(filename) &&
              intent.getBooleanExtra(
                      "com.alvinor.wassouf.aghanisouriamp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          Playlist newPlaylist = null;
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylistId);
            return;
          } else if (currentPlaylist != null) {
            final Resources res = getResources();
            if (res != null) {
              // The expander is stored in the field before the arrays are read, so a CANCEL that
              // arrives during addTracks can reach it.
              expander = new Playlist.Expander(currentPlaylist.id,
                  currentPlaylist.name);
              if (expander != null) {
                final String[] files = res.getStringArray(filesResourceId);
                final String[] titles = res.getStringArray(titlesResourceId);
                final String[] descriptions =
                    res.getStringArray(descriptionsResourceId);
                final String[] trackTypes =
                    res.getStringArray(trackTypesResourceId);
                // The built playlist carries these fields over from the current one, along with
                // the id and name given to the constructor.
                expander.kind = currentPlaylist.kind;
                expander.revision = currentPlaylist.revision;
                expander.origin = currentPlaylist.origin;
                expander.options = currentPlaylist.options;
                newPlaylist = expander.addTracks(
                    files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // Checked after build, so a cancel that came in during addTracks discards the new
          // playlist even though it was built.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylistId);
            return;
          }
          if (newPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is given the playlist as it was before expansion, and is told before
            // setSharedPlaylist replaces it.
            AudioService.playlistExpanded(currentPlaylist);
            if (newPlaylist != null) {
              final Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(
                  "com.alvinor.wassouf.aghanisouriamp3.Audio454320.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // re-set the shared playlist...
              setSharedPlaylist(newPlaylist);
              broadcastIntent.putExtra("com.alvinor.wassouf.aghanisouriamp3.PlaylistManager.extra.PLAYLIST_ID",
                  newPlaylist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }

            // The save runs after the EXPANDED broadcast, so listeners already have the new
            // playlist even if saving fails; the save then sends its own SAVED or ERROR broadcast.
            if (save) {
              savePlaylist(newPlaylist, filename);
            }
          } else {
            // expansion process failed somehow
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, currentPlaylistId);
          }
        } else {
          // there is no shared playlist to expand
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }

      } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // The playlist written is whichever shared one is current when this intent is handled, not
        // when it was sent.
        final Playlist playlistToSave = sharedPlaylist;
        final String filename =
            intent.getStringExtra("com.alvinor.wassouf.aghanisouriamp3.PlaylistManager.extra.FILENAME");
        savePlaylist(playlistToSave, filename);

      } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Returns a playlist only when the file loaded with no cancel or error and is fresh enough. In
   * every other case it returns null, after setting NOT_FOUND, STALE or ERROR_LOADING, or leaving
   * the status as it was on a cancel.
   */
  private Playlist loadPlaylist(final String filename, final long maxAge) {
    Playlist playlist = null;
    playlistFile = new Playlist.PlaylistFile();
    if (playlistFile != null) {
      try {
        // Taken before the load, so the time spent reading does not count toward the age.
        final long now = System.currentTimeMillis();
        playlistFile.load(this, filename);
        if (playlistFile.isCancelled()) {
          // hit the cancel button
        } else if (playlistFile.state == Playlist.PlaylistFile.State.ERROR) {
          // hit an IOException or something
          setStatus(PlaylistStatus.ERROR_LOADING);
        } else {
          // how stale is it?
          final long age = now - playlistFile.timestamp;
          // A maxAge of 0 or less turns the check off, and a negative age, meaning a timestamp in
          // the future, also counts as stale. For example, with the one-day default of 86,400,000
          // ms, a file written 25 hours ago has an age of 90,000,000, so STALE is set and null is
          // returned.
          if (maxAge > 0L && (age < 0L || age > maxAge)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = new Playlist(playlistFile, this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears of the playlist before the caller checks for cancellation, and
            // the caller may still discard it.
            AudioService.playlistLoaded(playlist);
          }
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * Turns down a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it writes
   * the playlist through PlaylistFile.write to an app-private file, which MODE_PRIVATE replaces if
   * it already exists.
   */
  private void savePlaylist(Playlist playlistToSave, final String filename) {

    if (playlistToSave == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    // When called after an expansion, this moves the status from EXPANDED to SAVING, which also
    // makes onDestroy leave the file state alone.
    setStatus(PlaylistStatus.SAVING);

    // The new PlaylistFile replaces the field, so a later CANCEL or onDestroy acts on this save
    // and not on an earlier load.
    playlistFile = new Playlist.PlaylistFile(playlistToSave);
    if (playlistFile == null) {
      return;
    }

    // SAVE logic
    try {
      DataOutputStream dos =  null;
      // Set before the stream is opened, so a FileNotFoundException from openFileOutput also moves
      // the state to ERROR.
      playlistFile.state = Playlist.PlaylistFile.State.SAVING;
      try {
        dos = new DataOutputStream(new BufferedOutputStream(
            openFileOutput(filename, MODE_PRIVATE)));
        playlistFile.write(dos);
        playlistFile.state = Playlist.PlaylistFile.State.DONE;
      } catch (IOException ioe) {
        playlistFile.state = Playlist.PlaylistFile.State.ERROR;
        // Rethrown so that the outer catch sends ERROR_SAVING and the SAVED broadcast is skipped.
        throw ioe;
      } finally {
        if (dos != null) {
          try {
            // The stream is flushed and closed even after a write error or a failed flush. An
            // IOException from flush or close replaces the original one.
            try {
              dos.flush();
            } finally {
              dos.close();
            }
          } catch (IOException ioe) {
            throw ioe;
          }
        }
      }

      // broadcast playlist saved
      setStatus(PlaylistStatus.SAVED);
      final Intent saveBroadcastIntent = new Intent();
      saveBroadcastIntent.setAction(
          "com.alvinor.wassouf.aghanisouriamp3.Audio454320.PlaylistManager.broadcast.PLAYLIST_SAVED");
      saveBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      saveBroadcastIntent.putExtra("com.alvinor.wassouf.aghanisouriamp3.PlaylistManager.extra.FILENAME",
          filename);
      broadcastManager.sendBroadcast(saveBroadcastIntent);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * The field is updated first because broadcastError reads it. commit writes synchronously, so
   * any component calling getStatus sees the new value once this returns.
   */
  private void setStatus(final PlaylistStatus status) {
    this.status = status;
    // persist the status so that getStatus() can read it
    final SharedPreferences appPrefs =
        getSharedPreferences("com.alvinor.wassouf.aghanisouriamp3.Audio454320.PlaylistManager",
            Context.MODE_PRIVATE);
    if (appPrefs != null) {
      final SharedPreferences.Editor editor = appPrefs.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * Gives UNKNOWN when nothing has been stored yet; valueOf needs an exact constant name, which
   * setStatus writes through name().
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences appPrefs =
        context.getSharedPreferences("com.alvinor.wassouf.aghanisouriamp3.Audio454320.PlaylistManager",
            Context.MODE_PRIVATE);
    if (appPrefs != null && appPrefs.contains("STATUS")) {
      status = PlaylistStatus.valueOf(appPrefs.getString("STATUS",
          PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  static boolean isExpanding(ContextWrapper context) {
    final PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    final PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    final PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING);
  }

  /**
   * A max age of 0 turns off the staleness check, so any file that loads without error is
   * accepted.
   */
  static Intent createLoadIntent(Context context,
                                 final String filename) {
    Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD", null,
        context, Audio454320_PlaylistManager.class);
    loadIntent.putExtra("com.alvinor.wassouf.aghanisouriamp3.PlaylistManager.extra.FILENAME", filename);
    loadIntent.putExtra("com.alvinor.wassouf.aghanisouriamp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return loadIntent;
  }

  /**
   * The STATUS extra is taken from the current field, so each caller sets the status first; the
   * filename and playlist id are added only when they are not null.
   */
  private void broadcastError(final String filename,
                              final String playlistId) {
    final Intent errorBroadcastIntent = new Intent();
    errorBroadcastIntent.setAction(
        "com.alvinor.wassouf.aghanisouriamp3.Audio454320.PlaylistManager.broadcast.ERROR");
    errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorBroadcastIntent.putExtra("com.alvinor.wassouf.aghanisouriamp3.PlaylistManager.extra.STATUS",
        status.name());
    if (filename != null) {
      errorBroadcastIntent.putExtra(
          "com.alvinor.wassouf.aghanisouriamp3.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      errorBroadcastIntent.putExtra("com.alvinor.wassouf.aghanisouriamp3.PlaylistManager.extra.PLAYLIST_ID",
          playlistId);
    }
    broadcastManager.sendBroadcast(errorBroadcastIntent);
  }

  public static String getActionPrefix() {
    return "com.alvinor.wassouf.aghanisouriamp3.Audio454320.PlaylistManager.";
  }
}

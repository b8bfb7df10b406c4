/*
 * Handles one intent at a time on the IntentService worker thread. onHandleIntent reads the item,
 * asset folder and ringtone type and hands them to setRingtone. setRingtone picks the public
 * folder and media store flag for that type, then calls copy, which streams the audio from the
 * assets or over HTTP. The outcome goes back as a local broadcast. From Android 10 the media store
 * entry is made first and the audio is written into it; before that, the file is written first and
 * then registered by its path.
 */
package com.alvinor.wassouf.aghanisouriamp3;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track's audio (bundled or remote file) into the public folder for a ringtone type,
 * adds it to the media store and makes it the system default of that type. Broadcasts RINGTONE_SET
 * or ERROR (with ERROR_MESSAGE).
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.alvinor.wassouf.aghanisouriamp3.SetRingtoneService.";
	public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
	public static final String ERROR = PREFIX + "ERROR";
	public static final String ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Intent result;
		try {
			// A missing type extra reads as -1, which matches no case and is reported as an
			// unknown ringtone type.
			setRingtone((AudioItem) intent.getParcelableExtra(AUDIO_ITEM), intent.getStringExtra(AUDIO_FOLDER), intent.getIntExtra(RINGTONE_TYPE, -1));
			result = new Intent(RINGTONE_SET);
		} catch (Exception ex) {
			ex.printStackTrace();
			result = new Intent(ERROR);
			// Some exceptions carry no message; toString then still gives at least the class name.
			result.putExtra(ERROR_MESSAGE, ex.getMessage() != null ? ex.getMessage() : ex.toString());
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * Each bad input throws IOException for onHandleIntent to report. The default changes only
	 * after the copy and the media store insert have both succeeded.
	 */
	private void setRingtone(AudioItem item, String folder, int type) throws IOException {
		if (item == null || item.location == null) {
			throw new IOException("No audio item");
		}
		String directory;
		String flag;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				directory = Environment.DIRECTORY_RINGTONES;
				flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
				break;
			case RingtoneManager.TYPE_ALARM:
				directory = Environment.DIRECTORY_ALARMS;
				flag = MediaStore.Audio.AudioColumns.IS_ALARM;
				break;
			default:
				throw new IOException("Unknown ringtone type " + type);
		}
		// The stored file keeps only the last segment of the location; songs/x/hello.ogg gives
		// hello.ogg.
		String name = Uri.parse(item.location).getLastPathSegment();
		if (name == null || name.length() == 0) {
			throw new IOException("No file name in " + item.location);
		}
		// With no dot, lastIndexOf gives -1 and the whole name becomes the extension; hello.OGG
		// gives ogg.
		String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		// When the MIME map doesn't know the extension, audio/ plus the extension is used, e.g.
		// audio/xyz.
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/" + extension);
		values.put(flag, true);
		Uri uri;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// From Android 10 the media store refuses _data from apps: it places the file in the
			// public folder itself, and the audio is written through the new entry.
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (uri == null) {
				throw new IOException("Can't add " + name + " to the media store");
			}
			try {
				copy(item, folder, null, uri);
			} catch (IOException ex) {
				// The new entry is removed when the copy fails, so no partly written ringtone is
				// left in the store.
				getContentResolver().delete(uri, null, null);
				throw ex;
			}
		} else {
			// Before Android 10 the file goes straight into the public folder, and the store
			// learns its path through DATA.
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			if (!dir.isDirectory() && !dir.mkdirs()) {
				throw new IOException("Can't create " + dir);
			}
			// An existing file with this name is overwritten, because FileOutputStream truncates
			// it.
			File file = new File(dir, name);
			copy(item, folder, file, null);
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			// If the insert gives no URI, the plain file URI is still set as the default.
			if (uri == null) {
				uri = Uri.fromFile(file);
			}
		}
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
	}

	/**
	 * Copies the item's audio, from the assets (bundled file) or its URL (remote file), to file, or
	 * to the media store entry uri when file is null.
	 */
	private void copy(AudioItem item, String folder, File file, Uri uri) throws IOException {
		InputStream in;
		HttpURLConnection connection = null;
		if (item.isAsset()) {
			in = getAssets().open(folder == null || folder.length() == 0 ? item.location : folder + "/" + item.location);
		} else {
			connection = (HttpURLConnection) new URL(item.location).openConnection();
			// Ten seconds to connect and ten between reads; a timeout surfaces as an IOException.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				// Disconnected here because the finally block below, which would otherwise do it,
				// hasn't been entered yet.
				connection.disconnect();
				throw new IOException("HTTP " + code + " for " + item.location);
			}
			in = connection.getInputStream();
		}
		// The input closes even when the output fails to open, and the connection is dropped after
		// the input closes.
		try {
			OutputStream out = file != null ? new FileOutputStream(file) : getContentResolver().openOutputStream(uri);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}

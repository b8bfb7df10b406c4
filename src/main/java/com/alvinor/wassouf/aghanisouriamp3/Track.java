package com.alvinor.wassouf.aghanisouriamp3;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The info of one track for the track-info dialog: a live stream's SHOUTCAST status, or a file's
 * own tags (title, artist, album, year).
 */
public class Track {
	/**
	 * Every empty() returns this one instance, so callers must not change its fields.
	 */
	private static final Track EMPTY = new Track();

	/** 1 when the stream is up (STREAMSTATUS), else 0. */
	public int online;
	public int listeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	/** The stream's current song (SONGTITLE) or the file's title tag; never null. */
	public String title = "";
	public String artist = "";
	public String album = "";
	public String year = "";

	/** @return Track The shared empty track (compared by reference: no info). */
	public static Track empty() {
		return EMPTY;
	}

	/** @return String The stream's current song title, or "" when none. */
	public String getStreamTitle() {
		return title != null ? title : "";
	}

	/**
	 * Parses a SHOUTCAST v1 status page {@code /7.html}, whose body is
	 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
	 *
	 * @param html The page.
	 *
	 * @return Track The stream's status.
	 *
	 * @throws IOException When the page is malformed.
	 */
	public static Track parse7Html(String html) throws IOException {
		String lower = html.toLowerCase(java.util.Locale.ROOT);
		int start = lower.indexOf("<body>");
		// With no <body>, start is -1 and this search runs from 0; the check below still rejects
		// the page.
		int end = lower.indexOf("</body>", start + 1);
		if (start < 0 || end < 0) {
			throw new IOException("No body in 7.html");
		}
		// The song title is last and may itself contain commas.
		String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
		// Body 5,1,9,32,4,128,Song, Part 2 gives 7 fields, the last being "Song, Part 2"; fewer
		// than six commas mean a malformed page.
		if (fields.length < 7) {
			throw new IOException("7.html has " + fields.length + " fields, not 7");
		}
		Track track = new Track();
		try {
			// The page's order differs from the fields' order here: first the current listeners,
			// then the stream status.
			track.listeners = Integer.parseInt(fields[0].trim());
			track.online = Integer.parseInt(fields[1].trim());
			track.peakListeners = Integer.parseInt(fields[2].trim());
			track.maxListeners = Integer.parseInt(fields[3].trim());
			track.uniqueListeners = Integer.parseInt(fields[4].trim());
			track.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException ex) {
			// Rethrown as IOException so callers treat every malformed page alike.
			throw new IOException("Bad number in 7.html: " + ex.getMessage(), ex);
		}
		track.title = fields[6].trim();
		return track;
	}

	/**
	 * Reads a file's tags from a retriever whose data source is set.
	 *
	 * @param retriever The retriever.
	 *
	 * @return Track The tags (missing ones are "").
	 */
	static Track fromMetadata(MediaMetadataRetriever retriever) {
		Track track = new Track();
		track.title = orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
		track.artist = orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
		track.album = orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
		String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		if (year == null) {
			// DATE is like 20240131T000000.000Z; its year is the first four characters.
			String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
			// A DATE shorter than four characters gives "".
			year = date != null && date.length() >= 4 ? date.substring(0, 4) : "";
		}
		track.year = year;
		return track;
	}

	private static String orEmpty(String s) {
		return s != null ? s : "";
	}
}

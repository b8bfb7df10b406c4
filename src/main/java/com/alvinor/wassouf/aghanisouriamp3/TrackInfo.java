package com.alvinor.wassouf.aghanisouriamp3;

/**
 * A file's artist, album and year for the track-info dialog.
 */
public class TrackInfo {
	/**
	 * Unset fields are null, unlike Track's, which start as "".
	 */
	public String artist;
	public String album;
	public String year;
}

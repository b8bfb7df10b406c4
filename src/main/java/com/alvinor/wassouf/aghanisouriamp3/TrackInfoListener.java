package com.alvinor.wassouf.aghanisouriamp3;

/**
 * Receives the info fetched for a track.
 */
public interface TrackInfoListener {
	/** @param trackInfo The info, or null when there is none. */
	void onTrackInfo(TrackInfo trackInfo);
}

package com.alvinor.wassouf.aghanisouriamp3;

/**
 * Holds the callbacks of a track fetch.
 */
public interface TrackFetcher {
	/** Result of a track fetch. */
	interface TrackCallbacks {
		void onTrackReady(Track track);

		/** @param errorCode -1 and -3 mean the location's status page is bad. */
		void onError(String errorMessage, int errorCode);
	}
}

/*
 * Passes TrackFetcher results for one AudioItem to the activity: a fetched track goes to
 * showTrackInfo, while for error codes -3 and -1 the message is stored in lastBadHtml and any
 * other error is ignored.
 */
package com.alvinor.wassouf.aghanisouriamp3;

final class Audio454320_TrackFetchCallbacks implements TrackFetcher.TrackCallbacks {
  final Audio454320                	activity;
  final AudioItem					item;

	Audio454320_TrackFetchCallbacks(final Audio454320 activity, final AudioItem item) {
		this.activity = activity;
		this.item	= item;
	}

	@Override
	public final void onTrackReady(Track track) {
		activity.showTrackInfo(item, track);
	}

	@Override
	public final void onError(String errorMessage, final int errorCode) {
    if (errorCode == -3 || errorCode == -1) {
      activity.lastBadHtml = errorMessage;
    }
	}
}

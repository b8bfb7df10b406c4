package com.alvinor.wassouf.aghanisouriamp3;

/**
 * Callback for a track fetch for one item. It shows the result, and on error codes -3 or -1 it
 * keeps the error text.
 */
final class Audio454320$16 implements TrackFetcher.TrackCallbacks {
  final Audio454320                	this$0;
  final AudioItem					val$item;

	Audio454320$16(final Audio454320 this$0, final AudioItem item) {
		super();
		this.this$0 = this$0;
		this.val$item	= item;
	}

	@Override
	public final void onTrackReady(Track track) {
		this$0.showTrackInfo(val$item, track);
	}

	@Override
	public final void onError(String errorMessage, final int errorCode) {
    if (errorCode == -3 || errorCode == -1) {
      // Only these two codes store the message. All other errors are dropped silently.
      this$0.lastBadHtml = errorMessage;
    }
	}
}

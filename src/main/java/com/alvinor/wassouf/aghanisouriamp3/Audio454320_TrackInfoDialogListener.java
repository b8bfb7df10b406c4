/*
 * TrackInfoListener that receives a track's tags, removes dialog 3, fills the activity's
 * track-info fields from the item's title and description and the tags' artist, album and year,
 * and shows dialog 2.
 */
package com.alvinor.wassouf.aghanisouriamp3;

final class Audio454320_TrackInfoDialogListener implements TrackInfoListener {
  final Audio454320                activity;
  final AudioItem                  item;

  Audio454320_TrackInfoDialogListener(final Audio454320 activity, final AudioItem item) {
    this.activity = activity;
    this.item  = item;
  }

	@Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    activity.removeDialog(3);
    activity.populateTrackInfoLayout();
    activity.trackInfoTitle = item.title;
    // A null trackInfo means no tags were read: the three fields become "" instead of keeping
    // values from an earlier track.
    if (trackInfo != null) {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
		// This path never has a stream text, so it is always cleared.
		activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.populateTrackInfoDialog();
    activity.showingTrackInfo = true;
    activity.resetTrackInfoView();
    activity.showDialog(2);
	}

}

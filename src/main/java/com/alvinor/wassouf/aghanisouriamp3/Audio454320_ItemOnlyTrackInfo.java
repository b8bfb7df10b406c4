/*
 * Runnable that fills the activity's track-info fields from the AudioItem alone, keeping its title
 * and description and blanking the rest, then removes dialog 3 and shows dialog 2.
 */
package com.alvinor.wassouf.aghanisouriamp3;

final class Audio454320_ItemOnlyTrackInfo implements Runnable {
  final Audio454320                activity;
  final AudioItem                  item;

  Audio454320_ItemOnlyTrackInfo(final Audio454320 activity, final AudioItem item) {
    this.activity = activity;
    this.item  = item;
  }

	@Override
  public final void run() {
    activity.removeDialog(3);
    activity.populateTrackInfoLayout();
    activity.resetTrackInfoView();
    activity.trackInfoTitle = item.title;
    // Blanked rather than left alone, so tags from a previously shown track do not appear under
    // this one.
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.populateTrackInfoDialog();
    // Set before showDialog(2), so the flag is already true while that dialog is shown.
    activity.showingTrackInfo = true;
    activity.showDialog(2);
	}
}

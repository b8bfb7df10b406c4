package com.alvinor.wassouf.aghanisouriamp3;

/**
 * Fills the track-info fields from the fetched info and opens dialog 2 after closing dialog 3.
 */
final class Audio454320$17 implements TrackInfoListener {
  final Audio454320                this$0;
  final AudioItem                  val$item;

  Audio454320$17(final Audio454320 this$0, final AudioItem item) {
    super();
    this.this$0 = this$0;
    this.val$item  = item;
  }

	@Override
  public final void onTrackInfo(final TrackInfo ti) {
    this$0.removeDialog(3);
    this$0.populateTrackInfoLayout();
    this$0.trackInfoTitle = val$item.title;
    // A null info blanks the artist, album and year instead of keeping values from the previous
    // track.
    if (ti != null) {
      this$0.trackInfoArtist = ti.artist;
      this$0.trackInfoAlbum = ti.album;
      this$0.trackInfoYear = ti.year;
    } else {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
		this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.populateTrackInfoDialog();
    // The flag is set before the view reset and before showDialog, so anything those calls read
    // sees the info as showing.
    this$0.showingTrackInfo = true;
    this$0.resetTrackInfoView();
    this$0.showDialog(2);
	}

}

package com.alvinor.wassouf.aghanisouriamp3;

/**
 * Fallback that opens the track-info dialog with only the item's title and description, with every
 * other field blank.
 */
final class Audio454320$18 implements Runnable {
  final Audio454320                this$0;
  final AudioItem                  val$item;

  Audio454320$18(final Audio454320 this$0, final AudioItem item) {
    super();
    this.this$0 = this$0;
    this.val$item  = item;
  }

	@Override
  public final void run() {
    this$0.removeDialog(3);
    this$0.populateTrackInfoLayout();
    this$0.resetTrackInfoView();
    this$0.trackInfoTitle = val$item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$item.description;
    this$0.populateTrackInfoDialog();
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
	}
}

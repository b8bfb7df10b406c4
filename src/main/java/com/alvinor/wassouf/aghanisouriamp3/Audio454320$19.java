package com.alvinor.wassouf.aghanisouriamp3;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
final class Audio454320$19 implements Runnable {
  final Audio454320                this$0;

  Audio454320$19(final Audio454320 this$0) {
    super();
    this.this$0 = this$0;
  }

	@Override
  public final void run() {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be read.
 */
package com.alvinor.wassouf.aghanisouriamp3;

import android.widget.Toast;

final class Audio454320_TrackInfoErrorToast implements Runnable {
  final Audio454320                activity;

  Audio454320_TrackInfoErrorToast(final Audio454320 activity) {
    this.activity = activity;
  }

	@Override
  public final void run() {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

package com.alvinor.wassouf.aghanisouriamp3;

import android.os.AsyncTask;

/**
 * Gets a track's info in the background and hands it, or the exception that stopped it, to a
 * callback on the main thread. The task does not know the AudioItem, so the callbacks get null as
 * the item.
 *
 * @param <Params> What the info is read from.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, Track> {
	/** Receives the result of a TrackInfoTask. */
	public interface Callback {
		void setFinalResult(AudioItem item, Track track);

		void showErrorResult(AudioItem item, Exception ex);
	}

	private final Callback callback;
	/**
	 * Written on the background thread and read in onPostExecute; AsyncTask runs the two in that
	 * order.
	 */
	private Exception error;

	public TrackInfoTask(Callback callback) {
		this.callback = callback;
	}

	/**
	 * Reads the info on the background thread.
	 *
	 * @param source The source passed to execute.
	 *
	 * @return Track The info.
	 *
	 * @throws Exception When the info can't be read.
	 */
	protected abstract Track getTrack(Params source) throws Exception;

	/**
	 * final, so subclasses only implement getTrack and every exception reaches the callback.
	 */
	@Override
	@SafeVarargs
	protected final Track doInBackground(Params... params) {
		try {
			// Only the first parameter is read; executing with none throws
			// ArrayIndexOutOfBoundsException, which is caught and reported as the error.
			return getTrack(params[0]);
		} catch (Exception ex) {
			error = ex;
			return null;
		}
	}

	@Override
	protected void onPostExecute(Track track) {
		if (error != null) {
			callback.showErrorResult(null, error);
		} else {
			callback.setFinalResult(null, track);
		}
	}
}

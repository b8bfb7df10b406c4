/*
 * Points a media retriever at the URL, with no extra headers, on the task's background thread and
 * turns its tags into a Track.
 */
package com.alvinor.wassouf.aghanisouriamp3;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a remote file's tags from its URL.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {
	public RemoteTrackInfoTask(TrackInfoTask.Callback callback) {
		super(callback);
	}

	@Override
	protected Track getTrack(String url) throws IOException {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(url, new HashMap<String, String>());
			return Track.fromMetadata(retriever);
		} finally {
			// Released in finally, so a failed setDataSource still frees the retriever.
			retriever.release();
		}
	}
}

/*
 * Reads the tags of a bundled audio file into a Track for the TrackInfoTask base, given the
 * asset's file descriptor.
 */
package com.alvinor.wassouf.aghanisouriamp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a bundled file's tags through its asset file descriptor, which it closes.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
	public AssetTrackInfoTask(TrackInfoTask.Callback callback) {
		super(callback);
	}

	@Override
	protected Track getTrack(AssetFileDescriptor afd) throws IOException {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Offset and length limit the read to this asset's bytes within the file that the
			// descriptor opens.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return Track.fromMetadata(retriever);
		} finally {
			// Runs even when setDataSource or fromMetadata throws, so the retriever and descriptor
			// are freed and the exception reaches the base.
			retriever.release();
			afd.close();
		}
	}
}

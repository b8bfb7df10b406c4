package com.alvinor.wassouf.aghanisouriamp3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Gets a live stream's status from its SHOUTCAST v1 server's page {@code /7.html}.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> {
	public ShoutcastInfoTask(TrackInfoTask.Callback callback) {
		super(callback);
	}

	@Override
	protected Track getTrack(String location) throws IOException {
		URL stream = new URL(location);
		// A URL with no port has getPort of -1, which this constructor takes as the protocol's
		// default port.
		URL url = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			// SHOUTCAST v1 serves 7.html only to browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				// This IOException, like a malformed page, reaches the base task, which passes it
				// to the callback.
				throw new IOException("HTTP " + code + " for " + url);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			InputStream in = connection.getInputStream();
			try {
				byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			return Track.parse7Html(out.toString("UTF-8"));
		} finally {
			// Runs on every path, including a non-200 status.
			connection.disconnect();
		}
	}
}

/*
 * Runs as an AsyncTask that takes a stream uri, fetches /7.html from the same scheme, host and
 * port, and parses the page's comma-separated values into a StreamMetadata. doInBackground records
 * the uri and an error code. onPostExecute runs on the main thread: after a failure it reports the
 * error first, then it always passes on a result, the shared empty one if parsing did not succeed.
 */
package com.evrinor.rbt.elv;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status page (7.html on the stream's host) and reads its one line:
 * current listeners, status, peak, max, unique listeners, bitrate and song title.
 */
class PlaylistListener extends TrackInfoTask<String, StreamMetadata> {
	interface ItemListener {
		void onTrackResult(StreamMetadata result);

		void onTrackError(String uri, int errorCode);
	}

	private static final int ERROR_IO = -1;
	private static final int ERROR_PARSE = -3;

	private final ItemListener listener;
	private String uri;
	private int errorCode;

	PlaylistListener(ItemListener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamMetadata doInBackground(String... uris) {
		uri = uris[0];
		String page;
		try {
			Uri stream = Uri.parse(uri);
			// getPort is -1 when the uri names no port, and URL then uses the scheme's default
			// port.
			HttpURLConnection connection = (HttpURLConnection) new URL(stream.getScheme(), stream.getHost(),
					stream.getPort(), "/7.html").openConnection();
			// Connect and read each give up after 10 seconds, ending in ERROR_IO.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			try {
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream text = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0; )
					text.write(buffer, 0, n);
				page = text.toString("UTF-8");
			} finally {
				connection.disconnect();
			}
		} catch (IOException | RuntimeException e) {
			errorCode = ERROR_IO;
			return null;
		}
		// Tags are stripped and the split stops at 7 parts, so commas in the song title survive.
		// "<body>3,1,10,100,2,128,Artist, Song</body>" gives 3 listeners, status 1, peak 10, max
		// 100, unique 2, bitrate 128 and title "Artist, Song".
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		try {
			StreamMetadata metadata = new StreamMetadata();
			metadata.currentListeners = Integer.parseInt(fields[0].trim());
			metadata.streamStatus = Integer.parseInt(fields[1].trim());
			metadata.peakListeners = Integer.parseInt(fields[2].trim());
			metadata.maxListeners = Integer.parseInt(fields[3].trim());
			metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
			metadata.bitrate = Integer.parseInt(fields[5].trim());
			metadata.songTitle = fields[6];
			return metadata;
		} catch (RuntimeException e) {
			errorCode = ERROR_PARSE;
			return null;
		}
	}

	/** An error is followed by the empty result, so that a waiting dialog closes. */
	@Override
	protected void onPostExecute(StreamMetadata result) {
		if (result == null) {
			listener.onTrackError(uri, errorCode);
			result = StreamMetadata.empty();
		}
		listener.onTrackResult(result);
	}
}

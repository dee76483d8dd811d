/*
 * Fetches a stream server's stats page, parses it into StreamStats and reports the outcome to a
 * TrackListener. doInBackground stores the uri and a failure code in fields, and onPostExecute
 * reads them back. Those fields therefore hold the values of the last execution.
 */
package com.miritix.fallyipupa;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's stats from its server: GET <stream uri>/7.html. Executed with the
 * stream's uri. On failure the listener hears onResolveFailed(uri, code), code -1 when the server
 * gave no answer and -3 when the answer was not in the 7.html form, then onResolve(null).
 */
public class ArtworkLoadTask extends InfoLoadTask<String, StreamStats> {
	private final TrackResolver.TrackListener listener;
	private String uri;
	private int errorCode;

	public ArtworkLoadTask(final TrackResolver.TrackListener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamStats doInBackground(final String... params) {
		uri = params[0];
		final String body;
		try {
			body = fetch(uri + "/7.html");
		} catch (IOException e) {
			// Connection errors, timeouts and non-200 answers all end here as code -1.
			errorCode = -1;
			return null;
		}
		try {
			return StreamStats.parse(body);
		} catch (IllegalArgumentException e) {
			// StreamStats.parse signals a body that is not in the expected form with
			// IllegalArgumentException, which gives code -3.
			errorCode = -3;
			return null;
		}
	}

	@Override
	protected void onPostExecute(final StreamStats stats) {
		if (stats == null) {
			listener.onResolveFailed(uri, errorCode);
		}
		// Also called on failure, with null, after onResolveFailed, so the listener has recorded
		// the failed uri before it shows the result.
		listener.onResolve(stats);
	}

	private static String fetch(final String address) throws IOException {
		final HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
		try {
			// Connecting and reading each give up after 15 seconds, and the resulting IOException
			// maps to code -1.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			// Stream servers send the stream itself, not the page, to clients that are no browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " from " + address);
			}
			final InputStream in = connection.getInputStream();
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			in.close();
			// The body is decoded as UTF-8, whatever charset the server declares.
			return out.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}

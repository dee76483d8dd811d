/*
 * Fetches files over HTTP on a single worker thread and writes each to the path given, with
 * broadcasts that let callers follow each request. A request is refused up front when it was
 * cancelled, when the target exists without OVERWRITE, when the response is not 200, or when its
 * content type is on the UNACCEPTABLE_MIME_TYPES list. onStartCommand fills the cancelled set on
 * the main thread, and the worker reads it after each chunk, so a running download stops within
 * one buffer. A partial file is deleted on cancel or on a read or write error.
 */
package com.miritix.fallyipupa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, answering by local broadcasts
 * (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) that repeat the request's extras. The
 * CANCEL action stops the download of its FROM_URI, running or waiting.
 */
public class FileDownloader extends IntentService {
	private static final String ACTION_CANCEL = "com.miritix.fallyipupa.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.miritix.fallyipupa.FileDownloader.broadcast.";

	/** Uris whose download is to stop; a CANCEL clears its uri once the requests before it ran. */
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// The uri is marked here, on arrival, rather than when the CANCEL's turn comes in the
			// queue. This way the running request and those already waiting see it.
			cancelled.add(intent.getStringExtra("com.miritix.fallyipupa.extra.FROM_URI"));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		String uri = intent.getStringExtra("com.miritix.fallyipupa.extra.FROM_URI");
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// Requests for this uri that were queued after this CANCEL download normally.
			cancelled.remove(uri);
			return;
		}
		if (cancelled.contains(uri)) {
			reply("CANCELLED", intent);
			return;
		}
		File file = new File(intent.getStringExtra("com.miritix.fallyipupa.extra.TO_PATH"));
		// OVERWRITE defaults to false, so an existing file is kept and the request is reported as
		// an error.
		if (!intent.getBooleanExtra("com.miritix.fallyipupa.extra.OVERWRITE", false) && file.exists()) {
			replyError(intent, "File exists: " + file);
			return;
		}
		reply("DOWNLOADING", intent);
		HttpURLConnection connection = null;
		boolean writing = false;
		boolean stopped = false;
		try {
			connection = (HttpURLConnection) new URL(uri).openConnection();
			String accept = intent.getStringExtra("com.miritix.fallyipupa.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				replyError(intent, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}
			String type = connection.getContentType();
			ArrayList<String> refused =
					intent.getStringArrayListExtra("com.miritix.fallyipupa.extra.UNACCEPTABLE_MIME_TYPES");
			// Parameters after ';' are dropped and case is ignored, so "Audio/MPEG; charset=x" is
			// checked as "audio/mpeg". List entries must be lower case to match.
			if (type != null && refused != null
					&& refused.contains(type.replaceAll(";.*$", "").trim().toLowerCase())) {
				replyError(intent, "Unacceptable type " + type);
				return;
			}
			// An unknown length (-1) is reported as 0 total bytes.
			long total = Math.max(connection.getContentLength(), 0);
			long done = 0;
			long lastProgress = 0;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			// From here on, an error leaves a partial file, which the catch deletes.
			writing = true;
			try {
				byte[] buffer = new byte[8192];
				// The cancel check follows each write, so the chunk in hand is written before the
				// loop ends.
				for (int count; !stopped && (count = in.read(buffer)) > 0;) {
					out.write(buffer, 0, count);
					done += count;
					stopped = cancelled.contains(uri);
					// lastProgress starts at 0, so the first chunk always reports. After that
					// there is at most one PROGRESS every 250 ms.
					if (System.currentTimeMillis() - lastProgress >= 250) {
						lastProgress = System.currentTimeMillis();
						LocalBroadcastManager.getInstance(this).sendBroadcast(answer("PROGRESS", intent)
								.putExtra("com.miritix.fallyipupa.extra.PROGRESS_BYTES", done)
								.putExtra("com.miritix.fallyipupa.extra.TOTAL_BYTES", total));
					}
				}
			} finally {
				out.close();
				in.close();
			}
		} catch (IOException e) {
			if (writing) {
				file.delete();
			}
			// The method returns here, so an error is the only final answer this request gets.
			replyError(intent, e.toString());
			return;
		} finally {
			if (connection != null) {
				// This runs on every path, including the early returns for a bad status or content
				// type.
				connection.disconnect();
			}
		}
		if (stopped) {
			file.delete();
			reply("CANCELLED", intent);
		} else {
			reply("DOWNLOADED", intent);
		}
	}

	/** An answer repeating the request's extras. */
	private Intent answer(final String name, final Intent request) {
		Intent answer = new Intent(BROADCAST + name);
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		// putExtras copies all of the request's extras, so a receiver can match the answer by
		// FROM_URI or by any extra of its own.
		return answer.putExtras(request);
	}

	private void reply(final String name, final Intent request) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer(name, request));
	}

	private void replyError(final Intent request, final String message) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer("ERROR", request)
				.putExtra("com.miritix.fallyipupa.extra.ERROR_MESSAGE", message));
	}
}

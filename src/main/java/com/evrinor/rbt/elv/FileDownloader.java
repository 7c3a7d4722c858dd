/*
 * Handles downloads one by one on the worker thread and cancellation on the main thread.
 * onStartCommand records a cancel request's uri in the volatile field, and the copy loop checks
 * that field between buffers. The body streams into toPath plus .part, which replaces toPath only
 * after reading reaches the end. Each request broadcasts DOWNLOADING and then one of DOWNLOADED,
 * CANCELLED or ERROR, keyed by FROM_URI.
 */
package com.evrinor.rbt.elv;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads one file at a time to the path it is given, through a ".part" file, and reports
 * DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR by broadcast.
 */
public class FileDownloader extends IntentService {
	private static final String ACTION_CANCEL = "com.evrinor.rbt.elv.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.evrinor.rbt.elv.FileDownloader.broadcast.";
	private static final String EXTRA = "com.evrinor.rbt.elv.extra.";

	/** The uri whose download is to stop; set on the main thread. */
	private volatile String cancelledUri;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The uri is recorded here because onHandleIntent handles one intent at a time: the worker
		// would reach the cancel intent only after the running download had ended.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
			cancelledUri = intent.getStringExtra(EXTRA + "FROM_URI");
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Cancel intents, like any intent with an action, are also queued and are skipped here.
		if (intent == null || intent.getAction() != null)
			return;
		String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
		String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
		ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
		sendBroadcast(reply("DOWNLOADING", fromUri).putExtra(EXTRA + "TO_PATH", toPath));
		File part = new File(toPath + ".part");
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				int code = connection.getResponseCode();
				// Status 400 and above fails before any file is touched, and the message becomes
				// the ERROR broadcast's text.
				if (code >= 400)
					throw new IOException("HTTP " + code + " for " + fromUri);
				String type = connection.getContentType();
				// A Content-Type of text/html; charset=utf-8 is checked as text/html against the
				// unacceptable list.
				if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim()))
					throw new IOException("Unacceptable content type " + type + " for " + fromUri);
				part.getParentFile().mkdirs();
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(part);
				try {
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) > 0; ) {
						// Checked once per buffer of up to 8 KB; a cancel for a uri that is not
						// downloading stays recorded until that uri next reads a buffer.
						if (fromUri.equals(cancelledUri)) {
							// Cleared so the next request for the same uri is not cancelled at
							// once.
							cancelledUri = null;
							out.close();
							part.delete();
							sendBroadcast(reply("CANCELLED", fromUri));
							return;
						}
						out.write(buffer, 0, n);
					}
				} finally {
					out.close();
					in.close();
				}
			} finally {
				connection.disconnect();
			}
			File file = new File(toPath);
			// The old file is deleted first because File.renameTo may not replace an existing
			// target.
			file.delete();
			if (!part.renameTo(file))
				throw new IOException("Unable to write " + toPath);
			sendBroadcast(reply("DOWNLOADED", fromUri).putExtra(EXTRA + "TO_PATH", toPath)
					.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false)));
		} catch (IOException e) {
			// Any I/O failure, including a 15 s connect or read timeout, removes the partial file.
			part.delete();
			sendBroadcast(reply("ERROR", fromUri).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
		}
	}

	private Intent reply(String what, String fromUri) {
		return new Intent(BROADCAST + what).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "FROM_URI", fromUri);
	}
}

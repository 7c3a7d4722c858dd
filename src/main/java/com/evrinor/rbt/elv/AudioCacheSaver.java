/*
 * Persists an AudioCacheMap that arrives as a parcelable extra. Its writeTo output goes to the
 * named file, opened with MODE_PRIVATE, which replaces earlier contents. A broadcast ending in
 * SAVED or ERROR then reports the outcome along with the filename.
 */
package com.evrinor.rbt.elv;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache it is handed to a file in the app's files folder.
 */
public class AudioCacheSaver extends IntentService {
	private static final String BROADCAST = "com.evrinor.rbt.elv.AudioCacheSaver.broadcast.";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
		String result = "SAVED";
		try {
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
			try {
				cache.writeTo(out);
			} finally {
				out.close();
			}
		} catch (IOException | RuntimeException e) {
			result = "ERROR";
		}
		sendBroadcast(new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(AudioCacheService.EXTRA_FILENAME, filename));
	}
}

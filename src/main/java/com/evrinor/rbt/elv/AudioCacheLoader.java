/*
 * Loads a saved AudioCacheMap on the service's worker thread. The filename extra names a file
 * under getFilesDir, which is parsed by AudioCacheMap.readFrom. The map is broadcast with the
 * LOADED action, and a read failure sends ERROR without a map.
 */
package com.evrinor.rbt.elv;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads a cache file from the app's files folder and broadcasts the map; a missing file is an
 * empty cache.
 */
public class AudioCacheLoader extends IntentService {
	private static final String BROADCAST = "com.evrinor.rbt.elv.AudioCacheLoader.broadcast.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap cache = new AudioCacheMap();
		// The reply is built first so both outcomes carry the filename; the error path only
		// changes its action.
		Intent reply = new Intent(BROADCAST + "LOADED").addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		File file = new File(getFilesDir(), filename);
		// With no file, the empty map made above goes out as a normal LOADED result.
		if (file.exists()) {
			try {
				DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
				try {
					cache = AudioCacheMap.readFrom(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				sendBroadcast(reply.setAction(BROADCAST + "ERROR"));
				return;
			}
		}
		sendBroadcast(reply.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, cache));
	}
}

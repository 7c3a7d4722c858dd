/*
 * Runs on an IntentService worker thread, handling one intent at a time. It reads the item, the
 * asset folder and the ringtone type from the extras. It then copies the track's bytes into a
 * public external folder chosen by type, registers the file in the media store and sets it as the
 * default sound of that type. It ends with a RINGTONE_SET broadcast, or with an ERROR broadcast
 * carrying the exception message when any step throws.
 */
package com.evrinor.rbt.elv;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the public sound folder of its kind, adds it to the media store and makes
 * it the system's default ringtone, notification or alarm sound.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.evrinor.rbt.elv.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		try {
			// NOTIFICATION and ALARM get their own folders; any other type, including the default
			// TYPE_RINGTONE, goes to Ringtones.
			String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			dir.mkdirs();
			// The file is named after the last segment of the uri's path, so a track with the same
			// name overwrites an earlier copy.
			File file = new File(dir, new File(Uri.parse(item.uri).getPath()).getName());
			// Asset tracks are read from the folder extra joined with the uri; other tracks are
			// read from their URL.
			InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri) : new URL(item.uri).openStream();
			try {
				OutputStream out = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) > 0; )
						out.write(buffer, 0, n);
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// Only a name ending in .ogg is marked audio/ogg; every other name is stored as
			// audio/mpeg.
			values.put(MediaStore.MediaColumns.MIME_TYPE, file.getName().endsWith(".ogg") ? "audio/ogg" : "audio/mpeg");
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (uri == null)
				throw new IOException("the media store refused " + file);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			sendBroadcast(new Intent(PREFIX + "RINGTONE_SET"));
		} catch (IOException | RuntimeException e) {
			// String.valueOf turns a missing message into "null", so the extra is always present.
			// A missing AUDIO_ITEM extra also ends here, through the NullPointerException it
			// causes.
			sendBroadcast(new Intent(PREFIX + "ERROR").putExtra("com.evrinor.rbt.elv.extra.ERROR_MESSAGE", String.valueOf(e.getMessage())));
		}
	}
}

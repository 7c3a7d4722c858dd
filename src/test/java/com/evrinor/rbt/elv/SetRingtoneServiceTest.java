/*
 * Runs SetRingtoneService in place, with an intent carrying an asset track, its folder and a sound
 * type, and reads the outcome from the first broadcast the service sends. MediaStoreProvider
 * answers the "media" authority, so the service can insert the copied file and RingtoneManager can
 * record the new default.
 */
package com.evrinor.rbt.elv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String PREFIX = "com.evrinor.rbt.elv.SetRingtoneService.";
    private static final String FOLDER = "Audio288125/playlist_772666_417767_288125";
    private final Application app = RuntimeEnvironment.getApplication();

    /** The device's media store, as far as the service and RingtoneManager use it. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Counts inserts, giving each new row the next id.
         */
        private long rows;

        @Override public boolean onCreate() { return true; }
        /**
         * Ids follow insert order, 1, 2, 3, which setsEachDefaultSound expects for ringtone,
         * notification and alarm.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, ++rows); }
        @Override public String getType(Uri uri) { return "audio/mpeg"; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private String run(String uri, int type) {
        // Clears earlier broadcasts so that get(0) below is this run's.
        shadowOf(app).clearBroadcastIntents();
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(uri, "Morning Tone", "", AudioItem.TrackType.ASSET))
                .putExtra(PREFIX + "AUDIO_FOLDER", FOLDER)
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        // onHandleIntent is called directly, so the work is done when it returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // Removes the prefix, so an action of PREFIX plus "RINGTONE_SET" gives "RINGTONE_SET".
        return shadowOf(app).getBroadcastIntents().get(0).getAction().substring(PREFIX.length());
    }

    @Test
    public void setsEachDefaultSound() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        for (int i = 0; i < types.length; i++) {
            assertEquals("RINGTONE_SET", run("morning_tone.mp3", types[i]));
            // The track is copied into the public folder that matches its type.
            assertTrue(new File(Environment.getExternalStoragePublicDirectory(folders[i]), "morning_tone.mp3").length() > 0);
            // The provider is set up fresh in this test, so its ids start at 1 and follow the loop
            // index.
            assertEquals("content://media/external/audio/media/" + (i + 1),
                    RingtoneManager.getActualDefaultRingtoneUri(app, types[i]).toString());
        }
    }

    @Test
    public void aTrackThatCannotBeReadGivesAnError() {
        // A file missing from the asset folder makes the service broadcast its error action.
        assertEquals("ERROR", run("missing.mp3", RingtoneManager.TYPE_ALARM));
    }
}

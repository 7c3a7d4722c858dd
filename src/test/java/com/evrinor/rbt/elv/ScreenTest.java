/*
 * Runs every test once for each screen listed in screens(), each time on a screen freshly launched
 * by ScreenHarness. The tests play, pause, seek and skip tracks, cycle shuffle and repeat, open
 * the track-info dialog for a bundled track, a local stream page and a missing asset, walk the
 * permission steps for setting a default sound, share, and check that the cache file loads. They
 * read results back from views, the player service, shared preferences, toasts, dialogs and the
 * intents the activity starts.
 */
package com.evrinor.rbt.elv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The screens' jobs, each through the screen as the launcher starts it, with its services running. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest extends ScreenHarness {
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each entry is one screen's activity class name; the runner builds one ScreenTest per
        // entry and names the run after it.
        return Arrays.asList(new Object[][] {{"Audio288125"}, {"Audio288127"}, {"Audio288128"}, {"Audio288129"}});
    }

    public ScreenTest(String screen) {
        super(screen);
    }

    @Test
    public void showsTheShippedTracks() {
        // The expected title comes from a string resource named after the screen, such as
        // "Audio288125_activity_title".
        assertEquals(activity.getString(activity.getResources().getIdentifier(screen + "_activity_title", "string",
                app.getPackageName())), activity.getTitle().toString());
        // Audio288129 is checked against two fixed titles, while the other screens read theirs
        // from their own "_track_titles" array.
        String[] titles = screen.equals("Audio288129") ? new String[] {"Feed Tone One", "Feed Tone Two"}
                : activity.getResources().getStringArray(activity.getResources()
                .getIdentifier(screen + "_track_titles", "array", app.getPackageName()));
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], rowTitle(i));
        assertEquals(activity.getColor(R.color.primary), ((ColorDrawable) view(R.id.music_controls).getBackground()).getColor());
        // No child views are expected in the ad layout.
        assertEquals(0, ((ViewGroup) view(R.id.contentAdLayout)).getChildCount());
    }

    @Test
    public void tappingARowPlaysIt() {
        // Plays the second row, so the checks below can tell the playing row from row 0.
        playRow(1);
        assertTrue(player.isPlaying());
        assertEquals(rowTitle(1), player.getNowPlayingText());
        assertEquals(rowTitle(1), text(R.id.track_title));
        // The 3000 ms duration set in launch() shows as "0:03".
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_state).getVisibility());
        assertEquals(View.GONE, row(0).findViewById(R.id.row_state).getVisibility());
        assertTrue(row(1).isActivated());
        // Advances the main looper's clock so the screen's timed updates run.
        shadowOf(Looper.getMainLooper()).idleFor(2500, TimeUnit.MILLISECONDS);
        // 2500 ms shows as "0:02", so the part of a second past the whole is dropped.
        assertEquals("0:02", text(R.id.time_current));
        assertTrue(((SeekBar) view(R.id.seekbar)).getProgress() >= 2000);
    }

    @Test
    public void playPauseAndStop() {
        click(R.id.play);
        assertTrue(player.isPlaying());
        assertEquals(rowTitle(0), text(R.id.track_title));
        // While playing, the elapsed time stays visible after 600 ms.
        shadowOf(Looper.getMainLooper()).idleFor(600, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());

        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        // While paused the elapsed time blinks, so its visibility differs after 600 ms.
        int before = view(R.id.time_current).getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(600, TimeUnit.MILLISECONDS);
        assertNotEquals(before, view(R.id.time_current).getVisibility());
        // stopped, the screen stops blinking; started again, it blinks again
        controller.pause().stop();
        // Two ticks, since one check could land on a visible phase of a blink by chance.
        for (int tick = 0; tick < 2; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
            assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
        }
        controller.restart().resume();
        host.settle();
        // The first 500 ms lets the restarted screen begin its timed updates before the two
        // readings are compared.
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        before = view(R.id.time_current).getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        assertNotEquals(before, view(R.id.time_current).getVisibility());

        click(R.id.play);
        assertTrue(player.isPlaying());
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());

        // Stopping from the menu resets the bar to 0, the time to "0:00" and clears the title.
        menu(R.id.stop);
        assertTrue(player.isStopped());
        assertEquals(0, ((SeekBar) view(R.id.seekbar)).getProgress());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
        // A stopped player does not blink the time as a paused one does.
        shadowOf(Looper.getMainLooper()).idleFor(600, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
    }

    @Test
    public void previousAndNext() {
        playRow(0);
        click(R.id.next);
        assertEquals(rowTitle(1), player.getNowPlayingText());
        click(R.id.prev);
        // Going back also moves the activated row back to row 0.
        assertEquals(rowTitle(0), player.getNowPlayingText());
        assertTrue(row(0).isActivated());
    }

    @Test
    public void seekingMovesPlayback() {
        playRow(0);
        SeekBar bar = (SeekBar) view(R.id.seekbar);
        assertTrue(bar.isEnabled());
        // Calls the listener directly with fromUser true, as a drag of the bar would.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        host.settle();
        assertEquals(1500, player.getCurrentPosition());
        // 1500 ms shows as "0:01".
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenu() {
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // The playlist mode is kept in the shared preferences file named after AudioActivity,
        // under "PLAYLIST_MODE".
        assertEquals("SHUFFLE", app.getSharedPreferences("com.evrinor.rbt.elv.AudioActivity", 0).getString("PLAYLIST_MODE", null));
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", app.getSharedPreferences("com.evrinor.rbt.elv.AudioActivity", 0).getString("PLAYLIST_MODE", null));

        playRow(0);
        // Each tap moves repeat on one step: the current song, then all songs, then off, as the
        // three toasts show.
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((ImageButton) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        // The menu sets repeat-all directly, and the choice is saved under "REPEAT_MODE".
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        assertEquals("ALL_TRACKS", app.getSharedPreferences("com.evrinor.rbt.elv.AudioActivity", 0).getString("REPEAT_MODE", null));
    }

    @Test
    public void trackInfoSurvivesRotation() throws Exception {
        tagFirstTrack();
        // Group 6 is the long-press entry that opens the track-info dialog in these tests.
        contextMenu(0, 6);
        // A progress dialog is shown first, before the dialog with the track's details.
        assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(rowTitle(0), dialogText(R.id.title_text));
        assertEquals("Tone Generator", dialogText(R.id.artist_text));
        // No album was registered by tagFirstTrack, so the album field is hidden.
        assertNull(dialogText(R.id.album_text));
        assertEquals("2026", dialogText(R.id.year_text));
        assertNotNull(dialogText(R.id.description_text));

        controller.recreate();
        // The recreated activity is a new object, and the harness helpers read it from this field.
        activity = controller.get();
        host.settle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Tone Generator", dialogText(R.id.artist_text));
        assertEquals(rowTitle(0), dialogText(R.id.title_text));
    }

    @Test
    public void aLiveStreamShowsItsStatus() throws Exception {
        // Port 0 lets the system pick a free port, which the stream uri below is built from.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // The fields follow the order TrackInfoTest checks: current listeners, status, peak,
            // maximum, unique listeners, bitrate and song title, so 1 is the status and 128 the
            // bitrate.
            byte[] body = "<html><body>7,1,20,50,5,128,Live Song</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // The stream lives at "/live", yet the server answers only "/7.html", so the dialog's
            // details come from that page on the same host.
            adoptOneTrack("http://127.0.0.1:" + server.getAddress().getPort() + "/live", "Live", "on air", "stream");
            contextMenu(0, 6);
        } finally {
            // The checks below run after the server stops, since contextMenu's settle has already
            // let the page be read.
            server.stop(0);
        }
        assertTrue(dialogText(R.id.title_text).contains("Live Song"));
        String status = dialogText(R.id.shoutcast_text);
        assertTrue(status, status.contains(activity.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(activity.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsTheItemOnly() throws Exception {
        // The asset type with a file missing from the folder makes the tag lookup fail.
        adoptOneTrack("missing.mp3", "Missing", "gone", "asset");
        contextMenu(0, 6);
        assertEquals("Missing", dialogText(R.id.title_text));
        assertEquals("gone", dialogText(R.id.description_text));
        // Only what the list item itself holds is shown; the artist field stays hidden.
        assertNull(dialogText(R.id.artist_text));
    }

    @Test
    public void setsTheAlarmThroughBothPermissionSteps() {
        // Registers the media provider under the "media" authority, where the sound is recorded.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, "media");
        // With write-settings refused, the first step is a confirmation dialog.
        canWriteSettings(false);
        contextMenu(1, 3);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request), shadowOf(confirm).getMessage());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        // The positive button opens the system write-settings screen for a result.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());

        canWriteSettings(true);
        // Coming back from settings with the permission granted moves on to the storage request,
        // made with request code 3.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Grant result 0 is PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
        // The sound is set by a started service, which await hands its intent to until the alarm
        // uri appears.
        host.await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM) != null);
    }

    @Test
    public void aDeniedPermissionSetsNothing() {
        // With write-settings already allowed, the flow goes straight to the storage request.
        canWriteSettings(true);
        contextMenu(0, 2);
        // Grant result -1 is PERMISSION_DENIED.
        activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {-1});
        host.settle();
        // A refusal starts no service and leaves the notification sound unset.
        assertNull(shadowOf(app).peekNextStartedService());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void sharesWhatIsPlayingOrALongPressedTrack() {
        playRow(1);
        // The menu's share uses the track that is playing, here row 1.
        menu(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.listening_to, rowTitle(1)), share.getStringExtra(Intent.EXTRA_TEXT));

        // Group 4 shares the long-pressed row rather than the playing one.
        contextMenu(0, 4);
        share = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getString(R.string.listening_to, rowTitle(0)), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aTrackThatIsNotInTheListCannotBeShared() {
        // Built by hand rather than from a long-press on a row, so no row is selected.
        RoboMenuItem item = new RoboMenuItem(99);
        item.setGroupId(4);
        activity.onContextItemSelected(item);
        assertEquals(activity.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void goToCurrentTrackToasts() {
        // Nothing is playing yet, so the screen only shows a toast.
        menu(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upAndBackClose() {
        // Up closes the screen without starting another one.
        menu(android.R.id.home);
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The hardware volume keys act on the music stream.
        assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
    }

    @Test
    public void theScreensCacheFileIsLoadedOnStart() {
        // The same instance the screen bound to, since ServiceHost keeps one per class.
        AudioCacheService cache = host.service(AudioCacheService.class.getName());
        boolean loaded = false;
        // Looks for a "loaded" broadcast that names this screen's cache file, such as
        // "Audio288125_cache.dat".
        for (Intent sent : host.broadcasts())
            loaded |= AudioCacheService.BR_ACTION_LOADED.equals(sent.getAction())
                    && (screen + "_cache.dat").equals(sent.getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(loaded);
        assertFalse(cache.hasItem("anything"));
        controller.pause().stop();
        // Stopping unbinds both connections, one per service that ServiceHost makes bindable.
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
    }
}

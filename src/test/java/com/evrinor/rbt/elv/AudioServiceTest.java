package com.evrinor.rbt.elv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * broadcasts() cuts this length from every action without checking the prefix, so only this
     * app's broadcasts may be sent.
     */
    private static final String BROADCAST = "com.evrinor.rbt.elv.broadcast.";
    private static final String UNREACHABLE = "http://unreachable.invalid/a.mp3";
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;

    @Before
    public void setUp() {
        // Every source is a 2 s track that prepares at once, but for the one that cannot be had.
        ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource(UNREACHABLE))
                ? null : new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Reaches the service through the binder's serviceReference instead of starting it.
        service = (AudioService) ((ServiceBinder<?>) Robolectric.buildService(AudioService.class).create().get()
                .onBind(new Intent("com.evrinor.rbt.elv.audio.action.START"))).serviceReference.get();
    }

    private Playlist chimes(Playlist.RepeatMode repeatMode) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app).withResources(app,
                R.array.Audio288128_track_files, R.array.Audio288128_track_titles,
                R.array.Audio288128_track_descriptions, R.array.Audio288128_track_types);
        expander.path = "Audio288128/playlist_772666_417767_288128";
        expander.repeatMode = repeatMode;
        return expander.build();
    }

    private void command(String action, int index) {
        // Resets the start position so no earlier value moves the track that this command plays.
        service.startPosition = 0;
        service.onStartCommand(new Intent(action).putExtra("com.evrinor.rbt.elv.extra.TRACK_INDEX", index), 0, 1);
        // Idling the main looper runs the prepare and the posted broadcasts before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> broadcasts() {
        List<String> sent = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            String name = intent.getAction().substring(BROADCAST.length());
            if (intent.hasExtra("com.evrinor.rbt.elv.extra.STATE"))
                name += " " + intent.getStringExtra("com.evrinor.rbt.elv.extra.STATE");
            if (intent.hasExtra("com.evrinor.rbt.elv.extra.NOW_PLAYING_TEXT"))
                name += " " + intent.getStringExtra("com.evrinor.rbt.elv.extra.NOW_PLAYING_TEXT");
            if (intent.hasExtra("com.evrinor.rbt.elv.extra.SEEK_POSITION"))
                name += " " + intent.getIntExtra("com.evrinor.rbt.elv.extra.SEEK_POSITION", -1);
            sent.add(name);
        }
        // Clears what it read, so each call returns only broadcasts sent since the last one.
        shadowOf(app).clearBroadcastIntents();
        return sent;
    }

    @Test
    public void playsPausesResumesSeeksAndStops() {
        Playlist playlist = chimes(Playlist.RepeatMode.OFF);
        service.setPlaylist(playlist);
        // Index 1 is the second chime, "Chime Two".
        command(service.getPlayAction(), 1);
        assertEquals(List.of("TRACK_CHANGED", "STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED Chime Two",
                "STATE_CHANGED Playing"), broadcasts());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(2000, service.getDuration());

        command(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        command(service.getPlayAction(), -1);
        assertEquals(List.of("STATE_CHANGED Paused", "STATE_CHANGED Playing"), broadcasts());

        service.seekTo(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("POSITION_CHANGED 500"), broadcasts());
        assertEquals(500, service.getCurrentPosition());

        command(service.getStopAction(), -1);
        assertEquals(List.of("STATE_CHANGED Stopped", "NOW_PLAYING_TEXT_CHANGED No track"), broadcasts());
        // After a stop the position reads -1 and no item is current.
        assertEquals(-1, service.getCurrentPosition());
        assertNull(service.getCurrentItem());
    }

    @Test
    public void aTrackEndFollowsTheRepeatMode() {
        Playlist playlist = chimes(Playlist.RepeatMode.OFF);
        service.setPlaylist(playlist);
        command(service.getPlayAction(), 2);
        // 3 s of idling passes the end of the 2 s track; with OFF and the last index, 2, playback
        // stops.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS the end of the last track wraps to index 0.
        command(service.getPlayAction(), 2);
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK replays index 0 when it ends instead of moving on.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        command(service.getNextAction(), -1);
        assertEquals("Chime Two", service.getNowPlayingText());
        command(service.getPreviousAction(), -1);
        assertEquals("Chime One", service.getNowPlayingText());
    }

    @Test
    public void theStartPositionAppliesOnceToTheNextPreparedTrack() {
        service.setPlaylist(chimes(Playlist.RepeatMode.OFF));
        service.startPosition = 1200;
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra("com.evrinor.rbt.elv.extra.TRACK_INDEX", 0), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1200, service.getCurrentPosition());
        // The start position is consumed: it reads 0 once the track has started at 1200.
        assertEquals(0, service.startPosition);
        service.onStartCommand(new Intent(service.getNextAction()), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, service.getCurrentPosition());
    }

    @Test
    public void aSourceThatCannotBeHadGivesAnError() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("remote", "Remote")
                .expand(new String[] {UNREACHABLE}, new String[] {"A"}, new String[] {""}, new String[] {"file"});
        Playlist playlist = expander.build();
        service.setPlaylist(playlist);
        command(service.getPlayAction(), 0);
        List<String> sent = broadcasts();
        // The error broadcast comes last, after the stop.
        assertEquals("ERROR", sent.get(sent.size() - 1));
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        assertTrue(sent.contains("STATE_CHANGED Stopped"));
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playerState);
    }
}

package com.evrinor.rbt.elv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The four playlist managers, each started with its intents as the screens start them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys are shared by all four managers; unlike the actions they hold no screen name.
     */
    private static final String EXTRA = "com.evrinor.rbt.elv.PlaylistManager.extra.";

    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // One run per screen; each manager has its own current playlist, preferences and action
        // prefix.
        return Arrays.asList(new Object[][] {{"Audio288125"}, {"Audio288127"}, {"Audio288128"}, {"Audio288129"}});
    }

    private final String screen;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();

    public PlaylistManagerTest(String screen) {
        this.screen = screen;
    }

    private void setCurrent(Playlist playlist) {
        // Each manager keeps its playlist statically, and Audio288128's accessors have other
        // names.
        switch (screen) {
            case "Audio288125": Audio288125_PlaylistManager.setCurrentPlaylist(playlist); break;
            case "Audio288127": Audio288127_PlaylistManager.setCurrentPlaylist(playlist); break;
            case "Audio288128": Audio288128_PlaylistManager.setPlaylist(playlist); break;
            default: Audio288129_PlaylistManager.setCurrentPlaylist(playlist);
        }
    }

    private Playlist getCurrent() {
        switch (screen) {
            case "Audio288125": return Audio288125_PlaylistManager.getCurrentPlaylist();
            case "Audio288127": return Audio288127_PlaylistManager.getCurrentPlaylist();
            case "Audio288128": return Audio288128_PlaylistManager.getPlaylist();
            default: return Audio288129_PlaylistManager.getCurrentPlaylist();
        }
    }

    private String status() {
        // Each manager records its last outcome under STATUS in preferences named after it.
        return app.getSharedPreferences("com.evrinor.rbt.elv." + screen + ".PlaylistManager", 0).getString("STATUS", null);
    }

    private Intent intent(String action) {
        return new Intent("com.evrinor.rbt.elv." + screen + ".PlaylistManager.action." + action)
                .setClassName(app, "com.evrinor.rbt.elv." + screen + "_PlaylistManager");
    }

    /** Starts the manager with the intents, as the screens do, and checks the broadcasts it sends. */
    private void expectBroadcasts(List<String> expected, Intent... intents) {
        shadowOf(app).clearBroadcastIntents();
        for (Intent intent : intents)
            app.startService(intent);
        // Waits until enough broadcasts arrived, then settles so any extra ones arrive and fail
        // the equality check.
        host.await(() -> sentActions().size() >= expected.size());
        host.settle();
        assertEquals(expected, sentActions());
    }

    private List<String> sentActions() {
        List<String> actions = new ArrayList<>();
        for (Intent sent : host.broadcasts())
            actions.add(sent.getAction().substring(sent.getAction().lastIndexOf('.') + 1));
        return actions;
    }

    /** The template a screen hands the manager before it expands. */
    private Playlist template(String folder) {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.path = folder;
        builder.ownerClassName = "com.evrinor.rbt.elv." + screen;
        return builder.build();
    }

    private Intent expandIntent(String filename) throws Exception {
        Resources res = app.getResources();
        // Every screen's manager gets Audio288129's track arrays, so the expected titles are the
        // same in every run.
        String prefix = "Audio288129_track_";
        return intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", res.getIdentifier(prefix + "files", "array", app.getPackageName()))
                .putExtra(EXTRA + "TITLES_RES_ID", res.getIdentifier(prefix + "titles", "array", app.getPackageName()))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", res.getIdentifier(prefix + "descriptions", "array", app.getPackageName()))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", res.getIdentifier(prefix + "types", "array", app.getPackageName()))
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void expandReadsTheBundledFeedThenSaves() throws Exception {
        setCurrent(template("Audio288129/playlist_772666_417767_288129"));
        expectBroadcasts(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), expandIntent("list.json"));
        assertEquals("SAVED", status());
        Playlist expanded = getCurrent();
        assertEquals(2, expanded.size());
        assertEquals("Feed Tone One", expanded.getItem(0).title);
        assertEquals("feed_tone_two.mp3", expanded.getItem(1).uri);
        assertTrue(expanded.getItem(0).isAsset());
        assertEquals("com.evrinor.rbt.elv." + screen, expanded.ownerClassName);
        assertTrue(new File(app.getFilesDir(), "list.json").exists());
    }

    @Test
    public void expandErrorsAndCancel() throws Exception {
        setCurrent(template("no/such/folder"));
        expectBroadcasts(Arrays.asList("ERROR"), expandIntent("list.json"));
        assertEquals("ERROR_EXPANDING", status());

        // With no current playlist an expand fails as ERROR_EXPANDING as well.
        setCurrent(null);
        expectBroadcasts(Arrays.asList("ERROR"), expandIntent("list.json"));
        assertEquals("ERROR_EXPANDING", status());

        setCurrent(template("Audio288129/playlist_772666_417767_288129"));
        // A CANCEL sent before the EXPAND makes that expand end as CANCELLED_EXPANDING.
        expectBroadcasts(Arrays.asList("ERROR"), intent("CANCEL"), expandIntent("list.json"));
        assertEquals("CANCELLED_EXPANDING", status());
    }

    @Test
    public void saveThenLoadWithinTheMaxAgeOnly() throws Exception {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app).withResources(app,
                R.array.Audio288128_track_files, R.array.Audio288128_track_titles,
                R.array.Audio288128_track_descriptions, R.array.Audio288128_track_types);
        builder.path = "Audio288128/playlist_772666_417767_288128";
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.description = "three chimes";
        Playlist playlist = builder.build();
        // The saved current index is 2, so the loaded list's current item is the third, "Chime
        // Three".
        playlist.setCurrentIndex(2);
        setCurrent(playlist);
        expectBroadcasts(Arrays.asList("PLAYLIST_SAVED"), intent("SAVE").putExtra(EXTRA + "FILENAME", "saved.json"));
        assertEquals("SAVED", status());

        setCurrent(null);
        expectBroadcasts(Arrays.asList("PLAYLIST_LOADED"), intent("LOAD").putExtra(EXTRA + "FILENAME", "saved.json"));
        // A load with no maximum age reports FRESH.
        assertEquals("FRESH", status());
        Playlist loaded = getCurrent();
        assertNotNull(loaded);
        assertTrue(loaded.isSamePlaylist(playlist));
        assertEquals(3, loaded.size());
        assertEquals("Chime Three", loaded.getCurrentItem().title);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals("three chimes", loaded.description);
        assertEquals("Audio288128/playlist_772666_417767_288128", loaded.folder);

        // Back-dates the file two days (2 * 86400000 ms), so a one-day limit (86400000 ms) refuses
        // it as STALE.
        new File(app.getFilesDir(), "saved.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        expectBroadcasts(Arrays.asList("PLAYLIST_NOT_LOADED"), intent("LOAD").putExtra(EXTRA + "FILENAME", "saved.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        assertEquals("STALE", status());
    }

    @Test
    public void loadOrSaveThatCannotGiveAList() throws Exception {
        expectBroadcasts(Arrays.asList("PLAYLIST_NOT_LOADED"), intent("LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
        assertEquals("NOT_FOUND", status());

        FileOutputStream corrupt = new FileOutputStream(new File(app.getFilesDir(), "corrupt.json"));
        corrupt.write("{not json".getBytes());
        corrupt.close();
        expectBroadcasts(Arrays.asList("PLAYLIST_NOT_LOADED"), intent("LOAD").putExtra(EXTRA + "FILENAME", "corrupt.json"));
        assertEquals("ERROR_LOADING", status());

        setCurrent(template("Audio288125/playlist_772666_417767_288125"));
        // An empty filename makes the save fail as ERROR_SAVING.
        expectBroadcasts(Arrays.asList("ERROR"), intent("SAVE").putExtra(EXTRA + "FILENAME", ""));
        assertEquals("ERROR_SAVING", status());
    }
}

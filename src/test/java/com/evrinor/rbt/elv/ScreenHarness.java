/*
 * Launches one of the app's screens under Robolectric the way the launcher does, with its player
 * and cache services hosted by a ServiceHost, and offers the taps, menu picks and long-presses
 * that tests drive it with. Each helper that acts on the screen ends with host.settle(), so
 * started services get their intents and the main looper runs before the test looks at anything.
 * launch() fixes media, storage and task behaviour before the first start(). adoptOneTrack stops
 * the current activity and calls start() again, which replaces controller, activity and player.
 */
package com.evrinor.rbt.elv;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** A screen started as the launcher starts it, with its services running, and the moves a person makes on it. */
abstract class ScreenHarness {
    /**
     * The activity's simple class name, such as "Audio288125"; it also prefixes the asset folder
     * and the saved list file name.
     */
    final String screen;
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Made bindable when the harness is built, before any activity starts, so the screen's first
     * binds already reach the single service instances.
     */
    final ServiceHost host = new ServiceHost().bindable();
    ActivityController<? extends Activity> controller;
    Activity activity;
    AudioService player;

    ScreenHarness(String screen) {
        this.screen = screen;
    }

    @Before
    public void launch() throws Exception {
        // Every media source reports 3000 ms and prepares with no delay, which is why a playing
        // track shows a total of "0:03".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Runs each AsyncTask on the thread that executes it, so background lookups have finished
        // by the time the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The data-source key depends on the offset only, so the descriptor tagFirstTrack opens
        // and the one the app opens on the same asset map to the same metadata.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        start();
    }

    /** Starts the screen as the launcher does and waits for its rows. */
    void start() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, "com.evrinor.rbt.elv." + screen);
        // setup() takes the activity through create, start and resume; the class is read back from
        // the intent's component, so the screen name alone picks it.
        controller = Robolectric.buildActivity(Class.forName(main.getComponent().getClassName()).asSubclass(Activity.class), main).setup();
        activity = controller.get();
        // The one instance ServiceHost keeps for this class, which is also the one the screen is
        // bound to.
        player = host.service(AudioService.class.getName());
        // The rows appear only after the services answer, so this polls until row 0 exists and
        // fails after ten seconds.
        host.await(() -> row(0) != null);
        host.settle();
    }

    View view(int id) {
        return activity.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    View row(int position) {
        // The view with the recycler id is a container whose first child is the ListView that
        // holds the rows.
        ListView list = (ListView) ((ViewGroup) view(R.id.recycler)).getChildAt(0);
        // Turns a list position into a child index: with the first visible position at 3, position
        // 5 is child 2; a row outside the visible range gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    void click(int id) {
        view(id).performClick();
        host.settle();
    }

    void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        host.settle();
    }

    /** Long-presses a row and picks the context-menu entry of the group. */
    void contextMenu(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        MenuItem chosen = null;
        // If several entries share the group, the last one wins; if none does, chosen stays null
        // and the assertion below fails.
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
                chosen = menu.getItem(i);
        assertNotNull("no entry of group " + group, chosen);
        activity.onContextItemSelected(chosen);
        host.settle();
    }

    void playRow(int position) {
        row(position).performClick();
        host.settle();
    }

    void tagFirstTrack() throws Exception {
        // The first adapter item's uri is used as a file name inside the screen's asset folder.
        String file = ((PlaylistAdapter) ((RecyclerView) view(R.id.recycler)).getAdapter()).getItem(0).uri;
        // For "Audio288125", substring(5) gives "288125", so the folder is
        // "Audio288125/playlist_772666_417767_288125".
        AssetFileDescriptor fd = app.getAssets().openFd(screen + "/playlist_772666_417767_" + screen.substring(5) + "/" + file);
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        // Only artist and year are registered, so the info dialog shows no album for this track.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Generator");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        fd.close();
    }

    String dialogText(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        // Gives null for a hidden field, so tests can tell a hidden field from an empty one.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    void canWriteSettings(boolean allowed) {
        // Refusal is set as MODE_ERRORED for this app's uid and package.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Hands the screen a list of one track as it takes lists in: through the player service it
     * adopts a list from, or, for the expandable list, through the saved list file.
     */
    void adoptOneTrack(String uri, String title, String description, String type) throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(screen + "/playlist_772666_417767_" + screen.substring(5), "");
        Playlist playlist = expander.expand(new String[] {uri}, new String[] {title}, new String[] {description},
                new String[] {type}).build();
        // The running activity is stopped first, so a fresh activity from start() picks up the new
        // list.
        controller.pause().stop();
        host.settle();
        // Both paths are fed, because a screen reads its list either from the player service or
        // from the saved file.
        player.setPlaylist(playlist);
        new Playlist.PlaylistFile(playlist).save(app, screen + "_playlist.json");
        start();
    }
}

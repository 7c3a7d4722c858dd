package com.evrinor.rbt.elv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The expandable list of Audio288129: a bundled feed, expanded and saved by its manager. */
@RunWith(RobolectricTestRunner.class)
public class Audio288129Test extends ScreenHarness {
    /**
     * Action prefix of the manager's broadcasts; managerBroadcasts cuts it off so tests compare
     * bare names like PLAYLIST_SAVED.
     */
    private static final String MANAGER = "com.evrinor.rbt.elv.Audio288129.PlaylistManager.broadcast.";

    public Audio288129Test() {
        super("Audio288129");
    }

    private List<String> managerBroadcasts() {
        List<String> sent = new ArrayList<>();
        for (Intent intent : host.broadcasts())
            if (intent.getAction().startsWith(MANAGER))
                sent.add(intent.getAction().substring(MANAGER.length()));
        return sent;
    }

    private File savedList() {
        return new File(app.getFilesDir(), "Audio288129_playlist.json");
    }

    @Test
    public void theFirstOpenExpandsTheFeedAndALaterOneLoadsIt() throws Exception {
        host.await(() -> managerBroadcasts().contains("PLAYLIST_SAVED"));
        // The first open finds no saved list, so it expands the bundled feed and then saves it, in
        // this order.
        assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerBroadcasts());
        assertTrue(savedList().exists());
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());

        // Stopping saves the list, so settle lets that finish before the record is cleared and the
        // screen starts again.
        controller.pause().stop();
        host.settle();
        shadowOf(app).clearBroadcastIntents();
        // This start finds the saved file and loads it instead of expanding.
        start();
        assertTrue(managerBroadcasts().contains("PLAYLIST_LOADED"));
        assertFalse(managerBroadcasts().contains("PLAYLIST_EXPANDED"));
        assertEquals("Feed Tone Two", rowTitle(1));
    }

    @Test
    public void refreshExpandsAgain() {
        shadowOf(app).clearBroadcastIntents();
        menu(R.id.refresh);
        host.await(() -> managerBroadcasts().contains("PLAYLIST_EXPANDED"));
        assertEquals("Feed Tone One", rowTitle(0));
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
    }

    @Test
    public void aCancelledExpansionStopsTheRefreshProgress() {
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        // Refresh shows its progress as the expanded action view; a CANCELLED_EXPANDING error
        // broadcast must collapse it.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(refresh.isActionViewExpanded());
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(MANAGER + "ERROR")
                .putExtra("com.evrinor.rbt.elv.PlaylistManager.extra.STATUS", "CANCELLED_EXPANDING"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void withoutAListNextSaysThereIsNone() {
        controller.pause().stop();
        host.settle();
        // A new activity after the stop, pressed before any list is there.
        activity = Robolectric.buildActivity(Audio288129.class).setup().get();
        activity.findViewById(R.id.next).performClick();
        assertEquals(activity.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theListIsSavedOnStop() {
        // Removes the file the first open saved, so only the stop can write it again.
        assertTrue(savedList().delete());
        controller.pause().stop();
        host.await(() -> savedList().exists());
    }
}

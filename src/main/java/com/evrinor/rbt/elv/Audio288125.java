/*
 * Shows one audio playlist as a scrolling list with transport controls, and drives playback
 * through a bound AudioService and downloads through a bound AudioCacheService. The list is either
 * built straight from resource arrays, or, when it must be expanded, loaded and expanded by the
 * Audio288125_PlaylistManager service, which replies through broadcasts that
 * PlaylistManagerReceiver handles. Bindings and the three receivers are set up in onStart and
 * released in onStop, so playback state reaches the screen only while it is visible. Shuffle and
 * repeat modes are stored in shared preferences and copied onto both this screen's playlist and
 * the service's. Context menu entries carry the action in their group id and the track index in
 * their item id. Ringtone, notification and alarm requests pass through a settings-permission and
 * storage-permission flow before SetRingtoneService is started.
 */
package com.evrinor.rbt.elv;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Receives all input for the screen: its own click handler serves the player buttons, and the
 * adapter's item-click and context-menu callbacks both come back to this class.
 */
public class Audio288125 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    /**
     * Shared by every instance of the screen; isParentReachable asks it about the "material"
     * parent.
     */
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 marks the colour as not yet known; onCreate fills it once from
     * ColorUtils.getListenerColor, and the share actions use its colour name as fallback text when
     * there is nothing else to share.
     */
    int defaultColor = -1;
    /**
     * Together with pendingType, holds one sound request while permission dialogs are open: the
     * code is 1, 2 or 3 for ringtone, notification or alarm. -1 in either field means no request
     * is waiting.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name, requestWritePermission stores the track index here, and
     * onRequestPermissionsResult passes it to setAsSound as that index.
     */
    private int pendingType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Placeholder until applyToolbarTheme runs. The primary colour tints the play, pause, previous
     * and next buttons and the time and title text, and the secondary colour tints inactive
     * shuffle and repeat indicators.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * audioBound turns true only in onServiceConnected. bindRequested turns true as soon as
     * bindService is called, so onStart does not bind twice and onStop still unbinds a connection
     * that has not arrived yet.
     */
    private boolean audioBound = false;
    private boolean bindRequested = false;
    /**
     * These four flags decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; all start enabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * True when the track resources must be expanded by the playlist manager instead of being read
     * directly. It is saved in the bundle and also decides whether onStop writes the playlist to
     * file.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshAdapter call starts track 0 and then clears
     * the flag. onCreate resets it to false.
     */
    private boolean reloadPending;
    private boolean retainingInstance;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh progress should be shown once the options menu exists;
     * onCreateOptionsMenu applies it and showRefreshItem or hideRefreshItem clear it.
     */
    private boolean startProgress;
    /**
     * Decides whether the refresh menu entry is kept; it is true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * This screen's playlist. When the bound service holds the same playlist, the field is swapped
     * for the service's instance so both share one current index and state.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheService audioCacheService;
    private AudioCacheStore cache;
    private boolean cacheBound;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;
    /**
     * Last text put on the track title, kept even when the view is missing so it can be saved and
     * restored across recreation.
     */
    private String statusText;
    private View trackInfoView;
    /**
     * The trackInfo fields hold what dialog 2 shows; showTrackInfo fills them and onPrepareDialog
     * reads them. Each is saved in onSaveInstanceState so an open dialog survives recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details dialog 3 is fetching. It is set before showDialog(3) and cleared when the
     * fetch ends, fails or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running details fetch, kept so that cancelling dialog 3 or destroying the screen can cancel
     * it.
     */
    TrackInfoTask metadataTask;
    private CacheUpdateTask cacheTask;
    /**
     * Compared with an item's uri by isNewHtml: a live stream whose uri equals this value skips
     * the network fetch and shows the dialog with empty metadata.
     */
    volatile String lastBadHtml;
    private boolean blinkOn = false;
    /**
     * Created with the activity, so posted runnables run on the thread that built the activity,
     * which lets showTrackInfo move dialog work there.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs when the player binds. The service instance is taken from the binder's
        // serviceReference, the seek bar is refreshed, and the playlists of screen and service are
        // reconciled.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio288125.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Audio288125.this.audioBound = true;
            Audio288125.this.updateSeekBar();
            // If the service is already paused on this screen's list when the screen binds, the
            // time label starts blinking at once, matching what the Paused broadcast would have done.
            if (Audio288125.this.audioService.getState() == AudioService.PlaybackState.Paused
                    && Audio288125.this.isPlayingCurrentPlaylist()) {
                Audio288125.this.startBlinking();
            }
            // Reconciles the two playlists: if the service holds a non-empty copy of the same
            // playlist, the screen adopts the service's instance and gives it to the adapter; if
            // the service holds nothing or an empty list, the screen's list is handed over. A
            // service playing a different playlist is left alone.
            if (Audio288125.this.playlist != null && Audio288125.this.audioService != null) {
                Playlist servicePlaylist = Audio288125.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio288125.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio288125.this.playlist = servicePlaylist;
                        // As at every hand-over in this class, the service's start position goes
                        // to 0 and auto resume is turned off.
                        Audio288125.this.audioService.startPosition = 0;
                        Audio288125.this.audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio288125.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio288125.this.audioService.setPlaylist(Audio288125.this.playlist);
                    Audio288125.this.audioService.startPosition = 0;
                    Audio288125.this.audioService.setAutoResume(false);
                }

                // A reload that was waiting for the service now starts the first track, because
                // playTrack needs a bound service to send the play intent.
                if (Audio288125.this.reloadPending) {
                    Audio288125.this.playTrack(0);
                    Audio288125.this.reloadPending = false;
                }
            }

            // Indicators are repainted here because the connection may come after the first paint
            // in onCreate.
            Audio288125.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService field keeps its last value until
            // onDestroy.
            Audio288125.this.audioBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Each connection points the cache service at this screen's own cache file,
            // "Audio288125_cache.dat".
            Audio288125.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Audio288125.this.cacheBound = true;
            Audio288125.this.audioCacheService.switchCacheFile("Audio288125_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio288125.this.cacheBound = false;
            // Clearing cache drops this screen's reference to the cache store along with the
            // binding.
            Audio288125.this.cache = null;
        }
    };
    // Toggles the current time label on and off while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // blinkOn says which state this tick applies; flipping it afterwards makes the label
        // alternate visible, invisible, visible, and so on. Nothing happens until the time view
        // has been looked up.
        @Override
        public final void run() {
            if (Audio288125.this.currentTimeView != null) {
                if (Audio288125.this.blinkOn) {
                    Audio288125.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio288125.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio288125.this.blinkOn = !Audio288125.this.blinkOn;
            }
        }
    });
    /**
     * Polls the service's position once per second and writes it to the seek bar and time label.
     * It schedules itself again only while the service is playing, so the loop ends when playback
     * pauses or stops, and updateSeekBar starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio288125.this.audioService != null) {
                if (Audio288125.this.seekBar != null) {
                    int position = Audio288125.this.audioService.getCurrentPosition();
                    // -1 means the service has no position yet; the label then shows "0:00".
                    if (position != -1) {
                        Audio288125.this.seekBar.setProgress(position);
                        Audio288125.this.setCurrentTime(TimeFormat.format(position));
                    } else {
                        Audio288125.this.seekBar.setProgress(position);
                        Audio288125.this.setCurrentTime("0:00");
                    }
                    if (Audio288125.this.audioService.isPlaying()) {
                        Audio288125.this.seekBar.postDelayed(Audio288125.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Title and type reported to analytics; the type is the fixed string "Audio".
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio288125_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent screen is reachable when the shared reachability helper reports it for the
        // "material" key.
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch colour was found; the controls bar then keeps its background, but the
        // text colour is still applied below.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout layout = this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        // A textColor of -1 makes applyToolbarTheme fall back to the theme's colours.
        this.applyToolbarTheme(textColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Builds the view, restores saved state, and then either builds the playlist directly or asks
     * the playlist manager for it. The playlist manager replies later through
     * PlaylistManagerReceiver, so in that case the playlist stays null until a broadcast arrives.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio288125_activity_title);
        // The music controls come from a ViewStub. Setting the inflated id to -1 (View.NO_ID)
        // keeps the inflated layout's own id instead of replacing it with the stub's.
        ViewStub stub = this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons switches
        // their visibility often. The other buttons are looked up only to attach this activity as
        // their click listener.
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that item changes do not resize the list itself; a
        // linear manager gives the vertical track list.
        this.recyclerView = this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Filled only once per instance, since -1 marks it unset.
        if (this.defaultColor == -1) {
            this.defaultColor = ColorUtils.getListenerColor(this);
        }

        // restoringTrackInfo is true when the saved state had a details fetch in progress or the
        // details dialog open. In that case the playlist is reloaded with a maximum age of 0
        // below, not one day.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            boolean wasShowing = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key name "LastBad7Html" must match the one in onSaveInstanceState exactly.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = this.pendingItem != null ? true : wasShowing;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The restored title text goes back onto the title view straight away, so a recreated
            // screen shows the same status line.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // The reload flag is cleared after the restore so that a new instance never starts track 0
        // on its own.
        this.reloadPending = false;
        // If the manager is idle, the playlist is obtained now. If it is still loading for an
        // earlier instance, this one waits for its broadcast.
        if (!Audio288125_PlaylistManager.isLoading(this)) {
            // Expandable playlists are loaded from the saved JSON file. The maximum age is
            // 86,400,000 ms (24 × 60 × 60 × 1000, one day), or 0 when track details are being
            // restored.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio288125_track_types, R.array.Audio288125_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A list that needs no expansion is built here from the four parallel resource
                // arrays (files, titles, descriptions, types), with modes read from preferences
                // and this class's name recorded as owner.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio288125/playlist_772666_417767_288125";
                Playlist.PlaylistExpander tracksBuilder = builder.withResources(this, R.array.Audio288125_track_files,
                        R.array.Audio288125_track_titles, R.array.Audio288125_track_descriptions,
                        R.array.Audio288125_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = this.getShuffleMode();
                tracksBuilder.repeatMode = this.getRepeatMode();
                tracksBuilder.ownerClassName = this.getClass().getName();
                this.playlist = tracksBuilder.build();
                this.refreshAdapter();
            }
        } else {
            // On a fresh start while loading is under way, only the expandable flags are computed;
            // after recreation they are already restored from the bundle.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio288125_track_types, R.array.Audio288125_track_files);
            }

            // If the manager is expanding, the refresh progress is shown now, or deferred until
            // the menu exists.
            if (Audio288125_PlaylistManager.isExpanding(this)) {
                this.showRefreshItem();
            }
        }

        // The hardware volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // AdLoader fills the contentAdLayout container; onRestart refreshes it for expandable
        // playlists.
        AdLoader.attach(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // The display's current rotation is recorded when the screen is created.
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to use the theme's colours until onToolbarSwatchReady delivers
        // a swatch.
        this.applyToolbarTheme(-1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling with interruption stops a details fetch that could otherwise call back into a
        // destroyed activity through showTrackInfo.
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }

        // Both references are dropped so nothing else on this instance uses them after
        // destruction.
        this.pendingItem = null;
        this.audioService = null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is read again on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binds with the START action and player type 0. BIND_AUTO_CREATE creates the service if
        // it is not running, and onServiceConnected completes the set-up.
        if (!this.audioBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.evrinor.rbt.elv.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.evrinor.rbt.elv.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, and onStop unbinds it without checking a
        // flag.
        this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // sets the field back to null, so each start and stop pair registers it exactly once.
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evrinor.rbt.elv.broadcast.STATE_CHANGED");
            filter.addAction("com.evrinor.rbt.elv.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evrinor.rbt.elv.broadcast.POSITION_CHANGED");
            filter.addAction("com.evrinor.rbt.elv.broadcast.TRACK_CHANGED");
            filter.addAction("com.evrinor.rbt.elv.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evrinor.rbt.elv.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evrinor.rbt.elv.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evrinor.rbt.elv.Audio288125.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evrinor.rbt.elv.Audio288125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evrinor.rbt.elv.Audio288125.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evrinor.rbt.elv.Audio288125.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evrinor.rbt.elv.Audio288125.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // If the service is not connected yet, this disables the seek bar; onServiceConnected
        // calls it again once the service arrives.
        this.updateSeekBar();
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Each pause stores the list's scroll position, player state and current track, and clears the
     * retaining flag set during a configuration change.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistState();
        this.retainingInstance = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The dialog's scroll offset is read only while it is showing. Otherwise no offset is
        // written, and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgress);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set only on the configuration-change path; onPause clears it again.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Expandable playlists are written to file when the screen stops, unless the manager is
        // already saving.
        if (this.playlistExpandable && !Audio288125_PlaylistManager.isSaving(this)) {
            this.savePlaylistToFile();
        }

        // Cancels the cache reconciliation task so it does not finish against an unbound cache
        // service.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Unbinding happens once a bind was asked for, whether or not it has connected yet.
        // bindRequested is reset with it so that the next onStart binds again.
        if (this.audioBound || this.bindRequested) {
            this.unbindService(this.playerConnection);
            this.audioBound = false;
            this.bindRequested = false;
        }
        // The cache binding is released whether or not it ever connected.
        this.unbindService(this.cacheConnection);
        this.cacheBound = false;

        if (this.audioReceiver != null) {
            this.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Both references are dropped so the next start looks the views up again. A null
        // trackTitleView also makes updateSeekBar copy the service's now-playing text onto the
        // title.
        this.trackTitleView = null;
        this.seekBar = null;
        // Collapses any refresh progress and clears startProgress, so a stopped screen does not
        // reopen it from stale state.
        this.hideRefreshItem();
        // The service connection starts the blink again on the next start.
        this.stopBlinking();
    }

    /**
     * Coming back to the screen rechecks the manager. An EXPANDED status triggers a new expansion,
     * and a SAVED status reloads the file with the one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio288125_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Value 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which keeps share on the toolbar. When
        // sharing is off, the item is removed from the inflated menu.
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A progress request that came in
        // before the menu existed, recorded in startProgress, is applied now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgress) {
                this.showRefreshItem();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Builds the two managed dialogs: 2 shows track details and 3 shows an indeterminate progress
     * message while the details are fetched. onPrepareDialog fills dialog 2 and starts the fetch
     * for dialog 3.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept in a field so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Closing the dialog with OK or by cancelling records it as closed, so the
                        // next saved state does not ask for it to be restored.
                        Audio288125.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio288125.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                // ProgressDialog is the dialog that appears during a details fetch.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress cancels the fetch, forgets the item, and removes
                        // the dialog so the next showDialog(3) builds it again.
                        if (Audio288125.this.metadataTask != null) {
                            Audio288125.this.metadataTask.cancel(true);
                            Audio288125.this.metadataTask = null;
                            Audio288125.this.pendingItem = null;
                            Audio288125.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Called on every showDialog. For dialog 2 it copies the trackInfo fields into the view; for
     * dialog 3 it starts the fetch that ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each field row (heading, divider, text) is shown only for a non-empty value. Null
            // and "" both hide the whole row with GONE.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // A null or empty title is replaced by the track_has_no_title text; the title
                    // row itself is never hidden.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleView.setText(this.trackInfoTitle);
                    } else {
                        titleView.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved offset is applied in a posted runnable so it runs after
                        // layout, when the scroll view can actually scroll that far. This happens
                        // only when a description is shown.
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio288125.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Picks the fetch that suits the item. A live stream whose uri differs from
            // lastBadHtml gets a network metadata task; any other live stream shows empty metadata
            // at once; other items have their file tags read.
            AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.enclosure.isLiveStream()) {
                    if (this.isNewHtml(item.uri)) {
                        this.pendingItem = item;
                        TrackListener listener = new TrackListener(this, item);
                        PlaylistListener task = new PlaylistListener(listener);
                        this.metadataTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        // The stream's uri matches lastBadHtml, so no fetch runs and the dialog
                        // opens with the empty metadata instance.
                        this.showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    this.pendingItem = item;
                    TrackInfoApplier applier = new TrackInfoApplier(this, item);
                    // Bundled assets are opened as file descriptors from the playlist folder. For
                    // folder "music" and uri "a.mp3" the path is "music/a.mp3"; a null or empty
                    // folder leaves just "a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(applier);
                        this.metadataTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = this.playlist.folder;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch is abandoned and ReloadTask
                            // is posted for the item, so nothing is left running.
                            e.printStackTrace();
                            this.metadataTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new ReloadTask(this, item));
                            }
                        }
                    } else {
                        InfoTask infoTask = new InfoTask(applier);
                        this.metadataTask = infoTask;
                        infoTask.execute(new String[]{item.uri});
                    }
                }
            } else if (this.handler != null) {
                // With no item to describe, ErrorToastTask is posted instead of starting a fetch.
                this.handler.post(new ErrorToastTask(this));
            }
        }
    }

    /**
     * Left empty, so leaving the screen triggers no extra work here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Only SEQUENTIAL checks the "off" entry; any other mode checks "on".
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int itemId;
                // An unknown repeat mode checks "off", the same as OFF.
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when requestSettingsPermission opens the system
        // write-settings screen. If the permission was granted there, the same pending request
        // goes on to the storage step; otherwise it is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingType != -1) {
                    this.requestWritePermission(this.pendingRequestCode, this.pendingType);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Request codes 1 to 3 come from requestWritePermission's storage request. The sound is set
     * only when the first result is granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Permission request codes 1, 2 and 3 map to the ringtone, notification and alarm
                // sound types, the values the ringtone service receives.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, granted, denied or unrelated, so a
        // later dialog cannot reuse it.
        this.pendingRequestCode = -1;
        this.pendingType = -1;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // This entry only shows a "no current track" toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh stores the list state, then asks the manager to rebuild the playlist from
            // resources; expandPlaylist also shows the progress item.
            case R.id.refresh:
                this.savePlaylistState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            // The repeat entries work only once a playlist exists. Otherwise they report unhandled
            // and the base class receives them.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                // Share text is built from the service when it has a prepared track. With
                // now-playing "Song" and a remote item, it is the listening_to text for "Song"
                // followed by a space and the item's uri. Without a prepared service, the list's
                // current item is described instead.
                String text = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    // The placeholder no_track text is not shared as a title.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasRemoteUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.getListeningToText(this.playlist.getCurrentItem());
                }
                // When nothing could be described, the listening_to text is built around the
                // default colour's name instead.
                String shareText = text.length() == 0 ? this.getString(R.string.listening_to, ColorUtils.getColorName(this, this.defaultColor)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    // Stop is sent as an intent to the service's own stop action, not as a direct
                    // call.
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Anything this switch did not handle goes to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no track index, so the base class receives it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        } else {
            // The group id selects the action and the item id is the track's position, as set in
            // onCreateItemContextMenu. Groups 1 to 3 set sounds, 4 shares, 6 shows details, 11 to
            // 13 download, 14 and 15 play, 16 and 17 pause and stop, 18 rewinds and 19 deletes the
            // cached file.
            switch (item.getGroupId()) {
                case 1:
                    if (this.ringtoneEnabled) {
                        // Where system settings can already be written, the flow goes straight to
                        // the storage-permission step; otherwise the user is first sent to grant
                        // write-settings access.
                        if (this.canWriteSettings()) {
                            this.requestWritePermission(1, itemId);
                            break;
                        }
                        this.requestSettingsPermission(1, itemId);
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestWritePermission(2, itemId);
                            break;
                        }
                        this.requestSettingsPermission(2, itemId);
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestWritePermission(3, itemId);
                            break;
                        }
                        this.requestSettingsPermission(3, itemId);
                    }
                    break;
                case 4:
                    // Shares the selected track's description, with the same colour-name fallback
                    // as the share menu item; a missing playlist or item shows an error toast
                    // instead.
                    if (this.shareEnabled) {
                        Intent intent;
                        if (this.playlist != null) {
                            AudioItem selected = this.playlist.getItem(itemId);
                            if (selected != null) {
                                String text = this.getListeningToText(selected);
                                String shareText = text.length() == 0
                                        ? this.getString(R.string.listening_to, ColorUtils.getColorName(this, this.defaultColor)) : text;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(itemId);
                        if (selected != null) {
                            selected.enclosure.isLiveStream();
                            // The chosen item is stored before showDialog(3), because
                            // onPrepareDialog reads it from this field to start the fetch.
                            this.pendingItem = selected;
                            this.showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(itemId);
                        // Only downloadable items that are not live streams are downloaded. The
                        // third downloadItem argument matches the AUTOPLAY extra in the fallback
                        // intent: true here, false for group 12.
                        if (selected != null && selected.isDownloadable() && !selected.enclosure.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadItem(selected.uri, false, true);
                            } else {
                                // When the cache service is not bound, the download is requested
                                // by starting the service with a DOWNLOAD intent carrying the uri.
                                // The application context is used for it.
                                Intent intent = new Intent("com.evrinor.rbt.elv.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evrinor.rbt.elv.extra.FROM_URI", selected.uri);
                                intent.putExtra("com.evrinor.rbt.elv.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                            getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(itemId);
                        if (selected != null && selected.isDownloadable() && !selected.enclosure.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadItem(selected.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.evrinor.rbt.elv.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evrinor.rbt.elv.extra.FROM_URI", selected.uri);
                            intent.putExtra("com.evrinor.rbt.elv.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                    break;
                case 13:
                    // Cancelling a download needs the bound cache service; without it the entry
                    // does nothing.
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem selected = this.playlist.getItem(itemId);
                        if (selected != null) {
                            this.audioCacheService.cancelDownload(selected.uri);
                        }
                    }
                    break;
                case 14:
                    // Groups 14 and 15 both just play the chosen track.
                    this.playTrack(itemId);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 15:
                    this.playTrack(itemId);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause works only when the service holds this playlist and the chosen row is
                    // its current track; otherwise the entry is ignored.
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed;
                        // For the track the service is playing, rewinding seeks the player to 0
                        // and clears its stored progress. For any other track, only the stored
                        // progress is cleared, which needs the cache service. The list is redrawn
                        // only when something changed.
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoResume(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemProgress(this.playlist.getItemKey(itemId), 0);
                            }
                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getItemKey(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(itemId);
                        if (selected != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteItem(selected.uri);
                                break;
                            }
                            Intent intent = new Intent("com.evrinor.rbt.elv.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evrinor.rbt.elv.extra.FROM_URI", selected.uri);
                            this.startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            // Every group listed above reports the item as handled, even when its conditions
            // skipped the action.
            return true;
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this playlist to the service and starts it at the list's current index,
            // or at 0 without a playlist, with player type 0.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.evrinor.rbt.elv.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.evrinor.rbt.elv.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, the previous action goes to the service.
                // Otherwise only the list's own current index moves back and the rows are redrawn,
                // with nothing played.
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Same split as previous: the service advances when it plays this list; otherwise
                // the list advances itself with reason MANUAL.
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as
                // on.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves repeat one step along OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
                // with a toast for the new mode.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Describes an item for sharing. Title "Song", artist "A", no album and year "1999" give "Song
     * (A, 1999)". A remote uri is appended after a space, only in the titled case. An item without
     * a title falls back to its uri alone. The result is then wrapped in the listening_to text.
     */
    private String getListeningToText(AudioItem item) {
        String text;
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }

                if (item.hasRemoteUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }

        // An empty text stays empty, so that the callers' fallback applies.
        return text.length() == 0 ? text : this.getString(R.string.listening_to, text);
    }

    /**
     * Returns "audio_event", built by lower-casing "Audio".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The text is recorded even when the view cannot be found, so the saved state still carries
     * it.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * The view is looked up lazily and cached; onStop does not clear this one, unlike the title
     * view.
     */
    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Records the request, then checks storage permission. If permission is missing, it shows a
     * rationale dialog or asks directly, using requestCode as the permission request code, which
     * onRequestPermissionsResult maps back to a sound type. If permission is already granted, the
     * sound is set at once and the request cleared.
     */
    private void requestWritePermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingType = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            // Only positive continues, and every other path clears the pending
                            // request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio288125.this.pendingRequestCode = -1;
                                Audio288125.this.pendingType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio288125.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio288125.this.pendingRequestCode);
                                break;
                            default:
                                Audio288125.this.pendingRequestCode = -1;
                                Audio288125.this.pendingType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio288125.this.pendingRequestCode = -1;
                        Audio288125.this.pendingType = -1;
                    }
                });
            } else {
                // No rationale is needed, so the system permission prompt opens directly; the
                // answer arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Codes 1, 2 and 3 become the ringtone, notification and alarm types; any other code
            // sets nothing.
            switch (requestCode) {
                case 1:
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            this.pendingRequestCode = -1;
            this.pendingType = -1;
        }
    }

    /**
     * Asks the user before opening the system screen that grants write-settings access for this
     * package. The system returns with request code 50, which onActivityResult uses to continue
     * the same pending request.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingType = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio288125.this.pendingRequestCode = -1;
                        Audio288125.this.pendingType = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.evrinor.rbt.elv"));
                        Audio288125.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio288125.this.pendingRequestCode = -1;
                        Audio288125.this.pendingType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio288125.this.pendingRequestCode = -1;
                Audio288125.this.pendingType = -1;
            }
        });
    }

    /**
     * The same click listener serves both buttons, so each listener has to check which button was
     * pressed.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Sets the track at trackIndex as a ringtone, notification or alarm sound by starting
     * SetRingtoneService with the item, the playlist folder and the sound type. It needs mounted
     * external storage ("mounted" is Environment.MEDIA_MOUNTED), a playlist and a valid index, and
     * it refuses live streams and refuses ringtones on devices without a phone. Each failure shows
     * a toast.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.enclosure.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasCellularPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.evrinor.rbt.elv.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.evrinor.rbt.elv.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.evrinor.rbt.elv.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns a RingtoneManager type into its user-facing name for toast messages.
     */
    private String getSoundTypeName(int soundType) {
        String name;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = this.getString(R.string.alarm_sound);
                break;
            default:
                // Only the ringtone, notification and alarm types are expected. Anything else throws.
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }

    /**
     * Called when a details fetch finishes. It clears the fetch fields at once, then posts the
     * dialog work to the handler. The post lets callers on other threads end up on the handler's
     * thread.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        this.metadataTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio288125.this.removeDialog(3);
                    // Metadata counts as present only when it is not null and is not the shared
                    // empty instance, compared by reference.
                    if (info != null && info != StreamMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty song title is shown under the item title, separated by one
                        // blank line.
                        if (info.getSongTitle().length() > 0) {
                            Audio288125.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            Audio288125.this.trackInfoTitle = item.title;
                        }

                        // The stream panel has five lines: online or offline from a non-zero
                        // streamStatus, current and unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        Audio288125.this.trackInfoShoutcast = new StringBuilder()
                                .append(info.streamStatus != 0 ? Audio288125.this.getString(R.string.metadata_status_online) : Audio288125.this.getString(R.string.metadata_status_offline)).append(lineSeparator)
                                .append(Audio288125.this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                                .append(Audio288125.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(lineSeparator)
                                .append(Audio288125.this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(lineSeparator)
                                .append(Audio288125.this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                                .toString();
                    } else {
                        Audio288125.this.trackInfoTitle = item.title;
                        Audio288125.this.trackInfoShoutcast = "";
                    }

                    // Artist, album and year are set to empty so onPrepareDialog hides those rows.
                    // The scroll offset starts at 0 for new details.
                    Audio288125.this.trackInfoArtist = "";
                    Audio288125.this.trackInfoAlbum = "";
                    Audio288125.this.trackInfoYear = "";
                    Audio288125.this.trackInfoDescription = item.description;
                    Audio288125.this.trackInfoScrollY = 0;
                    Audio288125.this.showingTrackInfo = true;
                    // Opening dialog 2 calls onPrepareDialog, which copies the fields just set
                    // into the view.
                    Audio288125.this.showDialog(2);
                    Audio288125.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * True when the service is known, this screen has a playlist, and the service holds the same
     * playlist. The receivers and buttons use this to decide whether playback events concern this
     * screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Asks the manager to read "Audio288125_playlist.json" if it is no older than maxAgeMillisecs.
     * The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.evrinor.rbt.elv.Audio288125.PlaylistManager.action.LOAD", null, this, Audio288125_PlaylistManager.class);
        intent.putExtra("com.evrinor.rbt.elv.PlaylistManager.extra.FILENAME", "Audio288125_playlist.json");
        intent.putExtra("com.evrinor.rbt.elv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        this.startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as an adapter's no-position value, are ignored.
        if (position >= 0) {
            this.playTrack(position);
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Builds the long-press menu for a valid row. Each entry's group id names the action and
        // its item id is the row position. The details entry needs a readable item, and the
        // ringtone entry also needs a phone.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && this.hasCellularPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private void playTrack(int position) {
        if (this.playlist != null) {
            // The current index is set even when nothing can be played yet, so the list's
            // selection still moves.
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // Playback starts only when the adapter has an item at that position and the service is
        // known.
        if ((adapter != null ? adapter.getItem(position) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.evrinor.rbt.elv.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Clearing the cached title view makes the next updateSeekBar take the title from the
            // service.
            this.trackTitleView = null;
            // If the service is not bound yet, it is bound with the same play intent;
            // onServiceConnected then updates the seek bar.
            if (!this.audioBound) {
                this.bindRequested = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }
        }
    }

    /**
     * Stores the first fully visible row, the player state and the current track in this screen's
     * private preferences (getPreferences(0), mode 0 being MODE_PRIVATE).
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            // -1 means no row is fully visible, as with an empty list; 0 is stored instead, so
            // refreshAdapter scrolls to the top.
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the pause
                    // finishes.
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylistToFile() {
        Intent intent = new Intent("com.evrinor.rbt.elv.Audio288125.PlaylistManager.action.SAVE", null, this, Audio288125_PlaylistManager.class);
        intent.putExtra("com.evrinor.rbt.elv.PlaylistManager.extra.FILENAME", "Audio288125_playlist.json");
        // The playlist goes to the manager through its static current-playlist slot, which must be
        // set before the SAVE intent starts.
        Audio288125_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Starts a rebuild of the playlist from the resource arrays. A shell playlist with this
     * screen's path, modes and owner is placed in the manager's static slot, and the resource ids
     * travel in the intent. SAVE_AFTER_EXPANDING makes the manager save once done, and the refresh
     * progress shows until PLAYLIST_EXPANDED or an error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evrinor.rbt.elv.Audio288125.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio288125_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio288125/playlist_772666_417767_288125";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio288125_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.evrinor.rbt.elv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio288125_track_files);
        intent.putExtra("com.evrinor.rbt.elv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio288125_track_titles);
        intent.putExtra("com.evrinor.rbt.elv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio288125_track_descriptions);
        intent.putExtra("com.evrinor.rbt.elv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio288125_track_types);
        intent.putExtra("com.evrinor.rbt.elv.PlaylistManager.extra.FILENAME", "Audio288125_playlist.json");
        intent.putExtra("com.evrinor.rbt.elv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshItem();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist. It then scrolls
     * to the row saved by savePlaylistState, with 0 if nothing was saved.
     */
    void refreshAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio288125));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending reload starts track 0 only when the service is stopped, or paused on a
            // different playlist; either way the flag is cleared once a playlist and service
            // exist.
            if (this.reloadPending && this.playlist != null && this.audioService != null) {
                boolean isCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or (paused and not this
                // playlist).
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isCurrent) {
                    this.playTrack(0);
                }

                this.reloadPending = false;
            }
        }
    }

    private void applyToolbarTheme(int color) {
        // -1 takes the primary colour from the toolbar theme attribute; if that attribute does not
        // resolve, the previous primary colour stays.
        if (color == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeColors(this, themeRes));
            }
        } else {
            this.primaryColor = color;
        }

        // The secondary colour equals the primary unless the toolbar theme supplies one derived
        // from it.
        this.secondaryColor = this.primaryColor;
        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeColors(this, themeRes), this.primaryColor);
        }

        ImageView playView = this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.primaryColor);
        }

        TextView currentView = this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.primaryColor);
        }

        ImageView prevView = this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.primaryColor);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String confirmationText) {
        if (this.playlist != null) {
            // Switching to shuffle reorders this screen's list at once; switching back only
            // changes the mode.
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled separately only when it is a different object; a
            // shared instance was already shuffled above.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.isSameInstance(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(shuffleMode);
        // Both modes are stored in "com.evrinor.rbt.elv.AudioActivity" preferences, where
        // getShuffleMode and getRepeatMode read them.
        SharedPreferences preferences = this.getSharedPreferences("com.evrinor.rbt.elv.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (confirmationText != null && confirmationText.length() > 0) {
            this.showToast(confirmationText);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String confirmationText) {
        // The service receives repeat through a method call, while the screen's list has its field
        // set directly.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = this.getSharedPreferences("com.evrinor.rbt.elv.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (confirmationText != null && confirmationText.length() > 0) {
            this.showToast(confirmationText);
        }
    }

    /**
     * Returns the stored shuffle mode, or SEQUENTIAL when none is stored. valueOf throws for a
     * stored name that is not a mode. The playlist and service fallbacks run only when no
     * preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = this.getSharedPreferences("com.evrinor.rbt.elv.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Same scheme as getShuffleMode, with OFF as the default repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = this.getSharedPreferences("com.evrinor.rbt.elv.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * A single Toast is created once and reused, with only its text changed, so quick taps update
     * one message.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while playing this screen's playlist; in every other case play shows.
        // Exactly one of the two is visible.
        boolean showPause = playing && this.isPlayingCurrentPlaylist();

        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // The shuffle icon stays the same for both modes; only the tint changes, primary when
            // on and secondary when off.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            // ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS use the plain repeat
            // icon, told apart by tint.
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The second setColorFilter replaces this filter, so the primary colour is
                    // what shows.
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23, M) there is no per-app write-settings permission, so writing
        // is taken as allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having a phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the menu exists, the refresh item's action view is expanded now. Otherwise startProgress
     * records the request for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgress = false;
        } else {
            this.startProgress = true;
        }
    }

    /**
     * Collapses the refresh action if it exists and always drops any deferred request.
     */
    void hideRefreshItem() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.startProgress = false;
    }

    /**
     * Matches the refresh progress to whether the manager is currently expanding.
     */
    void updateRefreshMenuItem() {
        if (Audio288125_PlaylistManager.isExpanding(this)) {
            this.showRefreshItem();
        } else {
            this.hideRefreshItem();
        }
    }

    /**
     * Looks the seek bar up again on every call, and enables it only while the service holds this
     * playlist. With a prepared track it sets the range to the duration, fills the position and
     * total labels, restarts the progress loop when playing, attaches the drag listener, and
     * updates the play and pause buttons.
     */
    private void updateSeekBar() {
        this.seekBar = this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is copied from the service only when the cached title view was
                    // cleared, as onStop and playTrack do.
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTime(TimeFormat.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTime(TimeFormat.format(duration));
                    } else {
                        this.setTotalTime("0:00");
                    }

                    if (this.audioService.isPlaying()) {
                        // This restarts the once-a-second progress loop, in place of one already
                        // scheduled. It is only scheduled while playing.
                        this.seekBar.removeCallbacks(this.progressRunnable);
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags are acted on. The service seeks only when it plays this
                        // list, but the time label follows the thumb either way.
                        if (fromUser && Audio288125.this.audioService != null) {
                            if (Audio288125.this.isPlayingCurrentPlaylist()) {
                                Audio288125.this.audioService.seekTo(progress);
                            }

                            Audio288125.this.setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    // Hands the loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist loaded) {
        // If the service has a different instance of the same playlist, the service's current item
        // is found in the loaded list so playback stays on the same track. A different playlist is
        // left in the service untouched. Otherwise the loaded list takes the service's state and
        // replaces the service's list.
        if (this.audioService != null && loaded != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();
                // When the service's list is the same object as this screen's, the index search is
                // skipped and only the state is copied.
                if (!servicePlaylist.isSameInstance(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loaded)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the item being
                    // played; otherwise the item is looked up in the loaded list by item, then by
                    // uri. For example, a current item moved from row 3 to row 5 is found at 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loaded.indexOf(currentItem);
                            if (index == -1) {
                                index = loaded.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not found (-1) leaves the loaded list's current index
                    // unchanged.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                loaded.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(loaded);
            this.audioService.startPosition = 0;
        }
    }

    private boolean cachedFileExists(String uri) {
        // True only with a bound cache service, a non-empty uri and a file at the path the cache
        // service gives for it.
        return this.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.audioCacheService.getItemPath(uri)).exists();
    }

    private void stopBlinking() {
        // Stopping also forces the label visible, in case the last tick hid it.
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    private void resetSeekBar() {
        // Resets the bar and label to zero, and looks the bar up first in case onStop cleared the
        // field.
        if (this.seekBar == null) {
            this.seekBar = this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    private void updateModeIndicators() {
        // Repaints both indicators from the stored modes.
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.evrinor.rbt.elv.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.evrinor.rbt.elv.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's replies. A loaded or expanded playlist becomes this screen's
     * list, takes the stored modes and is synced with the service. NOT_LOADED triggers an
     * expansion from resources, and an expansion error or cancellation hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean updateService = true;
            String action = intent.getAction();
            if ("com.evrinor.rbt.elv.Audio288125.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service receives the new list only
                // when it is connected and holds nothing or the same playlist as the old one.
                if (Audio288125.this.audioService == null
                        || Audio288125.this.audioService.getPlaylist() != null && !Audio288125.this.audioService.getPlaylist().isSamePlaylist(Audio288125.this.playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Audio288125.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio288125.this.getShuffleMode();
                // The loaded list is read from the manager's static slot, not from the intent.
                Playlist loaded = Audio288125_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio288125.this.playlist = loaded;
                    Audio288125.this.playlist.repeatMode = repeatMode;
                    Audio288125.this.playlist.shuffleMode = shuffleMode;
                    Audio288125.this.syncServicePlaylist(Audio288125.this.playlist);
                    Audio288125.this.refreshAdapter();
                    Audio288125.this.updateModeIndicators();
                    // The loaded list is written back to file after being adopted.
                    Audio288125.this.savePlaylistToFile();
                    if (updateService) {
                        Audio288125.this.audioService.setPlaylist(Audio288125.this.playlist);
                        Audio288125.this.audioService.startPosition = 0;
                    }

                    // After adopting the list, the seek bar is refreshed, and if the service is
                    // paused on this playlist the time label starts blinking.
                    Audio288125.this.updateSeekBar();
                    if (Audio288125.this.audioService != null && Audio288125.this.isPlayingCurrentPlaylist()
                            && Audio288125.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio288125.this.startBlinking();
                    }
                }
            } else if ("com.evrinor.rbt.elv.Audio288125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There is no usable saved file, so the list is rebuilt from resources.
                Audio288125.this.expandPlaylist();
            } else if ("com.evrinor.rbt.elv.Audio288125.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a loaded list, without the file save, since the expand
                // request asked the manager to save after expanding.
                if (Audio288125.this.audioService == null
                        || Audio288125.this.audioService.getPlaylist() != null && !Audio288125.this.audioService.getPlaylist().isSamePlaylist(Audio288125.this.playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Audio288125.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio288125.this.getShuffleMode();
                Playlist expanded = Audio288125_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio288125.this.playlist = expanded;
                    Audio288125.this.playlist.repeatMode = repeatMode;
                    Audio288125.this.playlist.shuffleMode = shuffleMode;
                    Audio288125.this.syncServicePlaylist(Audio288125.this.playlist);
                    Audio288125.this.refreshAdapter();
                    Audio288125.this.updateModeIndicators();
                    if (updateService) {
                        Audio288125.this.audioService.setPlaylist(Audio288125.this.playlist);
                        Audio288125.this.audioService.startPosition = 0;
                    }
                }

                // The refresh progress is hidden even if no expanded list was found.
                Audio288125.this.hideRefreshItem();
            } else if (!"com.evrinor.rbt.elv.Audio288125.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.evrinor.rbt.elv.Audio288125.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion that was cancelled or failed hides the progress; other
                // statuses are ignored. valueOf throws for a status name that is not a
                // PlaylistStatus.
                String status = intent.getStringExtra("com.evrinor.rbt.elv.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case CANCELLED_EXPANDING:
                        case ERROR_EXPANDING:
                            Audio288125.this.hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every service broadcast is ignored unless the service holds this screen's playlist.
            if (Audio288125.this.isPlayingCurrentPlaylist()) {
                if ("com.evrinor.rbt.elv.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.evrinor.rbt.elv.extra.STATE");
                    intent.getIntExtra("com.evrinor.rbt.elv.extra.PLAYER_TYPE", 0);
                    // Maps playback states to the controls. Preparing shows pause, resets the
                    // position and sets the title; Stopped resets the bar, shows play and blanks
                    // the title unless it reads no_track; Playing restarts progress through
                    // updateSeekBar; Paused shows play and starts blinking.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            if (Audio288125.this.audioService != null) {
                                Audio288125.this.setTrackTitle(Audio288125.this.audioService.getNowPlayingText());
                            }
                            Audio288125.this.updatePlayPauseButtons(true);
                            Audio288125.this.stopBlinking();
                            if (Audio288125.this.seekBar != null) {
                                Audio288125.this.seekBar.setProgress(0);
                            }
                            Audio288125.this.setCurrentTime("0:00");
                            break;
                        case Stopped:
                            Audio288125.this.resetSeekBar();
                            Audio288125.this.updatePlayPauseButtons(false);
                            Audio288125.this.stopBlinking();
                            if (Audio288125.this.statusText != null
                                    && !Audio288125.this.statusText.equals(Audio288125.this.getString(R.string.no_track))) {
                                Audio288125.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            Audio288125.this.updateSeekBar();
                            Audio288125.this.updatePlayPauseButtons(true);
                            Audio288125.this.stopBlinking();
                            break;
                        case Paused:
                            Audio288125.this.updatePlayPauseButtons(false);
                            Audio288125.this.startBlinking();
                            break;
                        default:
                            break;
                    }

                    // The list is redrawn after any state change so row indicators follow the
                    // service.
                    RecyclerView.Adapter adapter = Audio288125.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.evrinor.rbt.elv.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio288125.this.seekBar != null) {
                        // A missing position extra counts as 0.
                        int position = intent.getIntExtra("com.evrinor.rbt.elv.extra.SEEK_POSITION", 0);
                        Audio288125.this.seekBar.setProgress(position);
                        Audio288125.this.setCurrentTime(TimeFormat.format(position));
                    }
                } else if ("com.evrinor.rbt.elv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.evrinor.rbt.elv.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text becomes the no_track text. While stopped, new text
                    // is blanked unless the title already shows no_track.
                    if (text != null && text.length() != 0) {
                        if (Audio288125.this.audioService != null && Audio288125.this.audioService.getState() == AudioService.PlaybackState.Stopped
                                && Audio288125.this.statusText != null
                                && !Audio288125.this.statusText.equals(Audio288125.this.getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = Audio288125.this.getString(R.string.no_track);
                    }

                    Audio288125.this.setTrackTitle(text);
                } else if (!"com.evrinor.rbt.elv.broadcast.TRACK_CHANGED".equals(action)
                        && "com.evrinor.rbt.elv.broadcast.ERROR".equals(action)) {
                    // The service's error message replaces the title; a missing message leaves the
                    // title as it is.
                    String errorMessage = intent.getStringExtra("com.evrinor.rbt.elv.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio288125.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache entries with the playlist in the background and returns whether any entry
     * changed; onPostExecute redraws the list when it did. The activity field must be set before
     * execute, since every step reads through it.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio288125 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                // Read once per run: whether saved files are kept, and whether queued items start
                // downloading.
                boolean saveEnabled = CachePrefs.keepSavedFiles();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean isCurrent = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item is compared instead,
                    // so no row counts as the playing item.
                    AudioItem currentItem = isCurrent ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    // The loop also checks for cancellation so onStop can end a long pass early.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayingItem = item.isSameTrack(currentItem);
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // A saved flag stays only when saved files are kept and the file
                                // is still on disk; otherwise it is cleared.
                                if (cacheItem.saved && !(saveEnabled && this.activity.cachedFileExists(uri))) {
                                    this.activity.audioCacheService.setItemSaved(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued, downloadable, non-live items start downloading without
                                // autoplay when auto download is on.
                                if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.enclosure.isLiveStream()) {
                                        this.activity.audioCacheService.downloadItem(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!isCurrent || !isPlayingItem)) {
                                    // Entries marked playing or streaming that are not the
                                    // service's current item of this list are set back to STOPPED.
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }

                            // The playing item's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused.
                            if (isCurrent && isPlayingItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the saved flags are reconciled.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.audioCacheService.hasItem(uri) && this.activity.audioCacheService.getItem(uri).saved
                                    && !(saveEnabled && this.activity.cachedFileExists(uri))) {
                                this.activity.audioCacheService.setItemSaved(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (this.activity.playlist != null) {
                    AudioCacheService service = this.activity.audioCacheService;
                }
                changed = false;
            }

            // The result is boxed as a Boolean because the task is untyped; onPostExecute casts it
            // back.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when the task was not cancelled, something changed, and the
            // list view still exists.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

/*
 * Shows one audio playlist in a scrolling list with transport controls. Playback is driven by
 * intents sent to a bound audio service, while a cache service handles downloads and a playlist
 * manager service loads, expands and saves the list. onCreate either builds the playlist from
 * resource arrays or asks the manager for a saved copy; the manager's answer arrives through
 * PlaylistManagerReceiver and replaces the playlist field. onStart binds both services and
 * registers three receivers, and onStop saves, unbinds and unregisters them. Shuffle and repeat
 * modes persist in shared preferences, and ringtone requests carry pendingType and pendingPosition
 * across permission screens.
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
import android.text.format.DateUtils;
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
 * Activity that plays a list of audio tracks.
 */
public class Audio288129 extends AndromoActivity implements
	View.OnClickListener,
	PlaylistAdapter.OnItemClickListener,
	PlaylistAdapter.OnItemContextMenuListener
{
	/**
	 * Accent color used for the fallback share text. -1 means it is not resolved yet, and onCreate
	 * fills it from ColorUtils only in that case.
	 */
	int themeColor = -1;
	private int toolbarColor;
	private View trackInfoView;
	/**
	 * True while the track info dialog is meant to be visible. The dialog's OK and cancel handlers
	 * clear it, onPrepareDialog fills the views only when it is set, and it survives re-creation
	 * through the saved instance state.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll offset of the track info text. It is saved from the live scroll view in
	 * onSaveInstanceState and reapplied in onPrepareDialog; showTrackInfo and updateTrackInfo set
	 * it to 0 so a newly opened dialog starts at the top.
	 */
	int trackInfoScrollY;
	/**
	 * The six trackInfo strings are written by setTrackInfo and read by onPrepareDialog. For the
	 * artist, album, year, trackInfoShoutcast and description rows, a null or empty value hides
	 * the heading, divider line and text together.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched for the progress dialog. It is non-null while a fetch
	 * is pending, saved as a parcelable so a re-created progress dialog can restart the fetch, and
	 * cleared when the fetch ends or is cancelled.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * Background fetch feeding the track info dialog. The progress dialog's cancel handler and
	 * onDestroy cancel it and drop the reference.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Url of the stream whose status fetch failed most recently, compared by isNewHtml. Because
	 * the field is volatile, a value written on any thread is seen by the UI thread that reads it.
	 */
	volatile String lastBadHtml;
	/**
	 * pendingType holds a ringtone request code (REQUEST_RINGTONE, REQUEST_NOTIFICATION_SOUND or
	 * REQUEST_ALARM_SOUND) and pendingPosition holds the list row. Both are kept while the write
	 * settings screen or the storage permission prompt is open. -1 in either means nothing is
	 * pending, and each outcome of those prompts resets both.
	 */
	private int pendingType = -1;
	private int pendingPosition = -1;
	/**
	 * Text last shown as the track title. It is kept even when the title view is missing, so it
	 * can be saved and restored across re-creation; the service receiver compares it with the
	 * no_track string.
	 */
	private String statusText;
	/**
	 * True when the track list must be built by the playlist manager service rather than straight
	 * from resources. It decides whether the activity loads, saves and re-expands the playlist.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the next refreshList with a connected service, or the next audio service
	 * connection, starts the first track and clears the flag.
	 */
	private boolean waitingForRefresh;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private boolean retainingInstance;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is saved with
	 * the instance state.
	 */
	private boolean needRefreshAction;
	private Playlist playlist;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to show refresh progress that was made before the options menu existed.
	 * onCreateOptionsMenu applies it once refreshMenuItem is found.
	 */
	private boolean startProgressWhenReady;
	private AudioCacheStore cache;
	private PlayerType podcastPreference = PlayerType.STREAM;
	private Toast toast = null;
	private static boolean firstRun = true;
	/**
	 * activeColor tints the play, pause and skip buttons, the time texts and an enabled mode
	 * indicator. inactiveColor tints a disabled indicator. Both start at the same value until
	 * applyToolbarColors derives them from the theme.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * serviceBinding is set when bindService is called, and serviceBound is set when the
	 * connection arrives. onStart binds only when neither is set, and onStop unbinds when either
	 * is and then clears both, so a pending bind is not requested twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These switches control the ringtone, notification sound, alarm sound and share rows of the
	 * row context menu, and whether those commands act. shareInActionBar moves the share action
	 * into the toolbar.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareInActionBar = true;
	/**
	 * Shared by every instance, so the reachability check in isParentReachable uses one object for
	 * the whole process.
	 */
	private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed, so it is tied to the main thread's looper.
	 * Runnables posted from fetch callbacks therefore touch dialogs on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read in onCreate, or -1 when the default display is unavailable.
	 */
	private int displayRotation = -1;
	/**
	 * Cached views. onStop clears trackTitleView and seekBar so they are looked up again after a
	 * restart, and the setters below find missing views lazily.
	 */
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	/**
	 * Background pass over the cache states; onStop cancels it and drops the reference.
	 */
	private CacheCleanupTask cacheCleanupTask;

	/**
	 * Handles the result of the write settings screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only the write settings screen is handled here. The grant is read back with
		// canWriteSettings rather than from resultCode. When the permission is now held and a
		// request is pending, setRingtoneWithPermission moves on to the storage permission step;
		// when it is still missing, the pending request is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingType != -1 && pendingPosition != -1)
				{
					setRingtoneWithPermission(pendingType, pendingPosition);
				}
			}
			else
			{
				pendingType = -1;
				pendingPosition = -1;
			}
		}

		// The base class receives every result, including this one, after the pending request has
		// been handled.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Called when the user has pressed back.
	 */
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles taps on the music controls.
	 */
	@Override
	public void onClick(View view)
	{
		// Dispatches on the view id of the tapped control. Ids not listed below are ignored.
		if (null != view)
		{
			switch (view.getId())
			{
				// Play hands the activity's playlist to the service before sending the intent. The
				// service then plays this list from its current index, or from index 0 when there
				// is no playlist. startService delivers the command through the service's start
				// path even though the activity is also bound.
				case R.id.play:
				{
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
						intent.putExtra("com.evrinor.rbt.elv.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.evrinor.rbt.elv.extra.PLAYER_TYPE", 0);
						startService(intent);
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
					break;
				}

				// Pause and stop go to the service whichever playlist it is playing.
				case R.id.pause:
				{
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
						startService(intent);
					}
					break;
				}

				case R.id.stop:
				{
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
						startService(intent);
					}
					break;
				}

				// When the service is playing this list, it moves to the previous track itself.
				// Otherwise only the activity's current index moves, and the list is redrawn so
				// the highlighted row follows, without starting playback.
				case R.id.prev:
				{
					if (isPlayingCurrentPlaylist())
					{
						Intent intent = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
						startService(intent);
					}
					else if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (null != adapter)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(Audio288129.this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
					break;
				}

				case R.id.next:
				{
					if (isPlayingCurrentPlaylist())
					{
						Intent intent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
						startService(intent);
					}
					else if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (null != adapter)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(Audio288129.this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
					break;
				}

				// Toggles between the two shuffle modes. Any mode other than SEQUENTIAL turns
				// shuffle off.
				case R.id.indicator_shuffle:
				{
					Playlist.ShuffleMode mode = getShuffleMode();
					if (mode == Playlist.ShuffleMode.SEQUENTIAL)
					{
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
					}
					break;
				}

				case R.id.indicator_repeat:
				{
					// Cycles the repeat mode from OFF to ONE_TRACK to ALL_TRACKS and back to OFF;
					// each step persists the mode and toasts its label.
					Playlist.RepeatMode mode = getRepeatMode();
					switch (mode)
					{
						case OFF:
						{
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
							break;
						}

						case ONE_TRACK:
						{
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
							break;
						}

						case ALL_TRACKS:
						{
							setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
							break;
						}

						default:
						{
							break;
						}
					}
					break;
				}
			}
		}
	}

	/**
	 * Handles selection from a list context menu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// Rows added in onCreateItemContextMenu use the list position as the item id and the
		// command as the group id. The position is therefore read from the id, and the switch runs
		// on the group. An id of -1 marks an item that is not a row command, and it goes to the
		// base class.
		int position = menuItem.getItemId();
		if (position == -1)
		{
			return super.onContextItemSelected(menuItem);
		}
		switch (menuItem.getGroupId())
		{
			// If the settings permission is already held, the request goes on to the storage
			// permission step. Otherwise the user is first asked to open the write settings
			// screen, and onActivityResult resumes with the stored type and position.
			case CONTEXTMENU_RINGTONE:
			{
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(REQUEST_RINGTONE, position);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_RINGTONE, position);
					}
				}
				break;
			}

			case CONTEXTMENU_NOTIFICATION_SOUND:
			{
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(REQUEST_NOTIFICATION_SOUND, position);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, position);
					}
				}
				break;
			}

			case CONTEXTMENU_ALARM_SOUND:
			{
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(REQUEST_ALARM_SOUND, position);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_ALARM_SOUND, position);
					}
				}
				break;
			}

			// Shares the row's now-playing text as plain text through an ACTION_SEND intent. If
			// the built text is empty, a generic line naming the theme color is sent instead. A
			// missing item or playlist shows an error toast and sends nothing.
			case CONTEXTMENU_SHARE:
			{
				if (shareEnabled)
				{
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(position);
						if (item != null)
						{
							String text = getNowPlayingText(item);
							if (text.length() == 0)
							{
								text = getString(R.string.listening_to,
									ColorUtils.getColorName(Audio288129.this, themeColor));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
						{
							Toast.makeText(Audio288129.this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(Audio288129.this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			}

			// Only records the item and opens the progress dialog. The fetch itself starts in
			// onPrepareDialog, which runs each time that dialog is shown.
			case CONTEXTMENU_TRACK_INFO:
			{
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(position);
					if (item != null)
					{
						item.enclosure.isLiveStream();
						gettingTrackInfoItem = item;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}

			// Only downloadable items that are not live streams qualify. A bound cache service
			// takes the call directly. Without one, the same request goes out as a DOWNLOAD intent
			// with FROM_URI and AUTOPLAY, so the cache service handles it when it starts.
			case CONTEXTMENU_CACHE_DOWNLOAD_AND_PLAY:
			{
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isDownloadable() && !item.enclosure.isLiveStream())
					{
						// Download and play the item
						if (audioCacheService != null)
						{
							audioCacheService.downloadItem(item.uri, false, true);
						}
						else
						{
							Intent intent = new Intent("com.evrinor.rbt.elv.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.evrinor.rbt.elv.extra.FROM_URI", item.uri);
							intent.putExtra("com.evrinor.rbt.elv.extra.AUTOPLAY", true);
							startService(intent);
						}

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			}

			// Same as the previous command with autoplay off, so the file is only stored.
			case CONTEXTMENU_CACHE_DOWNLOAD:
			{
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isDownloadable() && !item.enclosure.isLiveStream())
					{
						// Download the item without playing it
						if (audioCacheService != null)
						{
							audioCacheService.downloadItem(item.uri, false, false);
						}
						else
						{
							Intent intent = new Intent("com.evrinor.rbt.elv.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.evrinor.rbt.elv.extra.FROM_URI", item.uri);
							intent.putExtra("com.evrinor.rbt.elv.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}

			// Cancelling needs the bound cache service; without it this command does nothing.
			case CONTEXTMENU_CACHE_CANCEL_DOWNLOAD:
			{
				if (playlist != null && audioCacheService != null)
				{
					AudioItem item = playlist.getItem(position);
					if (item != null)
					{
						audioCacheService.cancelDownload(item.uri);
					}
				}
				break;
			}

			// Deletes the cached copy, directly when the cache service is bound and through a
			// DELETE intent otherwise.
			case CONTEXTMENU_CACHE_DELETE:
			{
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(position);
					if (item != null)
					{
						// Delete the item
						if (audioCacheService != null)
						{
							audioCacheService.deleteItem(item.uri);
						}
						else
						{
							Intent intent = new Intent("com.evrinor.rbt.elv.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.evrinor.rbt.elv.extra.FROM_URI", item.uri);
							startService(intent);
						}
					}
				}
				break;
			}

			// Resets the saved listening progress of a row to 0. If the row is the service's
			// current track in this same playlist, playback is also rewound and auto resume is
			// turned off. Otherwise only the cache record changes, which needs a bound cache
			// service. The list is redrawn only when something was reset.
			case CONTEXTMENU_CACHE_PROGRESS_RESET:
			{
				if (audioService != null && playlist != null)
				{
					boolean success;
					boolean cancelable = playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position);
					if (cancelable)
					{
						// Item is playing: rewind it
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getItemKey(position), 0);
						}
						success = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getItemKey(position), 0);
						success = true;
					}
					else
					{
						success = false;
					}

					if (success)
					{
						// Refresh display
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (null != adapter)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			// Both play commands start the row through playTrack; the always-stream variant takes
			// the same path here.
			case CONTEXTMENU_PLAY:
			{
				playTrack(position);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case CONTEXTMENU_PLAY_ALWAYS_STREAM:
			{
				playTrack(position);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}

			// Pause and stop act only when the row is the current track of the playlist the
			// service is using, so the menu on another row does nothing.
			case CONTEXTMENU_PAUSE:
			{
				if (audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.startPosition = 0;
					audioService.setAutoResume(false);

					Intent intent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
					startService(intent);
				}
				break;
			}

			case CONTEXTMENU_STOP:
			{
				if (audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.startPosition = 0;
					audioService.setAutoResume(false);

					Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
					startService(intent);
				}
				break;
			}

			default:
			{
				return super.onContextItemSelected(menuItem);
			}
		}

		// Every handled group reports true, even when a disabled feature flag or a missing
		// playlist meant no action was taken.
		return true;
	}

	/**
	 * Called when the activity is starting.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Set the activity title
		setToolbarTitle(R.string.Audio288129_activity_title);

		// Init the music controls
		ViewStub stub = findViewById(R.id.music_controls);
		// Replaces the music_controls stub with the controls layout. NO_ID keeps the id from that
		// layout's root instead of assigning a new one, and a failed inflation hides the stub.
		if (null != stub)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (null == inflated)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Init the play button
		if (null == playButton)
		{
			// The play and pause buttons are cached in fields because updatePlayPauseButtons
			// toggles them often. The other controls only need their click listener.
			playButton = findViewById(R.id.play);
		}
		if (null != playButton)
		{
			playButton.setOnClickListener(this);
		}

		// Init the pause button
		if (null == pauseButton)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (null != pauseButton)
		{
			pauseButton.setOnClickListener(this);
		}

		// Init prev button and next buttons
		ImageButton prevButton = findViewById(R.id.prev);
		if (null != prevButton)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = findViewById(R.id.next);
		if (null != nextButton)
		{
			nextButton.setOnClickListener(this);
		}

		// Init shuffle indicator
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (null != shuffleButton)
		{
			shuffleButton.setOnClickListener(this);
		}

		// Init repeat indicator
		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (null != repeatButton)
		{
			repeatButton.setOnClickListener(this);
		}

		// Init the recycler view
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Get the theme color if it is not set yet
		if (themeColor == -1)
		{
			themeColor = ColorUtils.getListenerColor(this);
		}

		// Restore state
		boolean stillProcessingTrackInfo = false;
		// Restores the state written in onSaveInstanceState under the same keys.
		// stillProcessingTrackInfo becomes true when a fetch item was saved or the info dialog was
		// showing, and it later stops a day-old saved playlist from being accepted.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			stillProcessingTrackInfo = gettingTrackInfoItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// A restored title is shown at once, so the controls do not go blank until the service
			// reports again.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		waitingForRefresh = false;

		// If the manager service is already loading, no new load is started; its broadcast will
		// bring the playlist to PlaylistManagerReceiver.
		boolean loading = Audio288129_PlaylistManager.isLoading(this);
		if (loading == false)
		{
			// An expandable list is fetched from the saved file, and needRefreshAction keeps the
			// refresh item in the menu.
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio288129_track_types, R.array.Audio288129_track_files);
			if (playlistExpandable)
			{
				// Load the saved playlist; accept a saved copy up to one day old
				// unless track info is being shown
				needRefreshAction = true;
				long maxAge = 0L;
				if (showingTrackInfo == false && stillProcessingTrackInfo == false)
				{
					maxAge = DateUtils.DAY_IN_MILLIS;
				}
				loadPlaylist(maxAge);
			}
			else
			{
				// Build the playlist from the resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The fixed resources are turned into a playlist on this thread. It receives the
				// stored shuffle and repeat modes and the owner class name, and refreshList shows
				// it at once.
				expander.path = "Audio288129/playlist_772666_417767_288129";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
					R.array.Audio288129_track_files, R.array.Audio288129_track_titles,
					R.array.Audio288129_track_descriptions, R.array.Audio288129_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
		}
		else
		{
			// Playlist is loading
			if (savedInstanceState == null)
			{
				// On a fresh start the expandable flag is worked out here; after re-creation the
				// restored value stands. An expansion already in progress shows the refresh
				// progress now, or once the menu exists.
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio288129_track_types, R.array.Audio288129_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Is the playlist expanding?
			if (Audio288129_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		// Force the activity to use the "music" stream type when pressing
		// the hardware volume buttons
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Show the content AD
		AdLoader.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Remember the display rotation
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// Apply the default toolbar colors while waiting for the color swatch to be ready
		int toolbarColor = -1;
		// -1 tells applyToolbarColors to take the active tint from the toolbar theme until
		// onToolbarSwatchReady supplies the real one.
		applyToolbarColors(toolbarColor);
	}

	/**
	 * Creates dialog boxes.
	 */
	@Override
	protected Dialog onCreateDialog(int which)
	{
		// Managed dialogs are built once per id and reused; onPrepareDialog fills them each time
		// they are shown. The track info view is kept in a field so onPrepareDialog and
		// onSaveInstanceState can reach its child views.
		Dialog dialog = null;

		switch (which)
		{
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			}

			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog dlg = new ProgressDialog(this);
				dlg.setMessage(getString(R.string.getting_track_info));
				dlg.setIndeterminate(true);
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog stops the fetch and forgets its item.
						// removeDialog discards the managed instance, so the next request builds a
						// fresh one. When no task is running, cancelling does nothing here.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});

				dialog = dlg;
				break;
			}

			default:
			{
				dialog = super.onCreateDialog(which);
			}
		}

		return dialog;
	}

	/**
	 * Creates the options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is pinned to the toolbar with its share icon when shareInActionBar is
		// set, and removed otherwise.
		if (shareInActionBar)
		{
			// ActionBar share button
			MenuItem item = menu.findItem(R.id.share);
			if (null != item)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (null != item)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			// Remove the share button
			menu.removeItem(R.id.share);
		}

		// If the playlist is expandable, allow refreshing the playlist
		if (needRefreshAction)
		{
			// refreshMenuItem is kept for showRefreshAction and hideRefreshAction, and a progress
			// request made earlier is applied now that the item exists. Without the refresh
			// feature the field is nulled, so those methods only update the flag.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				showRefreshAction();
			}
		}
		else
		{
			// Remove the Refresh action
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Called just before the activity is destroyed.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Stops a pending fetch and forgets the service object; the bindings and receivers were
		// already released in onStop.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;

		audioService = null;
	}

	/**
	 * Handles taps on action bar menu items.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;
		switch (item.getItemId())
		{
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
					startService(intent);
				}
				result = true;
				break;
			}

			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			}

			// Saves the list position first, then asks the manager to rebuild the playlist; the
			// result arrives as PLAYLIST_EXPANDED.
			case R.id.refresh:
			{
				// Refresh the list by expanding the playlist
				savePlaylistState();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			}

			// While the service has a prepared track, its now-playing text is wrapped in
			// listening_to unless it equals the no_track text, and a remote uri is appended after
			// a space. Without a prepared track, the activity's current item is used. An empty
			// result falls back to the theme color line.
			case R.id.share:
			{
				Intent intent = null;
				String text = "";
				if (audioService != null && audioService.isPrepared())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 &&
							!nowPlaying.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, nowPlaying);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasRemoteUri())
					{
						if (text.length() > 0)
						{
							text = text + " ";
						}
						text = text + audioItem.uri;
					}
				}
				else
				{
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						text = getNowPlayingText(playlist.getCurrentItem());
					}
				}

				if (text.length() == 0)
				{
					text = getString(R.string.listening_to,
						ColorUtils.getColorName(this, themeColor));
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);

				startActivity(intent);
				result = true;
				break;
			}

			// Menu choices set the mode without a toast because the checked submenu item already
			// shows it. Repeat changes need a playlist; without one they fall through to the base
			// class.
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = true;
				break;
			}

			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = true;
				break;
			}

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			}
		}

		// Items not handled here go to the base class.
		if (!result)
		{
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	/**
	 * Saves the list state when the activity is paused.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		// Writes the top visible row and the player state to preferences, so refreshList can
		// restore the scroll position later.
		savePlaylistState();

		retainingInstance = false;
	}

	/**
	 * Prepares dialog boxes.
	 */
	@Override
	protected void onPrepareDialog(int which, Dialog dialog)
	{
		super.onPrepareDialog(which, dialog);

		switch(which)
		{
			case DIALOG_TRACK_INFO:
			{
				// Fills the info dialog from the trackInfo fields. The title row is always shown,
				// with a placeholder when it is empty. The artist, album, year, stream status and
				// description rows each show their heading, divider and text only when the value
				// is non-empty.
				if (showingTrackInfo)
				{
					if (trackInfoView != null)
					{
						TextView text;

						// Title
						text = TextView.class.cast(trackInfoView.findViewById(R.id.title_text));
						if (null != text)
						{
							if (trackInfoTitle != null && trackInfoTitle.length() > 0)
							{
								text.setText(trackInfoTitle);
							}
							else
							{
								text.setText(getString(R.string.track_has_no_title));
							}
						}

						// Artist
						View heading = trackInfoView.findViewById(R.id.artist_heading);
						View line = trackInfoView.findViewById(R.id.artist_line);
						text = TextView.class.cast(trackInfoView.findViewById(R.id.artist_text));
						if (trackInfoArtist != null && trackInfoArtist.length() > 0)
						{
							if (null != heading)
							{
								heading.setVisibility(View.VISIBLE);
							}
							if (null != line)
							{
								line.setVisibility(View.VISIBLE);
							}
							if (null != text)
							{
								text.setText(trackInfoArtist);
								text.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (null != heading)
							{
								heading.setVisibility(View.GONE);
							}
							if (null != line)
							{
								line.setVisibility(View.GONE);
							}
							if (null != text)
							{
								text.setVisibility(View.GONE);
							}
						}

						// Album
						heading = trackInfoView.findViewById(R.id.album_heading);
						line = trackInfoView.findViewById(R.id.album_line);
						text = TextView.class.cast(trackInfoView.findViewById(R.id.album_text));
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
						{
							if (null != heading)
							{
								heading.setVisibility(View.VISIBLE);
							}
							if (null != line)
							{
								line.setVisibility(View.VISIBLE);
							}
							if (null != text)
							{
								text.setText(trackInfoAlbum);
								text.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (null != heading)
							{
								heading.setVisibility(View.GONE);
							}
							if (null != line)
							{
								line.setVisibility(View.GONE);
							}
							if (null != text)
							{
								text.setVisibility(View.GONE);
							}
						}

						// Year
						heading = trackInfoView.findViewById(R.id.year_heading);
						line = trackInfoView.findViewById(R.id.year_line);
						text = TextView.class.cast(trackInfoView.findViewById(R.id.year_text));
						if (trackInfoYear != null && trackInfoYear.length() > 0)
						{
							if (null != heading)
							{
								heading.setVisibility(View.VISIBLE);
							}
							if (null != line)
							{
								line.setVisibility(View.VISIBLE);
							}
							if (null != text)
							{
								text.setText(trackInfoYear);
								text.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (null != heading)
							{
								heading.setVisibility(View.GONE);
							}
							if (null != line)
							{
								line.setVisibility(View.GONE);
							}
							if (null != text)
							{
								text.setVisibility(View.GONE);
							}
						}

						// Shoutcast
						heading = trackInfoView.findViewById(R.id.shoutcast_heading);
						line = trackInfoView.findViewById(R.id.shoutcast_line);
						text = TextView.class.cast(trackInfoView.findViewById(R.id.shoutcast_text));
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
						{
							if (null != heading)
							{
								heading.setVisibility(View.VISIBLE);
							}
							if (null != line)
							{
								line.setVisibility(View.VISIBLE);
							}
							if (null != text)
							{
								text.setText(trackInfoShoutcast);
								text.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (null != heading)
							{
								heading.setVisibility(View.GONE);
							}
							if (null != line)
							{
								line.setVisibility(View.GONE);
							}
							if (null != text)
							{
								text.setVisibility(View.GONE);
							}
						}

						// Description
						heading = trackInfoView.findViewById(R.id.description_heading);
						line = trackInfoView.findViewById(R.id.description_line);
						text = TextView.class.cast(trackInfoView.findViewById(R.id.description_text));
						if (trackInfoDescription != null && trackInfoDescription.length() > 0)
						{
							if (null != heading)
							{
								heading.setVisibility(View.VISIBLE);
							}
							if (null != line)
							{
								line.setVisibility(View.VISIBLE);
							}
							if (null != text)
							{
								text.setText(trackInfoDescription);
								text.setVisibility(View.VISIBLE);

								// Scroll to the saved position of a re-created dialog
								final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
								// The scroll is posted so it runs after the new text is laid out;
								// scrolling earlier would have no content height to move within.
								if (scrollView != null)
								{
									scrollView.post(new Runnable()
									{
										@Override
										public void run()
										{
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						}
						else
						{
							if (null != heading)
							{
								heading.setVisibility(View.GONE);
							}
							if (null != line)
							{
								line.setVisibility(View.GONE);
							}
							if (null != text)
							{
								text.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			}

			case DIALOG_GETTING_TRACK_INFO:
			{
				// Starts the fetch each time the progress dialog is shown. This includes a dialog
				// re-created after a configuration change, using the saved gettingTrackInfoItem.
				final AudioItem audioItem = gettingTrackInfoItem;
				if (audioItem != null)
				{
					// A live stream gets a background status fetch with its uri. The listener
					// built around this activity and item receives the task's result.
					if (audioItem.enclosure.isLiveStream())
					{
						// Stream: fetch the stream metadata unless its fetch failed last
						if (isNewHtml(audioItem.uri))
						{
							gettingTrackInfoItem = audioItem;
							Audio288129ItemListener listener = new Audio288129ItemListener(this, audioItem);
							PlaylistListener task = new PlaylistListener(listener);
							trackInfoTask = task;
							task.execute(new String[]{audioItem.uri});
						}
						else
						{
							// A stream whose fetch failed last opens with the item's own info
							showTrackInfo(audioItem, StreamMetadata.empty());
						}
					}
					else
					{
						// File
						gettingTrackInfoItem = audioItem;

						Audio288129ExpandListener listener = new Audio288129ExpandListener(this, audioItem);

						// Get asset or file info, in background
						if (audioItem.isAsset())
						{
							// Assets are read through a file descriptor. The path joins the
							// playlist folder and the item uri, so folder "audio" and uri "a.mp3"
							// give "audio/a.mp3", while a null or empty folder leaves "a.mp3". If
							// the asset cannot be opened, the fetch state is cleared and a
							// runnable is posted instead of starting the task.
							AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
							trackInfoTask = assetInfoTask;

							try
							{
								String asset = audioItem.uri;
								String folder = playlist.folder;
								String path = folder != null && !"".equals(folder) ?
									folder + "/" + asset : asset;
								assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							}
							catch(IOException e)
							{
								e.printStackTrace();
								trackInfoTask = null;
								gettingTrackInfoItem = null;

								if (null != handler)
								{
									handler.post(new Audio288129ShowDialogRunnable(this, audioItem));
								}
							}
						}
						else
						{
							// Files that are not assets are fetched by their uri.
							InfoTask infoTask = new InfoTask(listener);
							trackInfoTask = infoTask;

							infoTask.execute(new String[]{audioItem.uri});
						}
					}
				}
				else
				{
					// Dialog is being re-created, but the item is not available
					if (null != handler)
					{
						// A re-created progress dialog without a saved item has nothing to fetch,
						// so an error runnable is posted.
						handler.post(new Audio288129ErrorRunnable(this));
					}
				}
				break;
			}
		}
	}

	/**
	 * Prepares option menu items.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Shuffle mode
		int subItemId;
		// Checks the submenu entry that matches the stored shuffle mode; any mode other than
		// SEQUENTIAL checks the on entry.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (null != shuffleItem)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					subItemId = R.id.shuffle_mode_off;
				}
				else
				{
					subItemId = R.id.shuffle_mode_on;
				}
				MenuItem subItem = subMenu.findItem(subItemId);
				if (subItem != null)
				{
					subItem.setChecked(true);
				}
			}
		}

		// Repeat mode
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null)
		{
			SubMenu subMenu = repeatMenuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				// A repeat mode outside the three known ones checks the off entry.
				switch (mode)
				{
					case OFF:
					{
						subItemId = R.id.repeat_mode_off;
						break;
					}

					case ONE_TRACK:
					{
						subItemId = R.id.repeat_mode_single;
						break;
					}

					case ALL_TRACKS:
					{
						subItemId = R.id.repeat_mode_all;
						break;
					}

					default:
					{
						subItemId = R.id.repeat_mode_off;
						break;
					}
				}
				MenuItem subItem = subMenu.findItem(subItemId);
				if (subItem != null)
				{
					subItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles completion of permission request for a device operation.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
			int[] grantResults)
	{
		// The request code is the pending ringtone type, because setRingtoneWithPermission passes
		// it as the code, so each case maps back to a RingtoneManager type. An empty grantResults
		// array means the prompt was dismissed. The stored position is used here, and both pending
		// values are cleared after every request code.
		switch (requestCode)
		{
			case REQUEST_RINGTONE:
			{
				// If request is cancelled, the result arrays are empty
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case REQUEST_NOTIFICATION_SOUND:
			{
				// If request is cancelled, the result arrays are empty
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case REQUEST_ALARM_SOUND:
			{
				// If request is cancelled, the result arrays are empty
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingType = -1;
		pendingPosition = -1;
	}

	/**
	 * Called when the activity is restarted after being stopped.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only an expandable list is refreshed. An EXPANDED status expands it again, and a SAVED
		// status reloads the file, accepting a copy up to one day old. Any other status leaves the
		// current list alone.
		if (playlistExpandable)
		{
			AdLoader.refresh();

			// Handle any current playlist state
			PlaylistStatus status = Audio288129_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		// Restored in onCreate()
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// retainingInstance stays true from here until the next onPause.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// These keys mirror the ones read in onCreate; a key changed on only one side loses that
		// value on restore. The fetch item is saved only while a fetch is pending.
		if (gettingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live view only while the dialog shows. Otherwise the
		// key is not written, and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			// Scroll position of the track info dialog
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Called when the activity is becoming visible to the user.
	 * Binds to the audio service and registers the broadcast receivers.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// Get the podcast playing preference
		podcastPreference = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service
		if (!serviceBound && !serviceBinding)
		{
			// Indicate that we're binding
			serviceBinding = true;

			// Binding creates the service if needed and delivers the connection asynchronously to
			// audioServiceConnection. Until then audioService may be null, which the handlers
			// check.
			Intent intent = new Intent("com.evrinor.rbt.elv.audio.action.START",
				null, this, AudioService.class);
			intent.putExtra("com.evrinor.rbt.elv.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start and unbound on every stop, so these calls stay
		// paired.
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		// Receive broadcasts from the audio service
		if (null == audioServiceReceiver)
		{
			// Each receiver is created and registered only when its field is null. onStop
			// unregisters and nulls it, so one registration exists per visible period.
			IntentFilter filter = new IntentFilter("com.evrinor.rbt.elv.broadcast.STATE_CHANGED");
			filter.addAction("com.evrinor.rbt.elv.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.evrinor.rbt.elv.broadcast.POSITION_CHANGED");
			filter.addAction("com.evrinor.rbt.elv.broadcast.TRACK_CHANGED");
			filter.addAction("com.evrinor.rbt.elv.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Register for the ringtone set event
		if (null == setRingtoneReceiver)
		{
			IntentFilter filter = new IntentFilter("com.evrinor.rbt.elv.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.evrinor.rbt.elv.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Register for PlaylistManager results
		if (null == playlistManagerReceiver)
		{
			IntentFilter filter = new IntentFilter("com.evrinor.rbt.elv.Audio288129.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.evrinor.rbt.elv.Audio288129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.evrinor.rbt.elv.Audio288129.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.evrinor.rbt.elv.Audio288129.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.evrinor.rbt.elv.Audio288129.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Update the seekbar
		updateSeekBar();
	}

	/**
	 * Called when the activity is no longer visible to the user.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Save the playlist if it is expandable and not being saved already
		if (playlistExpandable && !Audio288129_PlaylistManager.isSaving(this))
		{
			// Saves the expandable list unless the manager is already saving one.
			savePlaylist();
		}

		// Cancelling lets the cleanup loop stop at its next isCancelled check, and its
		// onPostExecute then does nothing.
		if (null != cacheCleanupTask)
		{
			cacheCleanupTask.cancel(true);
		}
		cacheCleanupTask = null;

		// Unbind from the audio service
		if (serviceBound || serviceBinding)
		{
			// Unbinding happens once a bind was asked for, connected or not. Both flags are
			// reset so the next onStart binds again.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// Paired with the cache service bind in onStart.
		unbindService(cacheServiceConnection);
		audioCacheBound = false;

		// Unregister receivers
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clear cached views
		trackTitleView = null;
		// Nulling seekBar also ends the seekBarUpdater chain, which stops rescheduling once it
		// finds no seek bar.
		seekBar = null;

		// Collapses any refresh progress and drops a pending progress request.
		hideRefreshAction();

		// The service connection starts the blink again on the next start.
		if (blinkRunnable != null && timeCurrentView != null)
		{
			blinkRunnable.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Called when the toolbar colors are ready.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarBackgroundColor, int activatedStateColor)
	{
		// -1 means no background color was found, so the controls keep their background. The tints
		// are reapplied in either case with the activated color, where -1 again means the theme's
		// primary color.
		if (toolbarBackgroundColor != -1)
		{
			toolbarColor = toolbarBackgroundColor;

			// Change background color on the bottom music controls
			LinearLayout layout = findViewById(R.id.music_controls);
			if (null != layout)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(activatedStateColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
		// Intentionally empty
	}

	/**
	 * Sets the content view.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	// Private

	/**
	 * Applies toolbar colors.
	 */
	private void applyToolbarColors(int activatedStateColor)
	{
		// Active color is the activated state color;
		// if that's missing, use the toolbar theme color
		int inactiveDefaultColor;
		// When no activated color is given, the active tint is the toolbar theme's primary color;
		// if the theme attribute does not resolve, the previous activeColor stays. The inactive
		// tint starts equal to the active one and is replaced by the theme's secondary color,
		// computed with the active color, when the theme resolves.
		if (activatedStateColor == -1)
		{
			int res = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (res != 0)
			{
				this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeColors(this, res));
			}
		}
		else
		{
			this.activeColor = activatedStateColor;
		}
		inactiveDefaultColor = this.activeColor;
		inactiveColor = inactiveDefaultColor;

		// Get inactive color based on the toolbar theme
		int res = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (res != 0)
		{
			int[] themeStyle = ThemeUtils.getThemeColors(this, res);
			inactiveColor = ThemeUtils.getSecondaryColor(themeStyle, this.activeColor);
		}

		ImageView imageView;

		// Play button
		imageView = findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Pause button
		imageView = findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView title, time;

		// Audio track title
		title = findViewById(R.id.track_title);
		if (null != title)
		{
			title.setTextColor(this.activeColor);
		}

		// Time
		time = findViewById(R.id.time_current);
		if (null != time)
		{
			time.setTextColor(this.activeColor);
		}

		// Prev button
		imageView = findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Next button
		imageView = findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle indicator
		imageView = findViewById(R.id.indicator_shuffle);
		// Indicators start with the inactive tint here; updateShuffleIndicator and
		// updateRepeatIndicator switch them to the active tint for an enabled mode.
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		// Repeat indicator
		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		// Total time
		time = findViewById(R.id.time_total);
		if (null != time)
		{
			time.setTextColor(this.activeColor);
		}
	}

	/**
	 * Asks the user to allow modifying device settings.
	 * @param type the permission request code of the ringtone type
	 * @param position the position of the ringtone in the list
	 */
	private void requestWriteSettingsPermission(final int type, final int position)
	{
		// The request is stored before the prompt, so onActivityResult can resume it after the
		// settings screen returns.
		this.pendingType = type;
		this.pendingPosition = position;

		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// showConfirmDialog attaches this one listener to both OK and Cancel, so the
					// button is told apart by which. OK opens the screen, and anything else drops
					// the request.
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE :
						{
							// Open the Write Settings screen
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package uri narrows the settings screen to this app's own
							// toggle.
							intent.setData(Uri.parse("package:com.evrinor.rbt.elv"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;
						}

						default:
						case DialogInterface.BUTTON_NEGATIVE :
						{
							pendingType = -1;
							pendingPosition = -1;
							break;
						}
					}
				}
			},

			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Dismissing the prompt drops the request as well.
					pendingType = -1;
					pendingPosition = -1;
				}
			});
	}

	/**
	 * Displays a Toast.
	 * @param message the toast message
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// Null or empty messages are ignored. One Toast is reused, so quick repeated mode taps
			// replace its text instead of queueing several toasts.
			if (null == toast)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Displays a confirmation dialog.
	 */
	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener positiveListener,
		DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener serves both buttons, and callers switch on the button id.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, positiveListener)
			.setNegativeButton(android.R.string.cancel, positiveListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Gets the display name of a ringtone type.
	 * @param type the integer type value from RingtoneManager
	 */
	private String getTypeName(int type)
	{
		String typeName;

		// Maps a RingtoneManager type to its label for error toasts. Any other value throws
		// IllegalArgumentException, so callers pass only the three types that setAsRingtone
		// receives.
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				typeName = getString(R.string.ringtone);
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				typeName = getString(R.string.notification_sound);
				break;
			}

			case RingtoneManager.TYPE_ALARM:
			{
				typeName = getString(R.string.alarm_sound);
				break;
			}

			default:
			{
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}

		return typeName;
	}

	/**
	 * Gets the analytics event name.
	 */
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Gets the activity title for analytics.
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio288129_activity_title);
	}

	/**
	 * Gets the type of activity for analytics.
	 */
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * Tells if the activity handles the custom window color.
	 */
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Tells if this is a detail activity.
	 */
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Tells if the parent activity can be reached.
	 */
	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared static helper with the "material" key.
		return parentReachability.isReachable(this, "material");
	}

	/**
	 * Tells if the activity uses the toolbar.
	 */
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Class names of the activities that can act as parent, read from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Gets the repeat mode.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		final String PLAYLIST_PREFS = "com.evrinor.rbt.elv.AudioActivity";
		final String REPEAT_MODE_KEY = "REPEAT_MODE";

		// First, see if there is a saved repeat mode
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS, Context.MODE_PRIVATE);
		// Reads the mode from the preferences file that setRepeatMode writes, defaulting to OFF.
		// valueOf either returns a mode or throws for an unknown stored name, so the fallback
		// below runs only if prefs is null.
		if (null != prefs)
		{
			String defaultValue = Playlist.RepeatMode.OFF.name();

			String modeName = prefs.getString(REPEAT_MODE_KEY, defaultValue);
			mode = Playlist.RepeatMode.valueOf(modeName);
		}

		// If there is no repeat mode, use the repeat mode from the playlist,
		// or the service, the default being Off
		if (null == mode)
		{
			// Fallback order: this playlist's mode, then the service's mode, then OFF.
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else
			{
				if (audioService != null)
				{
					mode =
						audioService.getRepeatMode();
				}
				else
				{
					// Default is off
					mode = Playlist.RepeatMode.OFF;
				}
			}
		}

		return mode;
	}

	/**
	 * Gets the shuffle mode.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		final String PLAYLIST_PREFS = "com.evrinor.rbt.elv.AudioActivity";
		final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";

		// First, see if there is a saved shuffle mode
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS, Context.MODE_PRIVATE);
		// Same scheme as getRepeatMode, under the PLAYLIST_MODE key written by setShuffleMode and
		// defaulting to SEQUENTIAL. The playlist and service fallbacks again run only when prefs
		// is null.
		if (null != prefs)
		{
			String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();

			String modeName = prefs.getString(SHUFFLE_MODE_KEY, defaultValue);
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}

		// If there is no shuffle mode, use the shuffle mode from the playlist,
		// or the service, the default being sequential
		if (null == mode)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else
			{
				if (audioService != null)
				{
					mode =
						audioService.getShuffleMode();
				}
				else
				{
					// Default is sequential
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return mode;
	}

	/**
	 * Saves the current list position and playlist state.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			// The first fully visible row is saved; NO_POSITION, as with an empty list, is stored
			// as 0. These activity-private preferences are read back by refreshList under
			// listIndex.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION)
			{
				position = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (null != prefs)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					// Save the position of the top row in the list
					final String LIST_ROW_NUMBER_KEY = "listIndex";
					editor.putInt(LIST_ROW_NUMBER_KEY, position);

					final String PLAYER_STATE_KEY = "playerState";
					final String CURRENT_TRACK_KEY = "currentTrack";
					// Player state and current index are written only when a playlist exists;
					// commit writes synchronously on the calling thread.
					if (playlist != null)
					{
						editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());

						editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Tells if the audio service is using this activity's playlist.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		// True only when the service is connected, a playlist exists, and isSamePlaylist counts
		// the service's playlist as the same list, which need not be the same object.
		boolean result = false;

		if (audioService != null)
		{
			if (playlist != null)
			{
				Playlist other = audioService.getPlaylist();
				if (playlist.isSamePlaylist(other))
				{
					result = true;
				}
			}
		}

		return result;
	}

	/**
	 * Tells if the app may modify system settings.
	 */
	private boolean canWriteSettings()
	{
		// Before Android M this permission is granted at install time, so true is returned without
		// asking the system.
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Tells if the device has telephony; a device without it might be wifi-only.
	 */
	private boolean hasTelephony()
	{
		// Assumes telephony when the manager is unavailable, and PHONE_TYPE_NONE gives false. The
		// result hides the ringtone menu row and blocks setting a ringtone.
		boolean result = true;

		TelephonyManager manager = (TelephonyManager)
			getSystemService(TELEPHONY_SERVICE);
		if (manager != null)
		{
			int phoneType = manager.getPhoneType();
			result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}

		return result;
	}

	/**
	 * Shows the refresh progress on the refresh menu item.
	 * If the menu item does not exist yet, this is done once it is created.
	 */
	private void showRefreshAction()
	{
		// Expanding the refresh item's action view shows the progress. Without the item yet, the
		// request is parked in startProgressWhenReady for onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Hides the refresh progress on the refresh menu item.
	 */
	private void hideRefreshAction()
	{
		// Collapses the progress if the item exists, and drops a parked request in either case.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Prepares the audio track seekbar.
	 */
	void updateSeekBar()
	{
		// The seek bar is looked up again on each call because onStop drops the cached one. It is
		// enabled only while the service plays this list; otherwise it is disabled and nothing
		// else changes.
		seekBar = findViewById(R.id.seekbar);
		if (null != seekBar)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				// Set seekbar range
				seekBar.setEnabled(true);

				if (audioService.isPrepared())
				{
					// The range is the service's duration and the progress below comes from
					// getCurrentPosition, so both must share units for the thumb to line up.
					int total = audioService.getDuration();
					seekBar.setMax(total);

					// Set the track title if the title view is not cached yet
					if (trackTitleView == null)
					{
						String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}

					// Set seekbar position
					int currentPosition = audioService.getCurrentPosition();

					// Show audio track position
					if (currentPosition != -1)
					{
						// -1 from the service means no position is known and is shown as 0:00; the
						// duration below follows the same rule.
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormat.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					// Show overall track time
					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTimeText(TimeFormat.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						// This starts the once-a-second refresh loop of seekBarUpdater, but only
						// while playing, in place of a loop already scheduled.
						seekBar.removeCallbacks(seekBarUpdater);
						seekBar.postDelayed(seekBarUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// Set seekbar listener
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only drags by the user seek the service, and only when it plays this
						// list. Progress set by code, such as from position broadcasts, is ignored
						// here. The time text follows the drag either way.
						if (fromUser)
						{
							if (null != audioService)
							{
								if (isPlayingCurrentPlaylist())
								{
									audioService.seekTo(progress);
								}

								// Show seek time as the user drags
								setCurrentTimeText(TimeFormat.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				// The listener is replaced on each call, and the buttons are synced with the
				// service's playing state.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Shows either the play or the pause button.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Exactly one of play and pause is visible: pause only when the service is playing and is
		// on this list, and play otherwise. Both buttons are looked up lazily.
		int draw = isPlaying && isPlayingCurrentPlaylist() ?
			View.GONE : View.VISIBLE;

		if (null == playButton)
		{
			playButton = findViewById(R.id.play);
		}
		if (null != playButton)
		{
			if (draw == View.GONE)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (null == pauseButton)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (null != pauseButton)
		{
			if (draw == View.GONE)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Sets the status text and shows it as the audio track title.
	 * @param title the title of the audio track
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = findViewById(R.id.track_title);
		}
		if (null != trackTitleView)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Loads the saved playlist.
	 */
	private void loadPlaylist(long maxAgeInMilliseconds)
	{
		// The manager reads the named file and answers with PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED. The max age limits how old an accepted copy may be, and onCreate
		// passes 0 while track info is pending.
		Intent intent = new Intent("com.evrinor.rbt.elv.Audio288129.PlaylistManager.action.LOAD", null, this,
			Audio288129_PlaylistManager.class);
		intent.putExtra("com.evrinor.rbt.elv.PlaylistManager.extra.FILENAME", "Audio288129_playlist.json");
		intent.putExtra("com.evrinor.rbt.elv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
		startService(intent);
	}

	/**
	 * Plays the selected track.
	 */
	private void playTrack(int position)
	{
		// The activity's current index moves first, so the list highlights the row even without a
		// connected service. The row must come from the adapter; with no item or no service,
		// nothing is played.
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		AudioItem selectedItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (null != adapter)
		{
			selectedItem = adapter.getItem(position);
		}

		if (selectedItem != null && audioService != null)
		{
			// The service receives this playlist before the play intent, so TRACK_INDEX indexes
			// into it. Start position 0 and auto resume off accompany each explicit play request
			// in this class.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			String playAction = audioService.getPlayAction();
			Intent intent = new Intent(playAction, null, Audio288129.this,
				audioService.getClass());
			intent.putExtra("com.evrinor.rbt.elv.extra.TRACK_INDEX", position);
			startService(intent);

			// Let the title be set again from the service
			trackTitleView = null;

			// When the service is not bound, the play intent itself is used to bind; otherwise the
			// seek bar is refreshed at once.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	/**
	 * Shows the current time for the audio track being played.
	 */
	private void setCurrentTimeText(String text)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = findViewById(R.id.time_current);
		}
		if (null != timeCurrentView)
		{
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Shows the total time of the audio track being played.
	 */
	private void setTotalTimeText(String text)
	{
		if (timeTotalView == null)
		{
			timeTotalView = findViewById(R.id.time_total);
		}
		if (null != timeTotalView)
		{
			timeTotalView.setText(text);
		}
	}

	/**
	 * Gets the now playing text for an audio track item.
	 */
	private String getNowPlayingText(AudioItem audioItem)
	{
		// Builds "title (artist, album, year)" keeping only the non-empty parts, appends a remote
		// uri after a space, and finally wraps the result in the listening_to string. For example,
		// title "Song", artist "Band" and album "Live" with no year give "Song (Band, Live)", and
		// a title alone gives "Song". Without a title, the uri alone is used, or an empty string.
		String nowPlayingText = "";

		if (audioItem != null)
		{
			String title = audioItem.title;
			if (title != null && title.length() > 0)
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean showArtist = artist != null && artist.length() > 0;
				boolean showAlbum = album != null && album.length() > 0;
				boolean showYear = year != null && year.length() > 0;

				nowPlayingText = title;
				if (showArtist || showAlbum || showYear)
				{
					nowPlayingText += " (";

					if (showArtist)
					{
						nowPlayingText += artist;
						if (showAlbum)
						{
							nowPlayingText += ", " + album;
						}
						if (showYear)
						{
							nowPlayingText += ", " + year;
						}
					}
					else if (showAlbum)
					{
						nowPlayingText += album;
						if (showYear)
						{
							nowPlayingText += ", " + year;
						}
					}
					else if (showYear)
					{
						nowPlayingText += year;
					}

					nowPlayingText += ")";
				}

				if (audioItem.hasRemoteUri())
				{
					if (nowPlayingText.length() > 0)
					{
						nowPlayingText += " ";
					}
					nowPlayingText += audioItem.uri;
				}
			}
			else
			{
				String defaultText = "";
				nowPlayingText = defaultText;

				if (audioItem.uri != null && audioItem.uri.length() > 0)
				{
					String url = audioItem.uri;
					nowPlayingText = url;
				}
			}
		}
		else
		{
			String defaultText = "";
			nowPlayingText = defaultText;
		}

		// The wrapping applies to every input, a null item included.
		String prefix = getString(R.string.listening_to, nowPlayingText);
		nowPlayingText = prefix;

		return nowPlayingText;
	}

	/**
	 * Saves the playlist through the playlist manager service.
	 */
	private void savePlaylist()
	{
		// The playlist is handed to the manager through its static setter before the SAVE intent
		// starts, so the manager can find it when it handles the intent. The file name matches the
		// one loadPlaylist reads.
		Intent intent = new Intent("com.evrinor.rbt.elv.Audio288129.PlaylistManager.action.SAVE", null, this,
			Audio288129_PlaylistManager.class);
		intent.putExtra("com.evrinor.rbt.elv.PlaylistManager.extra.FILENAME", "Audio288129_playlist.json");

		Audio288129_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Updates the shuffle indicator.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		final int resId = R.id.indicator_shuffle;
		ImageButton imageButton = findViewById(resId);
		if (null != imageButton)
		{
			// SHUFFLE keeps the current icon and tints it active. SEQUENTIAL and any other mode
			// restore the shuffle icon with the inactive tint.
			switch (mode)
			{
				case SEQUENTIAL:
				{
					Resources res = getResources();
					Drawable drawable = res.getDrawable(R.drawable.ic_shuffle_black_24dp);
					imageButton.setImageDrawable(drawable);
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case SHUFFLE:
				{
					imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default:
				{
					Resources res = getResources();
					Drawable drawable = res.getDrawable(R.drawable.ic_shuffle_black_24dp);
					imageButton.setImageDrawable(drawable);
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Sets the shuffle mode.
	 *
	 * Also saves the new value in shared preferences and displays a toast if the
	 * message is non-empty.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toast)
	{
		// The local list is reshuffled on entering shuffle. The service's list gets the mode too,
		// but is shuffled separately only when it is a different object, so a shared instance is
		// not shuffled twice.
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist audioPlaylist = null;
		if (audioService != null)
		{
			audioPlaylist = audioService.getPlaylist();
		}

		if (audioPlaylist != null)
		{
			audioPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE &&
				(playlist == null || !audioPlaylist.isSameInstance(playlist)))
			{
				audioPlaylist.shuffle();
			}
		}

		// Update shuffle indicator and save the mode
		updateShuffleIndicator(mode);

		// The mode is persisted under the key that getShuffleMode reads. The toast appears only
		// for a non-empty message, so menu choices, which pass null, stay silent.
		final String PLAYLIST_PREFS = "com.evrinor.rbt.elv.AudioActivity";
		final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS, Context.MODE_PRIVATE);
		if (null != prefs)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(SHUFFLE_MODE_KEY, mode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0)
		{
			showToast(toast);
		}
	}

	/**
	 * Updates the repeat mode indicator.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		final int resId = R.id.indicator_repeat;
		ImageView imageView = findViewById(resId);
		if (null != imageView)
		{
			// OFF and unknown modes show the plain repeat icon with the inactive tint, ONE_TRACK
			// shows the repeat-one icon active, and ALL_TRACKS shows the plain icon active; the
			// active tint is applied last in each case.
			switch (mode)
			{
				case OFF:
				{
					Resources res = getResources();
					Drawable drawable = res.getDrawable(R.drawable.ic_repeat_black_24dp);
					imageView.setImageDrawable(drawable);
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ONE_TRACK:
				{
					Resources res = getResources();
					Drawable drawable = res.getDrawable(R.drawable.ic_repeat_one_black_24dp);
					imageView.setImageDrawable(drawable);
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ALL_TRACKS:
				{
					Resources res = getResources();
					Drawable drawable = res.getDrawable(R.drawable.ic_repeat_black_24dp);
					imageView.setImageDrawable(drawable);
					int tint = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					imageView.setColorFilter(tint);
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default:
				{
					Resources res = getResources();
					Drawable drawable = res.getDrawable(R.drawable.ic_repeat_black_24dp);
					imageView.setImageDrawable(drawable);
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Sets the repeat mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toast)
	{
		// The mode goes to the service, the local playlist, the indicator and the preferences
		// under REPEAT_MODE, in that order; each step is skipped when its object is missing.
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		final String PLAYLIST_PREFS = "com.evrinor.rbt.elv.AudioActivity";
		final String REPEAT_MODE_KEY = "REPEAT_MODE";
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS, Context.MODE_PRIVATE);
		if (null != prefs)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE_KEY, mode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0)
		{
			showToast(toast);
		}
	}

	/**
	 * Sets a ringtone once the external storage permission is granted,
	 * asking for the permission first if needed.
	 * @param type the permission request code of the ringtone type
	 * @param position the position of the file in the list
	 */
	private void setRingtoneWithPermission(final int type, final int position)
	{
		// Second step of setting a sound, after the settings check: the external storage write
		// permission. The type doubles as the permission request code, so
		// onRequestPermissionsResult can map the answer back. While the prompt is open, the type
		// and position stay pending.
		this.pendingType = type;
		this.pendingPosition = position;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED)
		{
			// When the system says a rationale should be shown, the user first confirms a message.
			// OK then asks for the permission, and anything else drops the request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE :
								{
									ActivityCompat.requestPermissions(Audio288129.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingType);
									break;
								}

								default:
								case DialogInterface.BUTTON_NEGATIVE :
								{
									pendingType = -1;
									pendingPosition = -1;
									break;
								}
							}
						}
					},

					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingType = -1;
							pendingPosition = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
			}
		}
		else
		{
			// With the permission already held, the sound is set now and nothing stays pending; an
			// unknown type sets nothing but is cleared as well.
			switch (type)
			{
				case REQUEST_RINGTONE:
				{
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case REQUEST_NOTIFICATION_SOUND:
				{
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case REQUEST_ALARM_SOUND:
				{
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingType = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Sets the ringtone using an audio track from the list.
	 */
	private void setAsRingtone(int position, int type)
	{
		// Checks run in order: external storage mounted, a playlist present, a valid row, not a
		// live stream, and, for the ringtone type, a phone radio. Each failure shows a toast. When
		// all checks pass, SetRingtoneService receives the item, the playlist folder and the type,
		// and its outcome comes back as a broadcast to SetRingtoneReceiver.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position))
				{
					audioItem = playlist.getItem(position);
				}

				if (audioItem != null)
				{
					if (audioItem.enclosure.isLiveStream())
					{
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
								getTypeName(type)),
							Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.evrinor.rbt.elv.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.evrinor.rbt.elv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.evrinor.rbt.elv.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Expands the playlist of audio tracks through the playlist manager service.
	 */
	private void expandPlaylist()
	{
		// A playlist with the path, modes and owner but no resource arrays is published as the
		// manager's current playlist, and the intent passes the array ids so the manager can fill
		// it in the background. SAVE_AFTER_EXPANDING names the same file that loadPlaylist reads.
		// Progress shows until PLAYLIST_EXPANDED or an expanding error status hides it.
		Intent intent = new Intent("com.evrinor.rbt.elv.Audio288129.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio288129_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio288129/playlist_772666_417767_288129";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio288129_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.evrinor.rbt.elv.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio288129_track_files);
		intent.putExtra("com.evrinor.rbt.elv.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio288129_track_titles);
		intent.putExtra("com.evrinor.rbt.elv.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio288129_track_descriptions);
		intent.putExtra("com.evrinor.rbt.elv.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio288129_track_types);
		intent.putExtra("com.evrinor.rbt.elv.PlaylistManager.extra.FILENAME",
			"Audio288129_playlist.json");
		intent.putExtra("com.evrinor.rbt.elv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	/**
	 * Refreshes the list of audio files.
	 */
	private void refreshList()
	{
		// The adapter is created once, with this activity as its click and context menu listener.
		// Later calls only swap the playlist, keeping the adapter and its views.
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				// Create adapter
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio288129));
			}
			else
			{
				// Reset adapter
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			// Restore list position
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			// Scrolls to the top row saved by savePlaylistState, or to row 0 when none was saved.
			if (null != prefs)
			{
				final String LIST_ROW_NUMBER_KEY = "listIndex";
				int index = prefs.getInt(LIST_ROW_NUMBER_KEY, 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(index);
				}
			}

			// Play the first track after a refresh
			if (waitingForRefresh && playlist != null && audioService != null)
			{
				// Because && binds tighter than ||, a stopped service starts track 0, while a
				// paused one does so only when it is paused on a different playlist. The flag is
				// cleared whenever this check runs.
				boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !match)
				{
					playTrack(0);
				}
				waitingForRefresh = false;
			}
		}
	}

	/**
	 * Shows the track info dialog for a playlist item on the UI thread.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamMetadata result)
	{
		// Fetch state is cleared on the calling thread, and the dialog work is posted to the
		// handler so it runs on the UI thread. There the progress dialog is discarded, the fields
		// are filled, the scroll is reset and the info dialog is shown.
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (null != handler)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(audioItem, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Ends the pending track info request.
	 */
	void finishTrackInfoRequest()
	{
		// Clears the fetch state without showing anything, for a fetch that ends with no dialog.
		trackInfoTask = null;
		gettingTrackInfoItem = null;
	}

	/**
	 * A newly shown track info dialog starts at the top.
	 */
	void updateTrackInfo()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Fills the track info fields from a playlist item and its stream metadata.
	 */
	private void setTrackInfo(AudioItem audioItem, StreamMetadata result)
	{
		// Compared by identity with StreamMetadata.empty(), so only a real fetch result adds the
		// stream lines.
		if (result != null && result != StreamMetadata.empty())
		{
			// With real metadata, the title gets the current song title after a blank line. The
			// stream field lists online or offline status (a non-zero streamStatus means online),
			// current and unique listeners, peak, maximum and bitrate, one per line.
			String lineSeparator = System.getProperty("line.separator");
			if (result.getSongTitle().length() > 0)
			{
				trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + result.getSongTitle();
			}
			else
			{
				trackInfoTitle = audioItem.title;
			}
			trackInfoShoutcast = new StringBuilder()
				.append(result.streamStatus != 0 ? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline))
				.append(lineSeparator)
				.append(getString(R.string.metadata_current_listeners,
					result.currentListeners, result.uniqueListeners))
				.append(lineSeparator)
				.append(getString(R.string.metadata_peak_listeners, result.peakListeners))
				.append(lineSeparator)
				.append(getString(R.string.metadata_max_listeners, result.maxListeners))
				.append(lineSeparator)
				.append(getString(R.string.metadata_bitrate, result.bitrate))
				.toString();
		}
		else
		{
			trackInfoTitle = audioItem.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are cleared, so their rows stay hidden; only the description
		// comes from the item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Hands a playlist to the audio service, keeping the service's current track selected.
	 */
	private void update(Playlist playlist)
	{
		// Lets the service adopt a newly loaded playlist without losing its place. If the
		// service's playlist is the very instance held in the field, which callers set to the
		// argument first, the index is left as it is. If isSamePlaylist says the lists differ, the
		// method returns and leaves the service untouched.
		if (audioService != null && playlist != null)
		{
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null)
			{
				Playlist.logState();

				if (!audioPlaylist.isSameInstance(this.playlist))
				{
					if (!audioPlaylist.isSamePlaylist(playlist))
					{
						return;
					}

					// Make sure the current index in audioPlaylist is valid in playlist
					int currentIndex = audioPlaylist.getCurrentIndex();
					// The service's index is trusted only if the item there is the track the
					// service reports as playing. Otherwise the playing item is searched in the
					// new list, first as an item and then by uri. A result of -1, or any invalid
					// index, leaves the new list's index unchanged.
					if (currentIndex == -1 ||
						!AudioItem.areSameTrack(audioPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							currentIndex = playlist.indexOf(item);
							if (currentIndex == -1)
							{
								// Fall back to the url
								currentIndex = playlist.indexOfUri(item.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}

					if (playlist.isValidIndex(currentIndex))
					{
						playlist.setCurrentIndex(currentIndex);
					}
				}

				// The new list takes the service's player state before it is handed over with
				// start position 0.
				playlist.playerState = audioService.getState();
			}

			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Tells if the cached file for a url exists.
	 */
	private boolean isDownloaded(String url)
	{
		// True only when the cache service is bound, the url is non-empty and the file at its
		// cache path exists.
		return audioCacheService != null && url != null && url.length() > 0 &&
			new File(audioCacheService.getItemPath(url)).exists();
	}

	/**
	 * Tells if the url is not the stream whose status fetch failed last.
	 */
	private boolean isNewHtml(String url)
	{
		// Returns false for a null url and for the stream whose status fetch failed last, so that
		// stream is not fetched again and the item's own info is shown instead. Any other url
		// gives true.
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Updates the cache state of the playlist items in the background.
	 */
	final class CacheCleanupTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * The activity this task works on. It must be set before execute, because doInBackground
		 * reads it without a check.
		 */
		Audio288129 activity;

		@Override
		protected final Boolean doInBackground(Void... params)
		{
			boolean result;

			// Walks the playlist on a background thread and brings the cache records in line with
			// playback. A saved mark is cleared unless deleteUnsaved is set and the file is on
			// disk. Queued items are downloaded when auto download is on. Items marked playing or
			// streaming that are no longer current become STOPPED, and the current item takes
			// STREAMING, PLAYING or PAUSED from the service. result becomes true on any change.
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				boolean deleteUnsaved = CachePrefs.keepSavedFiles();
				boolean cacheQueued = CachePrefs.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					// When the service plays another list, serviceItem is the empty item, so no
					// row counts as current and each playing or streaming row becomes STOPPED.
					boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

					// Get service item
					AudioItem serviceItem = playing ?
						activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					result = false;
					// The loop checks isCancelled on each row, so the cancel in onStop ends it
					// early.
					for (int index = 0; index < count && !isCancelled(); ++index)
					{
						AudioItem item = activity.playlist.getItem(index);
						if (item != null)
						{
							String url = item.uri;
							boolean isItemCurrent = item.isSameTrack(serviceItem);

							if (activity.audioCacheService.hasItem(url))
							{
								CacheItem cachedItem = activity.audioCacheService.getItem(url);
								if (cachedItem.saved && !(deleteUnsaved && activity.isDownloaded(url)))
								{
									activity.audioCacheService.setItemSaved(url, false);
									result = true;
								}

								CacheItem.CacheStatus status = cachedItem.status;
								if (cacheQueued && status == CacheItem.CacheStatus.QUEUED)
								{
									if (item.isDownloadable() && !item.enclosure.isLiveStream())
									{
										activity.audioCacheService.downloadItem(item.uri, false, false);
									}
								}
								else if ((status == CacheItem.CacheStatus.PLAYING ||
									status == CacheItem.CacheStatus.STREAMING) && (!playing || !isItemCurrent))
								{
									// Item has stopped playing
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.STOPPED);
									result = true;
								}
							}

							// Handle current item, possibly playing
							if (playing && isItemCurrent)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.STREAMING);
										result = true;
									}
									else
									{
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.PLAYING);
										result = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.PAUSED);
									result = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service, only the saved marks are cleared.
					int count = activity.playlist.size();
					result = false;
					for (int index = 0; index < count && !isCancelled(); ++index)
					{
						AudioItem item = activity.playlist.getItem(index);
						if (item != null)
						{
							String url = item.uri;
							if (activity.audioCacheService.hasItem(url) &&
								activity.audioCacheService.getItem(url).saved &&
								!(deleteUnsaved && activity.isDownloaded(url)))
							{
								activity.audioCacheService.setItemSaved(url, false);
								result = true;
							}
						}
					}
				}
			}
			else
			{
				if (activity.playlist != null)
				{
					AudioCacheService cacheService = activity.audioCacheService;
				}
				result = false;
			}

			return new Boolean(result);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Boolean result)
		{
			// The list is redrawn only when a record changed and the task was not cancelled.
			if (!isCancelled() && result && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (null != adapter)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// Inner classes

	/**
	 * The BroadcastReceiver class for the AudioCache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * The ServiceConnection class for the AudioCache service.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder is a ServiceBinder holding a reference to the service. The cache is
			// switched to this activity's own file, so its records stay apart from those of other
			// lists.
			audioCacheService = (AudioCacheService) ServiceBinder.class.cast(binder).serviceReference.get();
			audioCacheBound = true;

			audioCacheService.switchCacheFile("Audio288129_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			audioCacheBound = false;
			// Disconnecting clears only the bound flag and cache; audioCacheService keeps its
			// old reference.
			cache = null;
		}
	};

	private boolean audioCacheBound;
	private AudioCacheService audioCacheService;

	/**
	 * The BroadcastReceiver class for the AudioService service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Responds to messages from the audio service.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String broadcastName = intent.getAction();

			// Every broadcast is ignored unless the service is playing this activity's list.
			if (isPlayingCurrentPlaylist())
			{
				// State has changed
				if ("com.evrinor.rbt.elv.broadcast.STATE_CHANGED".equals(broadcastName))
				{
					String stateValue = intent.getStringExtra("com.evrinor.rbt.elv.extra.STATE");
					intent.getIntExtra("com.evrinor.rbt.elv.extra.PLAYER_TYPE", 0);

					// The state extra is parsed with valueOf, so it must name a PlaybackState
					// constant.
					switch (AudioService.PlaybackState.valueOf(stateValue))
					{
						// Stopped resets the seek bar and time, shows the play button, stops the
						// blinking with the time left visible, and clears the title unless it
						// already reads no_track.
						case Stopped:
						{
							if (seekBar == null)
							{
								seekBar = findViewById(R.id.seekbar);
							}
							if (null != seekBar)
							{
								seekBar.setProgress(0);
							}

							// Current time
							setCurrentTimeText("0:00");

							updatePlayPauseButtons(false);
							if (blinkRunnable != null)
							{
								if (timeCurrentView != null)
								{
									blinkRunnable.stop();
									timeCurrentView.setVisibility(View.VISIBLE);
								}
							}

							// Clear the track title unless it shows "no track"
							String trackTitle = "";
							if (statusText != null)
							{
								String text = getString(R.string.no_track);
								if (!statusText.equals(text))
								{
									setTrackTitle(trackTitle);
								}
							}

							break;
						}

						// Preparing shows the new title and the pause button, and resets the time.
						case Preparing:
						{
							if (audioService != null)
							{
								String text = audioService.getNowPlayingText();
								setTrackTitle(text);
							}

							updatePlayPauseButtons(true);
							if (blinkRunnable != null)
							{
								if (timeCurrentView != null)
								{
									blinkRunnable.stop();
									timeCurrentView.setVisibility(View.VISIBLE);
								}
							}

							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						}

						// Playing restarts the once-a-second seek bar refresh through
						// updateSeekBar.
						case Playing:
						{
							updateSeekBar();

							updatePlayPauseButtons(true);
							if (blinkRunnable != null)
							{
								if (timeCurrentView != null)
								{
									blinkRunnable.stop();
									timeCurrentView.setVisibility(View.VISIBLE);
								}
							}
							break;
						}

						// Paused shows the play button and starts blinking the current time.
						case Paused:
						{
							updatePlayPauseButtons(false);
							if (blinkRunnable != null)
							{
								blinkRunnable.start();
							}
							break;
						}

						default:
						{
							break;
						}
					}

					// Update the list
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					// Each state change redraws the rows, so the playing indicator moves.
					if (null != adapter)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.evrinor.rbt.elv.broadcast.POSITION_CHANGED".equals(broadcastName))
				{
					// Position has changed
					if (seekBar != null)
					{
						// Position updates apply only while a seek bar is cached, and onStop
						// clears it.
						int seekPosition = intent.getIntExtra("com.evrinor.rbt.elv.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormat.format(seekPosition));
					}
				}
				else if ("com.evrinor.rbt.elv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(broadcastName))
				{
					// Set TextView for audio title
					String text = intent.getStringExtra("com.evrinor.rbt.elv.extra.NOW_PLAYING_TEXT");
					// An empty text shows no_track. A non-empty text is blanked while the service
					// is stopped and the title does not read no_track, matching the Stopped case
					// above.
					if (text != null && text.length() != 0)
					{
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							text = "";
						}
					}
					else
					{
						text = getString(R.string.no_track);
					}
					setTrackTitle(text);
				}
				else if (!"com.evrinor.rbt.elv.broadcast.TRACK_CHANGED".equals(broadcastName) &&
					"com.evrinor.rbt.elv.broadcast.ERROR".equals(broadcastName))
				{
					// Only ERROR reaches this branch; its message, when present, replaces the
					// title.
					String text = intent.getStringExtra("com.evrinor.rbt.elv.extra.ERROR_MESSAGE");
					if (text != null)
					{
						setTrackTitle(text);
					}
				}
			}
		}
	}

	/**
	 * The ServiceConnection for the service that plays audio tracks.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// Stores the service and marks the binding done; serviceBinding stays set until onStop
			// clears both flags.
			audioService = (AudioService) ServiceBinder.class.cast(binder).serviceReference.get();
			serviceBound = true;

			updateSeekBar();

			// A service paused on this list shows the blinking time right after connecting.
			if (audioService.getState() == AudioService.PlaybackState.Paused && isPlayingCurrentPlaylist())
			{
				if (blinkRunnable != null)
				{
					blinkRunnable.start();
				}
			}

			// Update the list so it matches the service list
			if (playlist != null && audioService != null)
			{
				// A service already holding a non-empty copy of the same list wins: the activity
				// adopts that instance and shows it, so index changes made by the service are seen
				// here. A service with no list or an empty one gets the activity's list, and a
				// different non-empty list is left alone.
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist != null && audioPlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(audioPlaylist))
					{
						// Use the service's copy of the playlist
						playlist = audioPlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (null != adapter)
						{
							adapter.setPlaylist(audioPlaylist);
						}
					}
				}
				else
				{
					// The service has no playlist yet
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}

				// The refresh button was tapped
				if (waitingForRefresh)
				{
					// A pending refresh plays the first track now that the service exists.
					playTrack(0);
					waitingForRefresh = false;
				}
			}

			// The indicators are synced from the stored modes once the service is known.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the bound flag is cleared here.
			serviceBound = false;
		}
	};

	/**
	 * The BroadcastReceiver class for the SetRingtone service.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String broadcastName = intent.getAction();

			if (!"com.evrinor.rbt.elv.SetRingtoneService.RINGTONE_SET".equals(broadcastName))
			{
				"com.evrinor.rbt.elv.SetRingtoneService.ERROR".equals(broadcastName);
			}
		}
	}

	/**
	 * The BroadcastReceiver class for the PlaylistManager service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Responds to results sent by the PlaylistManager service.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String broadcastName = intent.getAction();
			// LOADED and EXPANDED both replace the activity's list with the manager's current
			// playlist and hand it to update, refreshList and the indicators.
			if ("com.evrinor.rbt.elv.Audio288129.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(broadcastName))
			{
				// The playlist was loaded
				boolean playing = false;
				// Whether the service should follow the new list is decided before the swap: it
				// follows when it has no list, or when its list matches the old local one.
				if (audioService != null)
				{
					playing = audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist);
				}

				// The stored modes overwrite those carried by the loaded list, so the user's
				// latest choice wins.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio288129_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					update(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The list is saved again and handed to the service when it was following;
					// playing can only be true with a connected service.
					savePlaylist();
					if (playing)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateSeekBar();

					// A service paused on this list gets its blinking time back.
					if (audioService != null && isPlayingCurrentPlaylist() &&
						audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkRunnable != null)
						{
							blinkRunnable.start();
						}
					}
				}
			}
			else if ("com.evrinor.rbt.elv.Audio288129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(broadcastName))
			{
				// No saved playlist, so expand a new playlist
				expandPlaylist();
			}
			else if ("com.evrinor.rbt.elv.Audio288129.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(broadcastName))
			{
				// The playlist was expanded
				boolean playing = false;
				if (audioService != null)
				{
					// Same swap as LOADED without the extra save. The progress is hidden
					// afterwards whether or not a list arrived.
					playing = audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist);
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio288129_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					update(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (playing)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// Replace refresh progress with refresh button
				hideRefreshAction();
			}
			else if (!"com.evrinor.rbt.elv.Audio288129.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(broadcastName) &&
				"com.evrinor.rbt.elv.Audio288129.PlaylistManager.broadcast.ERROR".equals(broadcastName))
			{
				// There was a playlist error
				String playlistStatus = intent.getStringExtra("com.evrinor.rbt.elv.PlaylistManager.extra.STATUS");
				// The STATUS extra names a PlaylistStatus. A cancelled or failed expansion hides
				// the progress, and other statuses change nothing.
				if (playlistStatus != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);

					switch (status)
					{
						case CANCELLED_EXPANDING:
						case ERROR_EXPANDING:
						{
							hideRefreshAction();
							break;
						}

						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Blinks the current time view.
	 */
	private BlinkTimer blinkRunnable = new BlinkTimer(
		new Runnable()
		{
			@Override
			public void run()
			{
				// Each run flips the current time view between visible and invisible. Callers that
				// stop the blink set the view visible afterwards, since it may stop during an
				// invisible phase.
				if (timeCurrentView != null)
				{
					if (blinkVisible)
					{
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					else
					{
						timeCurrentView.setVisibility(View.INVISIBLE);
					}
					blinkVisible = !blinkVisible;
				}
			}
		});

	/**
	 * Updates the seekbar once a second while playing.
	 */
	private Runnable seekBarUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Reads the position, shows it, and reschedules itself one second later only while the
			// service is playing. A null service or seek bar ends the chain, which is how onStop
			// stops it. A -1 position shows 0:00.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int pos = audioService.getCurrentPosition();
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						String text = TimeFormat.format(pos);
						setCurrentTimeText(text);
					}
					else
					{
						seekBar.setProgress(pos);
						String text = "0:00";
						setCurrentTimeText(text);
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(seekBarUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the context menu for a list row.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int position)
	{
		// Rows use the list position as the item id and a CONTEXTMENU value as the group id,
		// matching onContextItemSelected. Track info is offered only when the item exists, and the
		// ringtone entry only on devices with a phone radio.
		if (playlist != null && playlist.isValidIndex(position))
		{
			int ringtonePosition;

			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				String title = item.title;
				contextMenu.setHeaderTitle(title);
				contextMenu.add(CONTEXTMENU_TRACK_INFO, position, 0,
					R.string.audio_context_menu_track_info);
			}
			else
			{
				// Default title
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			ringtonePosition = position;

			// Add menu items
			if (ringtoneEnabled)
			{
				if (hasTelephony())
				{
					contextMenu.add(CONTEXTMENU_RINGTONE, ringtonePosition, 0,
						R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationEnabled)
			{
				contextMenu.add(CONTEXTMENU_NOTIFICATION_SOUND, ringtonePosition, 0,
					R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				contextMenu.add(CONTEXTMENU_ALARM_SOUND, ringtonePosition, 0,
					R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				contextMenu.add(CONTEXTMENU_SHARE, ringtonePosition, 0,
					R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Plays the tapped track.
	 */
	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as NO_POSITION, are ignored.
		if (position >= 0)
		{
			playTrack(position);

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	// Constants

	/** The ringtone context menu command **/
	protected static final int CONTEXTMENU_RINGTONE = 1;

	/** The notification sound context menu command **/
	protected static final int CONTEXTMENU_NOTIFICATION_SOUND = 2;

	/** The alarm sound context menu command **/
	protected static final int CONTEXTMENU_ALARM_SOUND = 3;

	/** The share context menu command. */
	protected static final int CONTEXTMENU_SHARE = 4;

	/** The track information context menu command. */
	protected static final int CONTEXTMENU_TRACK_INFO = 6;

	/** Cache download and play context menu command. */
	protected static final int CONTEXTMENU_CACHE_DOWNLOAD_AND_PLAY = 11;

	/** Cache download context menu command. */
	protected static final int CONTEXTMENU_CACHE_DOWNLOAD = 12;

	/** Cache cancel download context menu command. */
	protected static final int CONTEXTMENU_CACHE_CANCEL_DOWNLOAD = 13;

	/** Play context menu command. */
	protected static final int CONTEXTMENU_PLAY = 14;

	/** Playing stream context menu command. */
	protected static final int CONTEXTMENU_PLAY_ALWAYS_STREAM = 15;

	/** Pausing context menu command. */
	protected static final int CONTEXTMENU_PAUSE = 16;

	/** Stopping context menu command. */
	protected static final int CONTEXTMENU_STOP = 17;

	/** Resetting track progress context menu command. */
	protected static final int CONTEXTMENU_CACHE_PROGRESS_RESET = 18;

	/** Cache delete context menu command. */
	protected static final int CONTEXTMENU_CACHE_DELETE = 19;

	// Request codes

	/** Permission request code for setting a ringtone. */
	private static final int REQUEST_RINGTONE = 1;

	/** Permission request code for setting a notification sound. */
	private static final int REQUEST_NOTIFICATION_SOUND = 2;

	/** Permission request code for setting an alarm sound. */
	private static final int REQUEST_ALARM_SOUND = 3;

	/** Request code of the write settings screen. */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	// Dialogs

	/** Dialog that shows audio track information. */
	private static final int DIALOG_TRACK_INFO = 2;

	/** Dialog that shows "Getting track info". */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
}

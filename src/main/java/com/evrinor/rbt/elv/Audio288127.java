/*
 * Runs the audio player screen. It shows a playlist in a RecyclerView, drives playback through a
 * bound AudioService, and manages downloads through a bound AudioCacheService. A static playlist
 * is built directly from resource arrays. An expandable playlist is loaded or expanded by
 * Audio288127_PlaylistManager, whose PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts swap the new
 * playlist in, line it up with the service's own playlist and redraw the list. Playback commands
 * go out as intents to the service, and state comes back through the service connection and
 * broadcasts, which drive the seek bar, time labels, play/pause buttons and the paused-time blink.
 * onStart binds and registers receivers and onStop unbinds and unregisters them, so the two must
 * stay paired.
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
 * Acts as the click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so refreshPlaylistView passes this activity to PlaylistAdapter three
 * times.
 */
public class Audio288127 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

	private static boolean isFirstLaunch = true;
	/**
	 * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
	 * can be reached under the "material" key.
	 */
	private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();
	/**
	 * -1 means no colour has been chosen yet; onCreate then fills it from
	 * ColorUtils.getListenerColor, and the share actions use it to build a fallback "listening to"
	 * text.
	 */
	int themeStyle = -1;
	private int toolbarColor;
	/**
	 * Remembers a set-as-sound request while the permission dialogs and system screens run: 1
	 * ringtone, 2 notification, 3 alarm, -1 none. The same number is passed as the requestCode to
	 * requestPermissions, so onRequestPermissionsResult can map it back.
	 */
	private int pendingPermissionType = -1;
	/**
	 * Playlist index of the track the pending request applies to, or -1. It is reset together with
	 * pendingPermissionType whenever a request finishes or is cancelled.
	 */
	private int pendingPermissionArg = -1;
	/**
	 * Refreshed from PodcastPreferences in onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast is kept so that quick repeated shuffle or repeat taps replace its text
	 * instead of queueing new toasts.
	 */
	private Toast toast = null;
	/**
	 * ARGB defaults, white with alpha 0xdf; applyThemeColors overwrites both from the toolbar
	 * theme or the swatch colour.
	 */
	private int accentColor = 0xdfffffff;
	private int iconColor = 0xdfffffff;
	/**
	 * True only between onServiceConnected and unbinding; playTrackAt and onStart bind only while
	 * this is false.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, before the connection arrives, so onStart does not
	 * bind twice and onStop still unbinds a bind that has not yet connected.
	 */
	private boolean serviceStarting = false;
	/**
	 * Feature switches, all on here, that decide which context-menu and share entries are offered
	 * and acted on.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Set by cacheConnection and cleared on disconnect or in onStop.
	 */
	private boolean cacheBound;
	/**
	 * Visibility phase of the current-time label while blinking; blinkHelper flips it on every
	 * tick.
	 */
	private boolean blinkOn = false;
	/**
	 * Created on the activity's thread, so work posted to it, such as the track-info dialog, runs
	 * on the UI thread even when a background task triggers it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Last text passed to setTrackTitle. The Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare
	 * it with the no_track string, and it is saved across recreation.
	 */
	private String statusText;
	/**
	 * Display rotation captured in onCreate.
	 */
	private int displayRotation = -1;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private TextView currentTimeView;
	/**
	 * Each tick shows the current-time label if blinkOn is set, or hides it otherwise, then flips
	 * blinkOn. Because blinkOn starts false, the first tick hides the label. It is started while
	 * the service is paused on this playlist and stopped, with the label forced visible, on play,
	 * prepare, stop or onStop.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * Polls the service once per second for the playback position and copies it into the seek bar
	 * and current-time label. It only reschedules itself while the service is playing, so the
	 * chain ends on its own after a pause or stop. A position of -1 means unknown and shows
	 * "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null && seekBar != null) {
				int seekPosition = audioService.getCurrentPosition();
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormat.format(seekPosition));
				} else {
					seekBar.setProgress(seekPosition);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	/**
	 * On connect it takes the service instance from the binder and reconciles playlists. A service
	 * with no or an empty playlist receives this screen's playlist. If the service already holds
	 * the same playlist, this screen adopts the service's instance, so both share one current
	 * index and state. A different playlist in the service is left alone.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName serviceName, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			// If the service is paused on this screen's playlist, the time label starts blinking
			// straight away, without waiting for a state broadcast.
			if (audioService.getState() == AudioService.PlaybackState.Paused && isServicePlayingPlaylist()) {
				if (blinkHelper != null) {
					blinkHelper.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					// startPosition 0 and setAutoResume(false) mark the handed-over playlist as
					// not to be resumed from a stored position.
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// From here on the field and the service point to the same Playlist object, so
					// index changes made by the service show in the list; the adapter is switched
					// to that instance too.
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// A pending refresh request starts the first track once the service is there, and
				// is then cleared so it does not repeat on a later reconnect.
				if (refreshOnResume) {
					playTrackAt(0);
					refreshOnResume = false;
				}
			}
			// The indicators are redrawn from the stored preferences now that the service exists.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName serviceName) {
			serviceBound = false;
		}
	};
	/**
	 * Binds to the download cache service and loads the cache file named for this screen as soon
	 * as it connects; on disconnect the flag and the cache store are cleared.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName serviceName, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.loadCache("Audio288127_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName serviceName) {
			cacheBound = false;
			cache = null;
		}
	};
	/**
	 * Set when the refresh animation is asked for before the options menu exists;
	 * onCreateOptionsMenu starts the animation once refreshMenuItem is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the options menu keeps its refresh item; it is true for expandable playlists
	 * and is saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingConfig;
	private View trackInfoView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Playlist shown on screen. After a service connect or a sync it may be the very same instance
	 * the service plays from.
	 */
	private Playlist playlist;
	/**
	 * When true, the next service connect or refreshPlaylistView call starts track 0 and clears
	 * it; onCreate sets it false.
	 */
	private boolean refreshOnResume;
	/**
	 * Whether the track resources need expanding by the playlist manager, as opposed to a static
	 * list built in place. It controls loading in onCreate, reloading in onRestart and saving in
	 * onStop.
	 */
	private boolean playlistExpandable;
	private TextView totalTimeView;
	/**
	 * Contents of the track-info dialog (id 2). They are kept as fields and saved in the instance
	 * state so onPrepareDialog can rebuild the dialog after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoShoutcast;
	/**
	 * Track whose info is being fetched behind the progress dialog (id 3). It is saved as a
	 * Parcelable, so after recreation onPrepareDialog can start the fetch again.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running info fetch; the progress dialog's cancel listener and onDestroy cancel it.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Compared with a stream URI by hasNewStatus and carried across recreation under the key
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;
	/**
	 * Refresh action item, or null while the menu is not built or has no refresh item; the refresh
	 * animation expands and collapses its action view.
	 */
	private MenuItem refreshMenuItem;
	private AudioCacheStore cache;

	/**
	 * Builds the "Listening to ..." text from the track's title, album, artist and year. Without a title, the track's
	 * URI is used instead.
	 *
	 * @param track AudioItem
	 * @return the "Listening to" String
	 */
	private String buildNowPlayingText(AudioItem track) {

		String result = "";
		if (track != null) {
			String title = track.title;
			if (title != null && title.length() > 0) {
				String album = track.album;
				String artist = track.artist;
				String year = track.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				result = title;
				// The parenthesised part lists only the fields that are present, in album, artist,
				// year order. For example, title "Song" with artist "Band", year "1999" and no
				// album gives "Song (Band, 1999)"; with only a year it gives "Song (1999)"; with
				// none the parentheses are left out.
				if (hasAlbum || hasArtist || hasYear) {
					result += " (";
					if (hasAlbum) {
						result += album;
						if (hasArtist) {
							result += ", " + artist;
						}
						if (hasYear) {
							result += ", " + year;
						}
					} else if (hasArtist) {
						result += artist;
						if (hasYear) {
							result += ", " + year;
						}
					} else if (hasYear) {
						result += year;
					}
					result += ")";
				}
				// A remote track gets its URI appended after a space, so shared text carries a
				// link.
				if (track.hasRemoteUri()) {
					if (result.length() > 0) {
						result += " ";
					}
					result += track.uri;
				}
			} else {
				String uri = track.uri;
				if (uri != null && uri.length() > 0) {
					result = track.uri;
				}
			}
		}
		return getString(R.string.listening_to, result);
	}

	/**
	 * Second step of set-as-sound. The request is stored first so the permission callbacks can
	 * finish it. If WRITE_EXTERNAL_STORAGE is missing, it either shows the rationale dialog and
	 * then asks, or asks at once, using type as the requestCode. If the permission is already
	 * granted it applies the sound now and clears the pending request.
	 */
	private void handleStoragePermission(int type, int arg) {
		pendingPermissionType = type;
		pendingPermissionArg = arg;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingPermissionType equals type here, so
								// onRequestPermissionsResult sees the same 1, 2 or 3 code.
								ActivityCompat.requestPermissions(Audio288127.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							// Declining or dismissing clears the pending request so a later
							// permission or settings result cannot replay it.
							default:
								pendingPermissionType = -1;
								pendingPermissionArg = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						pendingPermissionType = -1;
						pendingPermissionArg = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		} else {
			switch (type) {
				// Maps the request codes onto RingtoneManager types: 1 ringtone, 2 notification, 3
				// alarm. Any other type does nothing.
				case 1:
					setRingtoneOrSound(arg, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneOrSound(arg, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneOrSound(arg, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionType = -1;
			pendingPermissionArg = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, with a maximum age in
	 * milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
	 * the latter makes PlaylistManagerReceiver expand the playlist from resources instead. Callers
	 * pass 24 * 60 * 60 * 1000 = 86,400,000 ms or 0.
	 */
	private void loadPlaylistFile(long maxAgeMillis) {
		Intent playlistIntent = new Intent("com.evrinor.rbt.elv.Audio288127.PlaylistManager.action.LOAD", null, this, Audio288127_PlaylistManager.class);
		playlistIntent.putExtra("com.evrinor.rbt.elv.PlaylistManager.extra.FILENAME", "Audio288127_playlist.json");
		playlistIntent.putExtra("com.evrinor.rbt.elv.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(playlistIntent);
	}

	/**
	 * Fills the track-info fields from fetched stream metadata and swaps the progress dialog for
	 * the info dialog. The work is posted to the handler so it runs on the UI thread whatever
	 * thread delivers the result. Clearing pendingTask and pendingTrackItem first keeps a later
	 * cancel or rotation from acting on a finished fetch.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata result) {
		pendingTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					final String newline = System.getProperty("line.separator");
					// Real metadata makes the title the item title, two line separators, then the
					// current song title (when non-empty), and adds a five-line status block. With
					// none or StreamMetadata.empty() only the item title is shown and the status
					// block stays empty, which hides that section.
					if (result != null && result != StreamMetadata.empty()) {
						String resultTitle = result.getSongTitle();
						if (resultTitle.length() > 0) {
							trackInfoTitle = item.title + newline + newline + resultTitle;
						} else {
							trackInfoTitle = item.title;
						}
						String resultStatus;
						// Any non-zero streamStatus counts as online.
						if (result.streamStatus != 0) {
							resultStatus = getString(R.string.metadata_status_online);
						} else {
							resultStatus = getString(R.string.metadata_status_offline);
						}
						String listenerInfo = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
						String peakListenerInfo = getString(R.string.metadata_peak_listeners, result.peakListeners);
						String maxListenerInfo = getString(R.string.metadata_max_listeners, result.maxListeners);
						String bitrateInfo = getString(R.string.metadata_bitrate, result.bitrate);
						trackInfoShoutcast = resultStatus + newline + listenerInfo + newline + peakListenerInfo + newline + maxListenerInfo + newline + bitrateInfo;
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always cleared on this path, so onPrepareDialog
					// hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A fresh dialog starts scrolled to the top, unlike one rebuilt from saved
					// state.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewStatus(item.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with the accent colour. SEQUENTIAL and any
	 * other value reset the drawable and use the plainer icon colour. Nothing happens when the
	 * indicator is not in the layout.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleModeButton = findViewById(R.id.indicator_shuffle);
		if (shuffleModeButton != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleModeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleModeButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleModeButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleModeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleModeButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to both the on-screen playlist and the service's playlist, updates the
	 * indicator, stores the choice under PLAYLIST_MODE, and shows toastText if it is non-empty.
	 * The menu items pass null so they stay silent.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// When the service plays from the same instance as the screen, it was already shuffled
			// above; shuffling again would reorder it twice. With no on-screen playlist, the
			// service's playlist is always shuffled.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isSameInstance(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);

		// Save the user's choice, so that when we open a playlist we can
		// use this mode.
		SharedPreferences prefs = getSharedPreferences("com.evrinor.rbt.elv.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit() writes synchronously, so an immediate getShuffleMode, as the shuffle
				// button does next time, reads the new value.
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the icon colour, ALL_TRACKS the same icon in the accent
	 * colour, and ONE_TRACK the repeat-one icon in the accent colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the mode to the service and the playlist, redraws the indicator and persists it under
	 * REPEAT_MODE in the same preferences file getRepeatMode reads.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		// Save the user's choice, so that when we open a playlist we can
		// use this mode.
		SharedPreferences prefs = getSharedPreferences("com.evrinor.rbt.elv.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the button code; back or an
	 * outside tap goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Exactly one of play and pause is visible: pause only when isPlaying is true and the service
	 * holds this screen's playlist, play otherwise. The buttons are looked up lazily because
	 * onCreate may run before the controls stub is inflated.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isServicePlayingPlaylist = false;
		if (isPlaying) {
			isServicePlayingPlaylist = isServicePlayingPlaylist();
		}
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isServicePlayingPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isServicePlayingPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty, and the file at the
	 * service's path for that URI exists on disk.
	 */
	private boolean hasCachedFile(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getItemPath(uri)).exists();
	}

	/**
	 * True for any non-null status that differs from lastBadHtml; while lastBadHtml is null every
	 * non-null status counts as new.
	 */
	private boolean hasNewStatus(String status) {
		boolean newStatus = false;
		if (status != null && !status.equals(lastBadHtml)) {
			newStatus = true;
		}
		return newStatus;
	}

	/**
	 * First step of set-as-sound when the app may not change system settings. After the user
	 * confirms, it opens the system write-settings screen for this package with request code 50,
	 * and onActivityResult then checks again and goes on to the storage step.
	 */
	private void handleWriteSettingsPermission(int type, int arg) {
		pendingPermissionType = type;
		pendingPermissionArg = arg;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent permissionRequestIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						permissionRequestIntent.setData(Uri.parse("package:com.evrinor.rbt.elv"));
						startActivityForResult(permissionRequestIntent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingPermissionArg = -1;
						break;
				}
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialogInterface) {
				pendingPermissionType = -1;
				pendingPermissionArg = -1;
			}
		});
	}

	/**
	 * The toast is created once with empty text and reused; empty or null text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * A value of -1 means "take the accent from the toolbar theme's primary colour"; any other
	 * value is used as the accent directly. The icon colour is then derived from the theme's
	 * colours with the accent as the second argument, or equals the accent when no toolbar theme
	 * is set. Play, pause, prev, next, the title and both time labels get the accent; the shuffle
	 * and repeat indicators get the icon colour.
	 */
	private void applyThemeColors(int toolbarThemeStyle) {
		if (toolbarThemeStyle == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeColors(this, toolbarTheme));
			}
		} else {
			accentColor = toolbarThemeStyle;
		}
		iconColor = accentColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeColors(this, toolbarTheme), accentColor);
		}

		ImageView icon = findViewById(R.id.play);
		if (icon != null) {
			icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		icon = findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		icon = findViewById(R.id.prev);
		if (icon != null) {
			icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		icon = findViewById(R.id.next);
		if (icon != null) {
			icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		icon = findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		icon = findViewById(R.id.indicator_repeat);
		if (icon != null) {
			icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * gives a track, that the track is not a live stream and, for ringtones only, that the device
	 * has a phone radio. Only then does it start SetRingtoneService with the track, the playlist
	 * folder and the type. Each failed check shows its own long toast. type must be one of the
	 * three RingtoneManager types, because getTypeLabel throws for anything else.
	 */
	private void setRingtoneOrSound(int trackIndex, int type) {

		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem track = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					track = playlist.getItem(trackIndex);
				}
				if (track != null) {
					if (!track.enclosure.isLiveStream()) {
						if (isGsmPhone() || type != RingtoneManager.TYPE_RINGTONE) {
							Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
							ringtoneIntent.putExtra("com.evrinor.rbt.elv.SetRingtoneService.AUDIO_ITEM", track);
							ringtoneIntent.putExtra("com.evrinor.rbt.elv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							ringtoneIntent.putExtra("com.evrinor.rbt.elv.SetRingtoneService.RINGTONE_TYPE", type);
							startService(ringtoneIntent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						// A live stream cannot be used as a ringtone or sound.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The view is looked up on first use and cached.
	 */
	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Moves the playlist cursor, hands the playlist to the service and sends a play intent
	 * carrying the index. The track is taken from the adapter, so recyclerView must already be set
	 * up; nothing is sent while the adapter has no item at that index or the service is not
	 * connected.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem track = null;
		if (adapter != null) {
			track = adapter.getItem(trackIndex);
		}
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			i.putExtra("com.evrinor.rbt.elv.extra.TRACK_INDEX", trackIndex);
			// The service is started before it is bound, so it keeps playing after onStop unbinds.
			startService(i);
			// Clearing the cached title view makes updateSeekBar fetch the new now-playing text,
			// since it only sets the title when this view is null.
			trackTitleView = null;
			if (serviceBound == false) {
				serviceStarting = true;
				bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Always yields "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Throws IllegalArgumentException for any type other than alarm, notification or ringtone.
	 */
	private String getTypeLabel(int type) {
		String label = "";
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				label = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				label = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE:
				label = getString(R.string.ringtone);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return label;
	}

	/**
	 * Also records the text in statusText, which the stop and now-playing handlers compare with
	 * the no_track string.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Rebuilds the playlist from resources in the manager service. An empty playlist carrying this
	 * screen's path, source, stored modes and owner class is installed as the manager's current
	 * playlist first, then the EXPAND intent names the four track resource arrays and asks for a
	 * save afterwards. The refresh animation runs until PLAYLIST_EXPANDED or an expanding error
	 * arrives.
	 */
	private void expandPlaylist() {
		Intent playlistIntent = new Intent("com.evrinor.rbt.elv.Audio288127.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio288127_PlaylistManager.class);

		// Start by creating a brand new playlist.

		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Audio288127/playlist_772666_417767_288127";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerClassName = getClass().getName();
		Audio288127_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		playlistIntent.putExtra("com.evrinor.rbt.elv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio288127_track_files);
		playlistIntent.putExtra("com.evrinor.rbt.elv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio288127_track_titles);
		playlistIntent.putExtra("com.evrinor.rbt.elv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio288127_track_descriptions);
		playlistIntent.putExtra("com.evrinor.rbt.elv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio288127_track_types);
		playlistIntent.putExtra("com.evrinor.rbt.elv.PlaylistManager.extra.FILENAME", "Audio288127_playlist.json");
		playlistIntent.putExtra("com.evrinor.rbt.elv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistIntent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist. It scrolls
	 * back to the row saved by savePlaybackState under listIndex. A pending refresh starts track 0
	 * only if the service is stopped, or paused on another playlist; an active player on this
	 * playlist is left alone.
	 */
	void refreshPlaylistView() {
		if (recyclerView != null) {
			RecyclerView.Adapter adapter = null;
			if (recyclerView.getAdapter() == null) {
				adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio288127);
				recyclerView.setAdapter(adapter);
			} else {
				adapter = recyclerView.getAdapter();
				PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}
			SharedPreferences p = getPreferences(MODE_PRIVATE);
			if (p != null) {
				int listIndex = p.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (refreshOnResume && playlist != null && audioService != null) {
				boolean playlistIsServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean schedulePlayTrack = false;
				if (audioService.isStopped()) {
					schedulePlayTrack = true;
				} else if (audioService.isPaused()) {
					if (!playlistIsServicePlaylist) {
						schedulePlayTrack = true;
					}
				}
				if (schedulePlayTrack) {
					playTrackAt(0);
				}
				refreshOnResume = false;
			}
		}
	}

	/**
	 * Reads REPEAT_MODE from the shared preferences, defaulting to OFF when nothing is stored.
	 * valueOf throws IllegalArgumentException for a stored string that is not a constant name;
	 * setRepeatMode always writes name(), so values it stored parse back.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.evrinor.rbt.elv.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		// Without a stored choice, fall back to the playlist, then the service.
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup for PLAYLIST_MODE with SEQUENTIAL as the default; the value written by
	 * setShuffleMode is a constant name, so it parses back.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		// Get the user's previous choice of shuffle mode, so that we can
		// remember them when a new playlist starts.
		SharedPreferences prefs = getSharedPreferences("com.evrinor.rbt.elv.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row (0 when no row is fully visible) plus the playlist's
	 * player state and current index in this activity's own preferences. That file is separate
	 * from the shared mode preferences. It runs in onPause and before a refresh, and does nothing
	 * until the layout manager exists.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences p = getPreferences(MODE_PRIVATE);
			if (p != null) {
				SharedPreferences.Editor editor = p.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service holds the same playlist as the screen, whether it is playing, paused
	 * or stopped.
	 */
	private boolean isServicePlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before Android M no runtime check exists, so this is always true there.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * True whenever the telephony service is missing or reports any phone type other than NONE, so
	 * CDMA phones count too; only devices without a radio give false.
	 */
	private boolean isGsmPhone() {
		boolean isGsmPhone = false;
		TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tManager == null || tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			isGsmPhone = true;
		}
		return isGsmPhone;
	}

	/**
	 * Without a menu item yet, the request is remembered and onCreateOptionsMenu starts the
	 * animation later.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Matches the animation to whether the playlist manager is expanding right now.
	 */
	void updateRefreshMenuItem() {
		if (Audio288127_PlaylistManager.isExpanding(this)) {
			startRefreshAnimation();
		} else {
			stopRefreshAnimation();
		}
	}

	/**
	 * Looks the seek bar up again on every call, because onStop drops the reference. The bar is
	 * enabled only while the service holds this screen's playlist. Once the track is prepared, max
	 * is the duration and the labels and progress are filled in. The one-second poll restarts only
	 * while playing; removing pending callbacks first keeps a single chain running.
	 */
	private void updateSeekBar() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isServicePlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentTimePosition = audioService.getCurrentPosition();
					// -1 means the service has no position yet, so the bar and label fall back to
					// 0 and "0:00".
					if (currentTimePosition != -1) {
						seekBar.setProgress(currentTimePosition);
						setCurrentTime(TimeFormat.format(currentTimePosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int totalTimeDuration = audioService.getDuration();
					if (totalTimeDuration != -1) {
						setTotalTime(TimeFormat.format(totalTimeDuration));
					} else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.removeCallbacks(progressUpdater);
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only drags by the user seek, and only while the service plays this
						// playlist; programmatic setProgress calls come through with fromUser
						// false and are ignored here.
						if (fromUser && audioService != null) {
							if (isServicePlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The manager reads the playlist from its static current-playlist slot, so it is set before
	 * the SAVE intent is sent.
	 */
	private void savePlaylist() {
		Intent playlistIntent = new Intent("com.evrinor.rbt.elv.Audio288127.PlaylistManager.action.SAVE", null, this, Audio288127_PlaylistManager.class);
		playlistIntent.putExtra("com.evrinor.rbt.elv.PlaylistManager.extra.FILENAME", "Audio288127_playlist.json");
		Audio288127_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistIntent);
	}

	/**
	 * Brings the service in line with a newly loaded playlist. When the service is already cued up on the matching
	 * playlist, the loaded playlist takes over the service's current track.
	 */
	private void syncWithServicePlaylist(Playlist loadedPlaylist) {
		// If the service holds a different object that is not the same playlist, the method
		// returns before handing anything over, so the service keeps its own list.
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.logState();
				if (!servicePlaylist.isSameInstance(playlist)) {
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					// The service's index is trusted only if it still points at the service's
					// current item. Otherwise that item is searched for in the loaded playlist,
					// first directly and then by URI. For example, service index 3 no longer
					// matching its current item, which is found at 5 in the loaded list, sets the
					// loaded cursor to 5; no match leaves -1 and the cursor untouched.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem track = audioService.getCurrentItem();
						if (track != null) {
							index = loadedPlaylist.indexOf(track);
							if (index == -1) {
								index = loadedPlaylist.indexOfUri(track.uri);
							}
						} else {
							index = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				// Reached both for a matching but separate instance and for the same instance. The
				// loaded playlist takes on the service's playback state before the service gets
				// it.
				loadedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Called when an item in the list is clicked.
	 *
	 * @param position the index of the clicked item
	 */
	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored.
		if (position >= 0) {
			playTrackAt(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Called when an item in the list is long-clicked.
	 *
	 * @param position the index of the clicked item
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {

		// Each entry uses its group id as the action code and the row position as its item id;
		// onContextItemSelected decodes both. Track info is offered only when the row has a track,
		// and the ringtone entry only on devices with a phone radio.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem track = playlist.getItem(position);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isGsmPhone()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio288127_activity_title);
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
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentReachability.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 comes back from the system write-settings screen. If permission was granted and
		// a request is still pending, it continues into the storage permission step; otherwise the
		// pending request is dropped.
		switch (requestCode) {
			case 50:
				boolean canWriteSettings = canWriteSettings();
				if (canWriteSettings) {
					if (pendingPermissionType != -1 && pendingPermissionArg != -1) {
						handleStoragePermission(pendingPermissionType, pendingPermissionArg);
					}
				} else {
					pendingPermissionType = -1;
					pendingPermissionArg = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Invoked when the users clicks on a button.
	 *
	 * @param view The button that was clicked.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands the playlist to the service and plays the playlist's current index, or 0
			// when there is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int playPosition = 0;
					if (playlist != null) {
						playPosition = playlist.getCurrentIndex();
					}
					i.putExtra("com.evrinor.rbt.elv.extra.TRACK_INDEX", playPosition);
					i.putExtra("com.evrinor.rbt.elv.extra.PLAYER_TYPE", 0);
					startService(i);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(i);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
			} else if (id == R.id.prev) {
				// When the service plays this playlist, the service itself changes track.
				// Otherwise only the list cursor moves and the rows are redrawn, without starting
				// playback.
				if (isServicePlayingPlaylist()) {
					Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(i);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isServicePlayingPlaylist()) {
					Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(i);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE based on the stored
				// mode, not on the playlist field.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
				// toast at each step.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the row position and the group id the action; ids of -1 and unknown
		// groups go to the superclass.
		int position = item.getItemId();
		boolean handled;
		if (position != -1) {
			switch (item.getGroupId()) {
				case 1:
					// Set as ringtone
					if (ringtoneEnabled) {
						// When settings can already be written, the request goes straight to the
						// storage-permission step; otherwise it first passes through the
						// write-settings screen, whose result in onActivityResult resumes it.
						boolean canWriteSettings = canWriteSettings();
						if (canWriteSettings) {
							handleStoragePermission(1, position);
						} else {
							handleWriteSettingsPermission(1, position);
						}
					}
					break;
				case 2:
					// Set as notification sound
					if (notificationEnabled) {
						boolean canWriteSettings = canWriteSettings();
						if (canWriteSettings) {
							handleStoragePermission(2, position);
						} else {
							handleWriteSettingsPermission(2, position);
						}
					}
					break;
				case 3:
					// Set as alarm sound
					if (alarmEnabled) {
						boolean canWriteSettings = canWriteSettings();
						if (canWriteSettings) {
							handleStoragePermission(3, position);
						} else {
							handleWriteSettingsPermission(3, position);
						}
					}
					break;
				case 4:
					// Share the track
					if (shareEnabled) {
						AudioItem sharedTrack = null;
						Intent intent = null;
						if (playlist != null) {
							sharedTrack = playlist.getItem(position);
							if (sharedTrack != null) {
								String sharedText = buildNowPlayingText(sharedTrack);
								// If the built text comes out empty, the colour name for
								// themeStyle is shared instead.
								if (sharedText.length() == 0) {
									sharedText = getString(R.string.listening_to, ColorUtils.getColorName(this, themeStyle));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, sharedText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case 6:
					// Show the track info
					AudioItem infoTrack = null;
					if (playlist != null) {
						infoTrack = playlist.getItem(position);
					}
					if (infoTrack != null) {
						// Storing the item and showing dialog 3 is enough: onPrepareDialog for id
						// 3 starts the fetch for pendingTrackItem.
						infoTrack.enclosure.isLiveStream();
						pendingTrackItem = infoTrack;
						showDialog(3);
					}
					break;
				case 11:
					// Download the track and play it
					if (playlist != null) {
						AudioItem cacheEnqueueTrack = playlist.getItem(position);
						if (cacheEnqueueTrack != null && cacheEnqueueTrack.isDownloadable() && !cacheEnqueueTrack.enclosure.isLiveStream()) {
							// A bound cache service takes the download directly; otherwise a
							// DOWNLOAD intent starts the service with the URI and an AUTOPLAY
							// flag. The third argument and the AUTOPLAY extra are true here. Live
							// streams and tracks that cannot be downloaded are skipped.
							if (audioCacheService != null) {
								audioCacheService.downloadItem(cacheEnqueueTrack.uri, false, true);
							} else {
								Intent i = new Intent("com.evrinor.rbt.elv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.evrinor.rbt.elv.extra.FROM_URI", cacheEnqueueTrack.uri);
								i.putExtra("com.evrinor.rbt.elv.extra.AUTOPLAY", true);
								startService(i);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case 12:
					// Download the track without playing it
					if (playlist != null) {
						AudioItem cacheEnqueueRadioTrack = playlist.getItem(position);
						if (cacheEnqueueRadioTrack != null && cacheEnqueueRadioTrack.isDownloadable() && !cacheEnqueueRadioTrack.enclosure.isLiveStream()) {
							if (audioCacheService != null) {
								// Same download path as the previous case, with autoplay off.
								audioCacheService.downloadItem(cacheEnqueueRadioTrack.uri, false, false);
							} else {
								Intent i = new Intent("com.evrinor.rbt.elv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.evrinor.rbt.elv.extra.FROM_URI", cacheEnqueueRadioTrack.uri);
								i.putExtra("com.evrinor.rbt.elv.extra.AUTOPLAY", false);
								startService(i);
							}
						}
					}
					break;
				case 13:
					// Cancelling needs the bound cache service; with none bound nothing happens.
					if (playlist != null && audioCacheService != null) {
						AudioItem downloadTrack = playlist.getItem(position);
						if (downloadTrack != null) {
							audioCacheService.cancelDownload(downloadTrack.uri);
						}
					}
					break;
				case 14:
					// Play the track
					playTrackAt(position);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:
					// Play the track
					playTrackAt(position);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					// Pause the stream
					boolean pause = false;
					// Pause and stop act only when the row is the current track of the playlist
					// the service is playing; any other row is ignored.
					if (audioService != null && playlist != null) {
						boolean playlistIsServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						if (playlistIsServicePlaylist && playlist.isCurrentIndex(position)) {
							pause = true;
						}
					}
					if (pause) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(i);
					}
					break;
				case 17:
					// Stop the stream
					boolean stop = false;
					if (audioService != null && playlist != null) {
						boolean playlistIsServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						if (playlistIsServicePlaylist && playlist.isCurrentIndex(position)) {
							stop = true;
						}
					}
					if (stop) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(i);
					}
					break;
				case 18:
					// Rewind the stream
					if (audioService != null && playlist != null) {
						boolean playlistIsServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean rewind = playlistIsServicePlaylist && playlist.isCurrentIndex(position);
						if (rewind) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
						}
						if (rewind || audioCacheService != null) {
							boolean streaming = (audioCacheService != null);
							if (streaming) {
								audioCacheService.setItemProgress(playlist.getItemKey(position), 0);
							}
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					// Delete the downloaded track
					String fromUri = null;
					if (playlist != null) {
						AudioItem deleteTrack = playlist.getItem(position);
						if (deleteTrack != null) {
							fromUri = deleteTrack.uri;
						}
					}
					// Deletion goes through the bound service directly, or otherwise through a
					// DELETE intent that starts the cache service.
					if (fromUri != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(fromUri);
						} else {
							Intent i = new Intent("com.evrinor.rbt.elv.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.evrinor.rbt.elv.extra.FROM_URI", fromUri);
							startService(i);
						}
					}
					break;
				default:
					// Unknown groups return the superclass result straight away, skipping the
					// handled flag below.
					return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Called when the activity is first created.
	 *
	 * @param savedInstanceState If the activity is being re-initialized after previously being shut down then this
	 *                           Bundle contains the data it most recently supplied in onSaveInstanceState(Bundle). <b>Note: Otherwise it is null.</b>
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio288127_activity_title);
		// The music controls come from a ViewStub. Passing -1 as the inflated id leaves the
		// inflated layout with its own ids, which the later findViewById calls for play, pause and
		// the others depend on.
		ViewStub t = findViewById(R.id.music_controls);
		if (t != null) {
			t.setLayoutResource(R.layout.music_controls);
			t.setInflatedId(-1);
			View v = t.inflate();
			if (v == null) {
				// Hide the music controls if we couldn't inflate the layout.
				t.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		// recyclerView and layoutManager must be set before any playlist is built below, because
		// refreshPlaylistView and playTrackAt use them.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeStyle == -1) {
			themeStyle = ColorUtils.getListenerColor(this);
		}
		boolean restoredTrackInfo = false;
		// Restores the track-info dialog fields, the title text and the menu flags saved by
		// onSaveInstanceState; the keys must match those used there.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// True when a fetch was in progress or the info dialog was open.
			restoredTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		refreshOnResume = false;
		// While the manager is idle, an expandable playlist is loaded from its saved file (any
		// result arrives by broadcast) and a static one is built here and shown at once. The file
		// load uses a maximum age of 0 when track info is being restored, and 24 hours otherwise.
		if (!Audio288127_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio288127_track_types, R.array.Audio288127_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylistFile(showingTrackInfo || restoredTrackInfo ? 0 : 24 * 60 * 60 * 1000); // 24 hours.
			} else {
				// This is a static playlist, so build it.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.path = "Audio288127/playlist_772666_417767_288127";
				playlistExpander = playlistExpander.withResources(this, R.array.Audio288127_track_files, R.array.Audio288127_track_titles, R.array.Audio288127_track_descriptions,
						R.array.Audio288127_track_types);
				playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = getRepeatMode();
				playlistExpander.ownerClassName = getClass().getName();
				playlist = playlistExpander.build();
				refreshPlaylistView();
			}
		} else {
			// It's loading or expanding right now.
			if (savedInstanceState == null) {
				// A previous configuration is not being restored.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio288127_track_types, R.array.Audio288127_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio288127_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys on this screen control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdLoader.attach(this, adLayout);

		// Records the current rotation; a missing display leaves -1.
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 takes the colours from the toolbar theme until onToolbarSwatchReady supplies a
		// swatch.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			// Dialog 2 shows track info; both OK and cancel clear showingTrackInfo so a recreated
			// activity does not bring it back.
			case 2:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			// Dialog 3 is an indeterminate progress dialog. Cancelling it stops the running fetch,
			// forgets the item and removes the dialog, so the next showDialog(3) builds a fresh
			// one.
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dlgInterface) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is forced into the toolbar with its icon; when sharing is off it is
		// removed.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists; a request saved in
		// startProgressWhenReady is honoured here now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		// Cancelling here stops a running info fetch from reporting back to a destroyed activity.
		super.onDestroy();
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// This always answers with the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before the playlist is rebuilt, so
				// refreshPlaylistView can restore it when the new playlist arrives.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				// The repeat items count as handled only while a playlist exists; otherwise the
				// superclass gets them.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.share:
				// Share a "Listening to ..." string with the title of the current track.
				String title = "";
				// With a prepared service, the service's now-playing text is used unless it is
				// empty or the no_track placeholder, then the remote URI of the current item is
				// appended.
				if (audioService != null && audioService.isPrepared()) {
					title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						title = getString(R.string.listening_to, title);
					} else {
						title = "";
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasRemoteUri()) {
						if (title.length() > 0) {
							title += " ";
						}
						title += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Without a prepared service, describe the playlist's current track.
					title = buildNowPlayingText(playlist.getCurrentItem());
				}
				// Fallback when no text could be built: a listening_to line with the colour name
				// for themeStyle.
				if (title.length() == 0) {
					title = getString(R.string.listening_to, ColorUtils.getColorName(this, themeStyle));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(intent);
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Scroll row and playback cursor are saved whenever the screen leaves the foreground.
		savePlaybackState();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Runs every time dialog 2 is shown, including after recreation. Each section's heading,
		// divider and text are shown only when its field is non-empty, and hidden together
		// otherwise.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView text = trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						text.setText(trackInfoTitle);
					} else {
						text.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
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

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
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

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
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

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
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

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after layout; scrolling before the
							// text is measured would have no effect.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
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
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.enclosure.isLiveStream()) {
					if (hasNewStatus(item.uri)) {
						pendingTrackItem = item;
						PreviewTrackListener listener = new PreviewTrackListener(this, item);
						PlaylistListener task = new PlaylistListener(listener);
						pendingTask = task;
						task.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					pendingTrackItem = item;
					PreviewTrackInfoApplier applier = new PreviewTrackInfoApplier(this, item);
					if (item.isAsset()) {
						AssetInfoTask infoTask = new AssetInfoTask(applier);
						pendingTask = infoTask;
						try {
							// Assets live under the playlist folder when one is set: folder
							// "music" and URI "a.mp3" open "music/a.mp3".
							String name = item.uri;
							String folder = playlist.folder;
							if (folder != null && !"".equals(folder)) {
								name = folder + "/" + name;
							}
							AssetFileDescriptor fd = getAssets().openFd(name);
							infoTask.execute(new AssetFileDescriptor[] { fd });
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new PreviewReloadTask(this, item));
							}
						}
					} else {
						InfoTask task = new InfoTask(applier);
						pendingTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			} else {
				if (handler != null) {
					handler.post(new PreviewErrorToastTask(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Ticks the radio items of the shuffle and repeat submenus to match the stored modes each
		// time the menu opens.
		MenuItem subItem = menu.findItem(R.id.shuffle_mode);
		if (subItem != null) {
			SubMenu subMenu = subItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int resId = R.id.shuffle_mode_on;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					resId = R.id.shuffle_mode_off;
				}
				subItem = subMenu.findItem(resId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		subItem = menu.findItem(R.id.repeat_mode);
		if (subItem != null) {
			SubMenu subMenu = subItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int resId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						resId = R.id.repeat_mode_off;
						break;
				}
				subItem = subMenu.findItem(resId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the sound types used by handleStoragePermission. Only the first
		// grant result is checked, and an empty result array counts as denied.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared on every path, including codes passed to the superclass.
		pendingPermissionType = -1;
		pendingPermissionArg = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable playlists only, the ads are refreshed. A playlist last EXPANDED is
		// expanded again, a SAVED one is reloaded with a 24-hour limit, and other statuses do
		// nothing.
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus status = Audio288127_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(24 * 60 * 60 * 1000); // 24 hours.
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The item is saved only while a fetch is pending, so onCreate can tell from its presence
		// that the fetch must restart.
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is read only while it is open; otherwise the last known value
		// is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reads the player type preference on every start.
		playerType = PodcastPreferences.getPlayerType(this);
		// The audio service is bound once per start; the two flags stop a second bind while a
		// first one is still connecting.
		if (serviceBound == false && serviceStarting == false) {
			serviceStarting = true;
			Intent i = new Intent("com.evrinor.rbt.elv.audio.action.START", null, this, AudioService.class);
			i.putExtra("com.evrinor.rbt.elv.extra.PLAYER_TYPE", 0);
			bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start, matching the unbind in onStop.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is registered only if its field is null; onStop unregisters it and sets
		// the field back to null, keeping registration and unregistration one-to-one.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.evrinor.rbt.elv.broadcast.STATE_CHANGED");
			filter.addAction("com.evrinor.rbt.elv.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.evrinor.rbt.elv.broadcast.POSITION_CHANGED");
			filter.addAction("com.evrinor.rbt.elv.broadcast.TRACK_CHANGED");
			filter.addAction("com.evrinor.rbt.elv.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.evrinor.rbt.elv.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.evrinor.rbt.elv.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.evrinor.rbt.elv.Audio288127.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.evrinor.rbt.elv.Audio288127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.evrinor.rbt.elv.Audio288127.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.evrinor.rbt.elv.Audio288127.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.evrinor.rbt.elv.Audio288127.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Brings the seek bar up to date for a service that is already connected.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Audio288127_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A bind that has not connected yet is undone as well.
		if (serviceBound || serviceStarting) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		unbindService(cacheConnection);
		cacheBound = false;

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Dropping these views makes updateSeekBar and setTrackTitle look them up again, and
		// refills the title on the next start.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
		// The service connection starts the blink again on the next start.
		if (blinkHelper != null && currentTimeView != null) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleTextColor) {
		// -1 means no swatch colour, so the controls keep their background. The title text colour
		// then becomes the accent, or, if it is also -1, the accent comes from the theme.
		if (swatchRgb != -1) {
			toolbarColor = swatchRgb;
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(swatchTitleTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Matches cache entries to the playlist and current playback on a background thread. It
	 * returns whether anything changed, and onPostExecute redraws the list only then and only if
	 * the task was not cancelled. The activity field must be set before execute, and the loops
	 * stop at the next track once the task is cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio288127 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			int trackCount;
			String trackKey;
			AudioItem track;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean deleteFileOnceServed = CachePrefs.keepSavedFiles();
				boolean downloadQueuedTracks = CachePrefs.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean servicePlaylistIsOnScreen = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentTrack;
					// The service's current item counts only when the service plays this playlist;
					// otherwise AudioItem.empty() is compared against each track.
					if (servicePlaylistIsOnScreen) {
						currentTrack = activity.audioService.getCurrentItem();
					} else {
						currentTrack = AudioItem.empty();
					}
					trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount; i++) {
						if (isCancelled()) {
							break;
						}
						track = activity.playlist.getItem(i);
						if (track != null) {
							trackKey = track.uri;
							boolean trackIsCurrent = track.isSameTrack(currentTrack);
							if (activity.audioCacheService.hasItem(trackKey)) {
								CacheItem item = activity.audioCacheService.getItem(trackKey);
								// A track's saved flag is cleared unless keepSavedFiles is on and
								// its file is still on disk.
								if (item.saved && !(deleteFileOnceServed && activity.hasCachedFile(trackKey))) {
									activity.audioCacheService.setItemSaved(trackKey, false);
									changed = true;
								}
								CacheItem.CacheStatus status = item.status;
								// With auto-download on, queued tracks start downloading without
								// autoplay, skipping live streams and tracks that cannot be
								// downloaded.
								if (downloadQueuedTracks && status == CacheItem.CacheStatus.QUEUED) {
									if (track.isDownloadable() && !track.enclosure.isLiveStream()) {
										activity.audioCacheService.downloadItem(track.uri, false, false);
									}
								} else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
									// Mark the track as stopped if it isn't the one being played.
									if (!servicePlaylistIsOnScreen || !trackIsCurrent) {
										activity.audioCacheService.setItemStatus(trackKey, CacheItem.CacheStatus.STOPPED);
										changed = true;
									}
								}
							}
							// The current track's entry is set from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused; other states leave it as
							// it is.
							if (servicePlaylistIsOnScreen && trackIsCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(trackKey, CacheItem.CacheStatus.STREAMING);
										changed = true;
									} else {
										activity.audioCacheService.setItemStatus(trackKey, CacheItem.CacheStatus.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(trackKey, CacheItem.CacheStatus.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// The audio service isn't running, so we can't check whether a particular track is playing or paused.
					trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount; i++) {
						if (isCancelled()) {
							break;
						}
						track = activity.playlist.getItem(i);
						if (track != null) {
							trackKey = track.uri;
							if (activity.audioCacheService.hasItem(trackKey)
									&& activity.audioCacheService.getItem(trackKey).saved
									&& !(deleteFileOnceServed && activity.hasCachedFile(trackKey))) {
								activity.audioCacheService.setItemSaved(trackKey, false);
								changed = true;
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object o) {
			Boolean changed = (Boolean) o;
			if (!isCancelled()) {
				if (changed) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.evrinor.rbt.elv.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.evrinor.rbt.elv.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles the playlist manager's results for this screen. LOADED and EXPANDED swap in the
	 * manager's playlist with the stored modes, line it up with the service, redraw and re-prime
	 * the service. NOT_LOADED falls back to expanding from resources, and expand errors or
	 * cancellation stop the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.evrinor.rbt.elv.Audio288127.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the field is replaced, because afterwards the comparison would
				// be against the new playlist. No service gives false; a service with no playlist
				// gives true.
				boolean playlistIsServicePlaylist = false;
				if (audioService != null) {
					playlistIsServicePlaylist = true;
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null) {
						playlistIsServicePlaylist = servicePlaylist.isSamePlaylist(playlist);
					}
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio288127_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					// Set the playlist mode, which was determined earlier
					// from the user's preferences.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The sync runs before refreshPlaylistView so the list is drawn with the
					// cursor taken over from the service.
					syncWithServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Save the current playlist.
					savePlaylist();

					// Prime the audio service if necessary.
					if (playlistIsServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();

					// A paused player on this playlist restarts the time blink after the swap.
					if (audioService != null && isServicePlayingPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkHelper != null) {
								blinkHelper.start();
							}
						}
					}
				}
			} else if ("com.evrinor.rbt.elv.Audio288127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.evrinor.rbt.elv.Audio288127.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as for a loaded playlist, except the playlist is not saved again
				// here, since the EXPAND request already asked for a save, and the refresh
				// animation always stops.
				boolean playlistIsServicePlaylist = false;
				if (audioService != null) {
					playlistIsServicePlaylist = true;
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null) {
						playlistIsServicePlaylist = servicePlaylist.isSamePlaylist(playlist);
					}
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio288127_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					// Set the playlist mode, which was determined earlier
					// from the user's preferences.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Prime the audio service if necessary.
					if (playlistIsServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.evrinor.rbt.elv.Audio288127.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.evrinor.rbt.elv.Audio288127.PlaylistManager.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.evrinor.rbt.elv.PlaylistManager.extra.STATUS");
				if (error != null) {
					// The status name is parsed with valueOf, which throws for a string that is
					// not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(error);
					switch (status) {
						case CANCELLED_EXPANDING:
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Applies the audio service's broadcasts to the screen. Every broadcast is ignored unless the
	 * service holds this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isServicePlayingPlaylist()) {
				if ("com.evrinor.rbt.elv.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.evrinor.rbt.elv.extra.STATE");
					intent.getIntExtra("com.evrinor.rbt.elv.extra.PLAYER_TYPE", 0);
					// The state name is parsed with valueOf, which throws for a null or unknown
					// state string.
					AudioService.PlaybackState s = AudioService.PlaybackState.valueOf(state);
					switch (s) {
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinkHelper != null) {
								if (currentTimeView != null) {
									blinkHelper.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							break;
						// Preparing shows the new now-playing text and the pause button, stops the
						// blink and resets the bar and time to zero.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (blinkHelper != null) {
								if (currentTimeView != null) {
									blinkHelper.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkHelper != null) {
								blinkHelper.start();
							}
							break;
						case Stopped:
							if (seekBar == null) {
								seekBar = findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							if (blinkHelper != null) {
								if (currentTimeView != null) {
									blinkHelper.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							// Stopped clears the title unless it already reads as the no_track
							// text.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						default:
							break;
					}
					// Update all visible playlist items.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.evrinor.rbt.elv.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.evrinor.rbt.elv.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
				} else if ("com.evrinor.rbt.elv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.evrinor.rbt.elv.extra.NOW_PLAYING_TEXT");
					if (text != null && text.length() != 0) {
						// If the audio service is stopped and we have a reasonable value in the
						// trackTitle field, then don't overwrite it.
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					} else {
						text = getString(R.string.no_track);
					}
					setTrackTitle(text);
				} else if ("com.evrinor.rbt.elv.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.evrinor.rbt.elv.broadcast.ERROR".equals(action)) {
					// A service error message replaces the title; a missing message leaves it
					// unchanged.
					String errorText = intent.getStringExtra("com.evrinor.rbt.elv.extra.ERROR_MESSAGE");
					if (errorText != null) {
						setTrackTitle(errorText);
					}
				}
			}
		}
	}
}

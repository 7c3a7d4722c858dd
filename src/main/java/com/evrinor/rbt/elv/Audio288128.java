/*
 * Shows one playlist of audio tracks in a list with a music-control bar, and drives playback
 * through a bound AudioService and cached downloads through a bound AudioCacheService. The
 * playlist is either built at once from resource arrays or loaded and expanded by the
 * Audio288128_PlaylistManager service, which answers with broadcasts. PlaylistManagerReceiver then
 * adopts the new playlist and syncs it into the player service. Player state comes back through
 * AudioServiceReceiver and updates the seek bar, time labels, play/pause buttons and track title.
 * Shuffle and repeat modes are stored in shared preferences and read back by getShuffleMode and
 * getRepeatMode. Setting a track as a ringtone, notification or alarm sound goes through a
 * write-settings check, then the storage permission, then SetRingtoneService. Bindings and
 * receivers are set up in onStart and released in onStop, so they are active only while the
 * activity is started.
 */
package com.evrinor.rbt.elv;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
 * Handles clicks on the control-bar buttons itself, and receives row clicks and row context-menu
 * requests from PlaylistAdapter through the two listener interfaces.
 */
public class Audio288128 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
	private static boolean firstRun = true;
	/**
	 * Static, so one reachability helper is shared by every instance of this activity;
	 * isParentReachable queries it.
	 */
	private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();

	/**
	 * The activity's current playlist, null until built in onCreate or delivered by the playlist
	 * manager; onServiceConnected may swap it for the service's own instance when both hold the
	 * same playlist.
	 */
	private Playlist playlist;
	/**
	 * Last text passed to setTrackTitle; it is kept even when the title view is missing, saved in
	 * the instance state, and compared with the no_track string to decide whether a stop clears
	 * the title.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cancelled and cleared in onStop so a background pass never outlives the started state.
	 */
	private PlaylistLoadTask cacheTask;
	/**
	 * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track-info text, captured on save and reapplied after the
	 * dialog lays out.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are the contents of dialog 2; showTrackInfo writes them,
	 * onPrepareDialog shows or hides a row per string, and they round-trip through the saved
	 * state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose information is being looked up while progress dialog 3 is up; non-null means a
	 * lookup is pending, and it is saved as a Parcelable so recreation keeps it.
	 */
	AudioItem gettingTrackItem;
	/**
	 * Running lookup task, cancelled when dialog 3 is cancelled or the activity is destroyed.
	 */
	TrackInfoTask currentTask;
	/**
	 * Compared against by isNewHtml and saved under the key "LastBad7Html"; volatile because it
	 * may be read and written from different threads.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays call for expansion by the playlist manager; it selects the
	 * load path in onCreate and gates the reload in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next refreshTrackList or service connection starts track 0; onCreate resets
	 * it to false.
	 */
	private boolean needSyncToService;

	/**
	 * Set while the activity hands over its non-configuration instance and cleared again in
	 * onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to spin the refresh action that arrived before the menu item existed;
	 * onCreateOptionsMenu honours it once the item is found.
	 */
	private boolean progressRefreshPending;
	/**
	 * Decides whether the options menu keeps the refresh item at all.
	 */
	private boolean needRefreshAction;

	/**
	 * True while dialog 2 is meant to be open; the OK button and cancel both clear it.
	 */
	boolean showingTrackInfo;
	private AudioCacheStore cache;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private int toolbarColor;

	private Toast toast = null;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * ARGB colours with alpha 0xDF (223 of 255) over white; applyToolbarColors replaces both once
	 * the theme or toolbar swatch is known.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * serviceBound and bindRequested together stop onStart from binding the player twice and tell
	 * onStop whether unbindService is due.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Gates for the context-menu entries; showShareAction pins the share item to the action bar
	 * instead.
	 */
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;
	/**
	 * Flips on each blink tick so the current-time label alternates between visible and invisible.
	 */
	private boolean blinkOn = false;

	/**
	 * Created with the activity on the UI thread; lookup callbacks post their UI work through it.
	 */
	private final Handler uiHandler = new Handler();
	private int lastRotation = -1;

	/**
	 * -1 until onCreate resolves it; its colour name becomes the share text when nothing better is
	 * known.
	 */
	int listenerColor = -1;

	/**
	 * pendingRequestCode and pendingItemIndex carry a sound request across the permission dialog,
	 * the system settings screen and the permission result; -1 means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;

	/**
	 * Builds the share text for one item. Example: title "Song", artist "A", no album, year "1999"
	 * gives "Song (A, 1999)", and a remote item adds a space and its uri; a null item or one with
	 * no title and no uri yields an empty text inside the listening_to format.
	 */
	private String buildNowPlayingText(
		@Nullable final AudioItem item
	)
	{
		String text = "";
		if (item != null)
		{
			text = item.title;
			if ((text != null) && (text.length() > 0))
			{
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				final boolean hasArtist = (artist != null) && (artist.length() > 0);
				final boolean hasAlbum = (album != null) && (album.length() > 0);
				final boolean hasYear = (year != null) && (year.length() > 0);
				// Only the present fields go into the parentheses, in the fixed order artist,
				// album, year, separated by ", ".
				if (hasArtist || hasAlbum || hasYear)
				{
					text += " (";
					if (hasArtist)
					{
						text += artist;
						if (hasAlbum)
						{
							text += ", " + album;
						}

						if (hasYear)
						{
							text += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						text += album;
						if (hasYear)
						{
							text += ", " + year;
						}
					}
					else if (hasYear)
					{
						text += year;
					}

					text += ")";
				}

				// The remote uri is appended only in the titled branch; an untitled item already
				// shows its uri as its whole text.
				if (item.hasRemoteUri())
				{
					if (text.length() > 0)
					{
						text += " ";
					}

					text += item.uri;
				}
			}
			else
			{
				// With no title the uri replaces it and no artist, album or year suffix is added.
				text = item.uri;
				if ((text == null) || (text.length() <= 0))
				{
					text = "";
				}
				else
				{
					text = item.uri;
				}
			}
		}

		// Always wrapped in the listening_to format, even for an empty text.
		return getString(R.string.listening_to, text);
	}

	/**
	 * Stores the request, then either shows a rationale dialog, asks for the permission directly,
	 * or acts at once when it is already granted. Request codes 1, 2 and 3 stand for ringtone,
	 * notification and alarm, and onRequestPermissionsResult maps them the same way.
	 */
	private void requestStoragePermissionAndSet(
		final int requestCode,
		final int itemIndex
	)
	{
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog
				(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(
							final DialogInterface dialog,
							final int which
						)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// Reads the field rather than the parameter because it runs
									// later inside the dialog callback; both hold the same code
									// unless another request replaced it meanwhile.
									ActivityCompat.requestPermissions(Audio288128.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									// Negative and any other button discard the pending request so
									// a later result cannot act on it.
									pendingRequestCode = -1;
									pendingItemIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(
							@NonNull final DialogInterface dialog
						)
						{
							pendingRequestCode = -1;
							pendingItemIndex = -1;
						}
					}
				);
			}
			else
			{
				// No rationale needed, so the system prompt appears directly; the answer arrives
				// in onRequestPermissionsResult with this code.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// A code outside 1 to 3 starts nothing, but the pending request is still cleared
			// below.
			switch (requestCode)
			{
				case 1:
					startSetSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					startSetSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					startSetSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Ticks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(
		@NonNull final Menu menu
	)
	{
		final MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null)
		{
			final SubMenu subMenu = shuffleModeItem.getSubMenu();
			if (subMenu != null)
			{
				// Any mode other than SEQUENTIAL ticks the "on" entry.
				final int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

				final MenuItem item = subMenu.findItem(id);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null)
		{
			final SubMenu subMenu = repeatModeItem.getSubMenu();
			if (subMenu != null)
			{
				// Starts at "off" so a repeat mode not listed in the switch still ticks something.
				int id = R.id.repeat_mode_off;
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}

				final MenuItem item = subMenu.findItem(id);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON copy with the given maximum age;
	 * the answer comes as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter leads
	 * to expandPlaylist.
	 */
	private void loadPlaylist(
		final long cacheExpirationInMillis
	)
	{
		final Intent intent = new Intent("com.evrinor.rbt.elv.Audio288128.PlaylistManager.action.LOAD", null, this, Audio288128_PlaylistManager.class);
		intent.putExtra("com.evrinor.rbt.elv.PlaylistManager.extra.FILENAME", "Audio288128_playlist.json");
		intent.putExtra("com.evrinor.rbt.elv.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheExpirationInMillis);
		startService(intent);
	}

	/**
	 * Clears the pending-lookup markers at once, then on the UI handler drops progress dialog 3
	 * and fills the fields for dialog 2. Example: title "Radio" with song title "Tune" gives
	 * "Radio", two line separators, then "Tune".
	 */
	@SuppressWarnings("ConstantConditions")
	void showTrackInfo(
		@NonNull final AudioItem item,
		@NonNull final StreamMetadata result
	)
	{
		currentTask = null;
		gettingTrackItem = null;
		if (uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					final String newline = System.getProperty("line.separator");
					// A null result or the very StreamMetadata.empty() instance (a reference
					// comparison) leaves only the item title and no listener block.
					if ((result == null) || (result == StreamMetadata.empty()))
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						if (result.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title +
								newline + newline +
								result.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						// A non-zero stream status reads as online; the remaining lines list
						// current, unique, peak and maximum listeners and the bitrate, one per
						// line.
						trackInfoShoutcast =
							((result.streamStatus != 0) ?
								getString(R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline)
							) +
							newline +
							getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
							newline +
							getString(R.string.metadata_peak_listeners, result.peakListeners) +
							newline +
							getString(R.string.metadata_max_listeners, result.maxListeners) +
							newline +
							getString(R.string.metadata_bitrate, result.bitrate);
					}

					// Artist, album and year are always cleared here, so onPrepareDialog hides
					// those three rows for looked-up items.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// New information opens scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog reuses a dialog already created for id 2, and onPrepareDialog
					// refreshes its contents each time.
					showDialog(2);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL and any other mode reset
	 * the shuffle drawable and tint it inactive.
	 */
	private void updateShuffleIndicator(
		final Playlist.ShuffleMode mode
	)
	{
		final ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist and the service's playlist, updates the
	 * indicator and persists the mode; a non-empty message is shown as a toast.
	 */
	private void setShuffleMode(
		final Playlist.ShuffleMode mode,
		final String message
	)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		final Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			// The activity's playlist was shuffled above; only shuffle the service's copy if it is a different object
			if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || !servicePlaylist.isSameInstance(playlist)))
			{
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);
		final SharedPreferences prefs = getSharedPreferences("com.evrinor.rbt.elv.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// Stored as the enum name, which getShuffleMode parses back with valueOf; commit
				// writes synchronously before the method returns.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one drawable; OFF and unknown modes restore the plain drawable
	 * with the inactive tint.
	 */
	private void updateRepeatIndicator(
		final Playlist.RepeatMode mode
	)
	{
		final ImageView repeatView = findViewById(R.id.indicator_repeat);
		if (repeatView != null)
		{
			switch (mode)
			{
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service is updated before the local playlist so playback follows the new mode even when
	 * the activity has no playlist yet; the mode is then shown, stored under REPEAT_MODE and
	 * optionally announced.
	 */
	private void setRepeatMode(
		final Playlist.RepeatMode mode,
		final String message
	)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);
		final SharedPreferences prefs = getSharedPreferences("com.evrinor.rbt.elv.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	/**
	 * Both buttons share one listener that tells them apart by the which argument; the cancel
	 * listener covers dismissal by back or an outside touch.
	 */
	private void showConfirmDialog(
		final String message,
		final DialogInterface.OnClickListener listener,
		final DialogInterface.OnCancelListener cancelListener
	)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Pause shows only when playback is reported and this activity's playlist is the one in the
	 * service; in every other case play shows, so exactly one of the two is visible once both are
	 * found.
	 */
	private void updatePlayPauseButtons(
		final boolean isPlaying
	)
	{
		final boolean isPlaylistPlaying = (isPlaying && isPlaylistPlaying());

		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (isPlaylistPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (isPlaylistPlaying)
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
	 * False for null and for the same text as lastBadHtml.
	 */
	private boolean isNewHtml(
		@Nullable final String html
	)
	{
		return (html != null) && !html.equals(lastBadHtml);
	}

	/**
	 * Keeps a single Toast and replaces its text, so a quick series of messages updates one toast
	 * rather than queuing several; null or empty messages are ignored.
	 */
	@SuppressLint("ShowToast")
	private void showToast(
		final String message
	)
	{
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(Audio288128.this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Explains the need and, on OK, opens the system screen that grants this package permission to
	 * change system settings; the return lands in onActivityResult with request code 50, which
	 * carries on to the storage permission.
	 */
	private void requestWriteSettingsPermission(
		final int request,
		final int itemIndex
	)
	{
		pendingRequestCode = request;
		pendingItemIndex = itemIndex;
		showConfirmDialog
		(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(
					final DialogInterface dialog,
					final int which
				)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package URI opens the settings entry of this app rather than the
							// general list.
							intent.setData(Uri.parse("package:com.evrinor.rbt.elv"));
							startActivityForResult(intent, 50);

							break;
						case DialogInterface.BUTTON_NEGATIVE:
						// BUTTON_NEGATIVE falls into default, so any answer but OK discards the
						// pending request.
						default:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(
					@NonNull final DialogInterface dialog
				)
				{
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
			}
		);
	}

	/**
	 * Finds the view on first use and keeps it; a layout without the view leaves the text unset.
	 */
	private void setTotalTimeText(
		final String text
	)
	{
		if (totalTimeView == null)
		{
			totalTimeView = findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/**
	 * -1 means the swatch gave no colour, and the control bar keeps its current background; the
	 * text colours are applied either way.
	 */
	@Override
	protected void onToolbarSwatchReady(
		final int vibrantColor,
		final int textColor
	)
	{
		if (vibrantColor != -1)
		{
			toolbarColor = vibrantColor;
			final LinearLayout musicControlView = findViewById(R.id.music_controls);
			if (musicControlView != null)
			{
				musicControlView.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(textColor);
	}

	/**
	 * Takes the active colour from the given text colour, or from the toolbar theme when -1 is
	 * passed, and derives the inactive colour from the theme's secondary colour. If the theme does
	 * not resolve, inactive equals active, and with -1 passed the previous active colour stays. It
	 * then tints every control and label.
	 */
	private void applyToolbarColors(
		final int textColor
	)
	{
		if (textColor == -1)
		{
			final int themeTag = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeTag != 0)
			{
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeColors(this, themeTag));
			}
		}
		else
		{
			activeColor = textColor;
		}

		inactiveColor = activeColor;
		final int themeTag = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeTag != 0)
		{
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeColors(this, themeTag), activeColor);
		}

		final ImageView playDrawable = findViewById(R.id.play);
		if (playDrawable != null)
		{
			playDrawable.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pauseDrawable = findViewById(R.id.pause);
		if (pauseDrawable != null)
		{
			pauseDrawable.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView trackTextView = findViewById(R.id.track_title);
		if (trackTextView != null)
		{
			trackTextView.setTextColor(activeColor);
		}

		final TextView timeCurrentView = findViewById(R.id.time_current);
		if (timeCurrentView != null)
		{
			timeCurrentView.setTextColor(activeColor);
		}

		final ImageView prevView = findViewById(R.id.prev);
		if (prevView != null)
		{
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView nextView = findViewById(R.id.next);
		if (nextView != null)
		{
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView indicatorShuffle = findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null)
		{
			indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView indicatorRepeat = findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null)
		{
			indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView timeTotalView = findViewById(R.id.time_total);
		if (timeTotalView != null)
		{
			timeTotalView.setTextColor(activeColor);
		}
	}

	/** Called when the activity is first created. */
	@SuppressWarnings({"ConstantConditions", "deprecation", "RedundantCast"})
	@Override
	public void onCreate(
		final Bundle savedInstanceState
	)
	{
		// The base class runs first; everything below looks up views in the layout it provides.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio288128_activity_title);
		boolean restoredShowingTrackInfo = false;

		// Swaps the stub for the music-control layout; with NO_ID as inflated id the inflated root
		// keeps the id declared in its own layout.
		final ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			final View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Caches the play and pause buttons and makes this activity the click handler for every
		// control-bar button that exists.
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		final ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		final ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		final ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}

		final ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		final int viewId = R.id.recycler;
		// Dereferenced without a check, so the layout must contain a view with this id.
		recyclerView = findViewById(viewId);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);

		recyclerView.setLayoutManager(layoutManager);

		if (listenerColor == -1)
		{
			listenerColor = ColorUtils.getListenerColor(this);
		}

		// The keys read here must match those written in onSaveInstanceState.
		if (savedInstanceState != null)
		{
			final boolean flag = savedInstanceState.getBoolean("ShowingTrackInfo");

			showingTrackInfo = flag;
			restoredShowingTrackInfo = flag;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A lookup still pending counts as showing track info, so the playlist load below asks
			// for a fresh copy.
			gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackItem != null)
			{
				restoredShowingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			progressRefreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		needSyncToService = false;
		// When the manager is idle, an expandable playlist is loaded from its saved file;
		// otherwise the playlist is built in memory from the resource arrays and shown at once.
		if (!Audio288128_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio288128_track_types, R.array.Audio288128_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// A normal start passes DAY_IN_MILLIS as maximum age; a restore with the info
				// dialog open or a lookup pending passes 0.
				loadPlaylist(!showingTrackInfo && !restoredShowingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0);
			}
			else
			{
				// Builds the fixed playlist from the file, title, description and type arrays,
				// with the stored modes and this class as owner.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio288128/playlist_772666_417767_288128";
				final Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Audio288128_track_files, R.array.Audio288128_track_titles, R.array.Audio288128_track_descriptions, R.array.Audio288128_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();

				refreshTrackList();
			}
		}
		else
		{
			// On a restore the flags came from the bundle; only a fresh start computes them while
			// the manager is busy.
			if (savedInstanceState == null)
			{
				playlistExpandable =
					needRefreshAction =
					Playlist.isExpandable(this, R.array.Audio288128_track_types, R.array.Audio288128_track_files);
			}

			// Shows the refresh spinner while an expansion is under way; it stops when the
			// EXPANDED or error broadcast arrives.
			if (Audio288128_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Makes the volume keys adjust music volume while this activity is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// Initial tint from the theme until the toolbar swatch arrives.
		applyToolbarColors(-1);
	}

	/**
	 * Id 2 is the track-info dialog around an inflated view, id 3 the indeterminate progress
	 * dialog shown during a lookup; other ids go to the base class.
	 */
	@Override
	protected Dialog onCreateDialog(
		final int id
	)
	{
		Dialog result = null;
		switch (id)
		{
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				result = new AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(
							final DialogInterface dialog,
							final int which
						)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(
							@NonNull final DialogInterface dialog
						)
						{
							showingTrackInfo = false;
						}
					})
					.create();

				break;
			case 3:
				final ProgressDialog progressDialog = new ProgressDialog(this);
				result = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(
						final DialogInterface dialog
					)
					{
						// Cancels only a running lookup; removeDialog drops the cached dialog so
						// the next showDialog(3) builds a new one.
						if (currentTask != null)
						{
							currentTask.cancel(true);
							currentTask = null;
							gettingTrackItem = null;
							removeDialog(3);
						}
					}
				});

				break;
			default:
				result = super.onCreateDialog(id);
				break;
		}

		return result;
	}

	/**
	 * Reconciles the cache service's records with the playlist and player on a background thread.
	 * The activity field must be set before execute, since doInBackground reads it at once. It
	 * returns true when any record changed, so onPostExecute redraws the list.
	 */
	final class PlaylistLoadTask extends AsyncTask<Object, Void, Boolean>
	{
		Audio288128 activity;

		@SuppressWarnings({"ConstantConditions", "WrongConstant"})
		@Override
		protected Boolean doInBackground(
			final Object[] params
		)
		{
			boolean result = false;
			if ((activity.playlist != null) && (activity.audioCacheService != null))
			{
				// Both cache preferences are read once, before the loop.
				final boolean keepSaved = CachePrefs.keepSavedFiles();
				final boolean autoDownloadQueued = CachePrefs.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					// When another playlist is in the service, AudioItem.empty() is what each item
					// is compared with as the current track.
					final boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

					final AudioItem currentItem = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int count = activity.playlist.size();
					// Stops early when the task is cancelled, for example from onStop.
					for (int ix = 0; (ix < count) && !isCancelled(); ix++)
					{
						final AudioItem item = activity.playlist.getItem(ix);
						if (item != null)
						{
							final String uri = item.uri;
							final boolean isCurrentItem = item.isSameTrack(currentItem);
							if (activity.audioCacheService.hasItem(uri))
							{
								final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								boolean canUseSavedFile = false;
								// A saved flag is dropped when saved files are not kept, the uri
								// is empty or the file no longer exists on disk.
								if (cacheItem.saved)
								{
									canUseSavedFile =
										keepSaved &&
										(activity.audioCacheService != null) &&
										(uri != null) &&
										(uri.length() > 0) &&
										new File(activity.audioCacheService.getItemPath(uri)).exists();

									if (!canUseSavedFile)
									{
										activity.audioCacheService.setItemSaved(uri, false);
										result = true;
									}
								}

								final CacheItem.CacheStatus status = cacheItem.status;
								// Queued items start downloading only when auto-download is on,
								// they are downloadable and they are not live streams.
								if (autoDownloadQueued && (status == CacheItem.CacheStatus.QUEUED))
								{
									if (item.isDownloadable() && !item.enclosure.isLiveStream())
									{
										activity.audioCacheService.downloadItem(item.uri, false, false);
									}
								}
								else if (((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING)) && (!isPlaylistPlaying || !isCurrentItem))
								{
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
									result = true;
								}
							}

							// The current track's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, unchanged otherwise.
							if (isPlaylistPlaying && isCurrentItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.STREAMING);
										result = true;
									}
									else
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.PLAYING);
										result = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.PAUSED);
									result = true;
								}
							}
						}
					}
				}
				else
				{
					final int count = activity.playlist.size();
					for (int ix = 0; (ix < count) && !isCancelled(); ix++)
					{
						final AudioItem item = activity.playlist.getItem(ix);
						if (item != null)
						{
							final String uri = item.uri;
							if (activity.audioCacheService.hasItem(uri))
							{
								if (activity.audioCacheService.getItem(uri).saved)
								{
									final boolean canUseSavedFile =
										keepSaved &&
										(activity.audioCacheService != null) &&
										(uri != null) &&
										(uri.length() > 0) &&
										new File(activity.audioCacheService.getItemPath(uri)).exists();

									if (!canUseSavedFile)
									{
										activity.audioCacheService.setItemSaved(uri, false);
										result = true;
									}
								}
							}
						}
					}
				}
			}

			return new Boolean(result);
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(
			final Boolean result
		)
		{
			// A cancelled run or one that changed nothing leaves the list alone.
			if (!isCancelled() && result.booleanValue() && (activity.recyclerView != null))
			{
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Pins share as an always-shown icon when showShareAction is set, else removes it; the refresh
	 * item stays only when needRefreshAction is true.
	 */
	@Override
	public boolean onCreateOptionsMenu(
		@NonNull final Menu menu
	)
	{
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction)
		{
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			// Now that the item exists, a spinner requested earlier can start.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressRefreshPending)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels a running lookup and drops the service reference after the base class has torn down.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (currentTask != null)
		{
			currentTask.cancel(true);
			currentTask = null;
		}

		gettingTrackItem = null;
		audioService = null;
	}

	/**
	 * Refresh saves the list position and starts a new expansion. Share builds its text from the
	 * service's now-playing text plus a remote uri, else from the playlist's current item, else
	 * from the listener colour name. Stop, shuffle and repeat forward to the service or the mode
	 * setters.
	 */
	@Override
	public boolean onOptionsItemSelected(
		final MenuItem item
	)
	{
		@SuppressWarnings("ConstantConditions") boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				savePlaybackPosition();
				expandPlaylist();
				handled = true;
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.share:
				String status = "";
				if ((audioService != null) && audioService.isPrepared())
				{
					final String trackTitle = audioService.getNowPlayingText();
					// The no_track placeholder is treated as no title.
					if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track)))
					{
						status = getString(R.string.listening_to, trackTitle);
					}

					final AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.hasRemoteUri())
					{
						if (status.length() > 0)
						{
							status += " ";
						}

						status += currentItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					status = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (status.length() == 0)
				{
					status = getString(R.string.listening_to, ColorUtils.getColorName(this, listenerColor));
				}

				final Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, status);
				startActivity(sendIntent);

				handled = true;

				break;
			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				handled = true;
				break;
			case R.id.shuffle_mode_on:
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = true;
				break;
			// The repeat entries count as handled only when a playlist exists; otherwise the base
			// class gets the item.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}

				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}

				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}

				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saves scroll position, player state and current track each time the activity leaves the
		// foreground.
		savePlaybackPosition();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(
		final int id,
		final Dialog dialog
	)
	{
		super.onPrepareDialog(id, dialog);
		// For dialog 2 each optional section has a heading, a divider line and a text; all three
		// are hidden when the string is null or empty and shown with the text otherwise.
		if (id == 2)
		{
			if (showingTrackInfo && (trackInfoView != null))
			{
				final TextView titleView = trackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
				{
					// An empty title shows the track_has_no_title string instead of a blank line.
					if ((trackInfoTitle == null) || (trackInfoTitle.length() <= 0))
					{
						titleView.setText(getString(R.string.track_has_no_title));
					}
					else
					{
						titleView.setText(trackInfoTitle);
					}
				}

				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistView = trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0))
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}

					if (artistView != null)
					{
						artistView.setVisibility(View.GONE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistView != null)
					{
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}

				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumView = trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0))
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}

					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}

					if (albumView != null)
					{
						albumView.setVisibility(View.GONE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}

					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}

					if (albumView != null)
					{
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}

				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearView = trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear == null) || (trackInfoYear.length() <= 0))
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}

					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}

					if (yearView != null)
					{
						yearView.setVisibility(View.GONE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}

					if (yearView != null)
					{
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}

				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0))
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}

					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}

					if (shoutcastView != null)
					{
						shoutcastView.setVisibility(View.GONE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (shoutcastView != null)
					{
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}

				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0))
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}

					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}

					if (descriptionView != null)
					{
						descriptionView.setVisibility(View.GONE);
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (descriptionView != null)
					{
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll runs after the text is laid out; scrolling
							// earlier would be clamped to the old content height.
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
			}
		}
		else if (id == 3)
		{
			// Opening dialog 3 is what starts the lookup for gettingTrackItem. Live items go
			// through PlaylistListener, bundled assets through AssetInfoTask, and everything else through
			// InfoTask.
			final AudioItem item = gettingTrackItem;
			if (item != null)
			{
				// Live streams are looked up only when isNewHtml accepts the uri; otherwise the
				// dialog opens at once with empty metadata.
				if (item.enclosure.isLiveStream())
				{
					if (isNewHtml(item.uri))
					{
						gettingTrackItem = item;
						final Audio288128TrackListener liveCallback = new Audio288128TrackListener(this, item);

						final PlaylistListener task = new PlaylistListener(liveCallback);
						currentTask = task;
						task.execute(new String[]{item.uri});
					}
					else
					{
						showTrackInfo(item, StreamMetadata.empty());
					}
				}
				else
				{
					gettingTrackItem = item;
					final Audio288128TrackInfoApplier callback = new Audio288128TrackInfoApplier(this, item);

					if (item.isAsset())
					{
						final AssetInfoTask task = new AssetInfoTask(callback);
						currentTask = task;

						try
						{
							String file = item.uri;
							// Asset paths are relative to the playlist folder, e.g. folder
							// "tracks" and uri "a.mp3" open "tracks/a.mp3"; this reads playlist,
							// so it must be set for asset items.
							if ((playlist.folder != null) && !"".equals(playlist.folder))
							{
								file = playlist.folder + "/" + file;
							}

							task.execute(new AssetFileDescriptor[]{getAssets().openFd(file)});
						}
						catch (IOException e)
						{
							e.printStackTrace();
							currentTask = null;
							gettingTrackItem = null;
							if (uiHandler != null)
							{
								uiHandler.post(new Audio288128ReloadTask(this, item));
							}
						}
					}
					else
					{
						final InfoTask task = new InfoTask(callback);
						currentTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			}
			else if (uiHandler != null)
			{
				uiHandler.post(new Audio288128ErrorToastTask(this));
			}
		}
	}

	/**
	 * Uses the item index stored before the request; a denial or an empty result array starts
	 * nothing, and the pending request is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(
		final int requestCode,
		@NonNull final String[] permissions,
		@NonNull final int[] grantResults
	)
	{
		switch (requestCode)
		{
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					startSetSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					startSetSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					startSetSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Returning to an expandable playlist refreshes the ads, re-expands when the manager reports
	 * EXPANDED and reloads the saved copy when it reports SAVED.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdLoader.refresh();
			final PlaylistStatus status = Audio288128_PlaylistManager.getStatus(this);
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
	protected void onRestoreInstanceState(
		final Bundle savedInstanceState
	)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration change is retaining the instance; onPause clears the mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(
		@SuppressWarnings("NullableProblems") final Bundle outState
	)
	{
		super.onSaveInstanceState(outState);
		// The pending lookup item is written only when present, so onCreate reads null otherwise.
		final AudioItem item = gettingTrackItem;
		if (item != null)
		{
			outState.putParcelable("GettingTrackInfo", item);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is stored only while the info dialog shows; onCreate falls back to 0
		// when the key is missing.
		if (showingTrackInfo && (trackInfoView != null))
		{
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressRefreshPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Re-read on every start so a preference change made elsewhere takes effect.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds the player at most once per started period; bindRequested also covers a bind made
		// from playTrackAt.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			final Intent serviceIntent = new Intent("com.evrinor.rbt.elv.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.evrinor.rbt.elv.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start and unbound on every stop, so the two calls
		// stay paired.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is registered once per start; onStop unregisters it and clears the field
		// so the next start registers a new one.
		if (audioServiceReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.evrinor.rbt.elv.broadcast.STATE_CHANGED");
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

		if (setRingtoneReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.evrinor.rbt.elv.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.evrinor.rbt.elv.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.evrinor.rbt.elv.Audio288128.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.evrinor.rbt.elv.Audio288128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.evrinor.rbt.elv.Audio288128.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.evrinor.rbt.elv.Audio288128.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.evrinor.rbt.elv.Audio288128.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Brings the seek bar up to date with whatever the service was doing while the activity
		// was stopped.
		updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is written back through the manager unless a save is already
		// running.
		if (playlistExpandable && !Audio288128_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds the player only when a bind was made or requested, then clears both flags so
		// onStart binds again.
		if (serviceBound || bindRequested)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		unbindService(cacheConnection);
		cacheBound = false;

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

		// Dropping the cached title view makes updateSeekBar reapply the now-playing title after
		// the next start.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();

		// The service connection starts the blink again on the next start.
		if (blinkHandler != null && currentTimeView != null)
		{
			blinkHandler.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * The cases match the RingtoneManager constants TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and
	 * TYPE_ALARM (4); any other value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(
		final int type
	)
	{
		String result = "";
		switch (type)
		{
			case 1:
				result = getString(R.string.ringtone);
				break;
			case 2:
				result = getString(R.string.notification_sound);
				break;
			case 4:
				result = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return result;
	}

	private static String getEventName()
	{
		// Evaluates to "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play gives the activity's playlist to the service and starts the play action at the current
	 * index (0 without a playlist). Previous and next go to the service when this playlist is
	 * playing, else they move the selection locally and redraw. Shuffle toggles; repeat cycles
	 * OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
	 */
	@Override
	public void onClick(
		final View viewParam
	)
	{
		if (viewParam != null)
		{
			final int id = viewParam.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					serviceIntent.putExtra("com.evrinor.rbt.elv.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.evrinor.rbt.elv.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				// isPlaylistPlaying is true only with a service, so the service calls below have a
				// target.
				if (isPlaylistPlaying())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlaylistPlaying())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Context-menu items carry the playlist position as item id and the action as group id: 1 to 3
	 * set a sound, 4 shares, 6 shows track info, 11 and 12 download with or without autoplay, 13
	 * cancels a download, 14 and 15 play, 16 pauses, 17 stops, 18 resets progress and 19 deletes
	 * the cached file.
	 */
	@Override
	public boolean onContextItemSelected(
		final MenuItem item
	)
	{
		boolean handled = false;

		@SuppressWarnings("ConstantConditions") final int index = (int)item.getItemId();

		// An id of -1 carries no position and goes to the base class.
		if (index != -1)
		{
			switch (item.getGroupId())
			{
				case 1:
					if (showRingtoneMenu)
					{
						// The system-settings right is checked first; if it is missing, the break
						// leaves the switch and the flow resumes in onActivityResult.
						if (!canWriteSettings())
						{
							requestWriteSettingsPermission(1, index);
							break;
						}

						requestStoragePermissionAndSet(1, index);
					}

					break;
				case 2:
					if (showNotificationMenu)
					{
						if (!canWriteSettings())
						{
							requestWriteSettingsPermission(2, index);
							break;
						}

						requestStoragePermissionAndSet(2, index);
					}

					break;
				case 3:
					if (showAlarmMenu)
					{
						if (!canWriteSettings())
						{
							requestWriteSettingsPermission(3, index);
							break;
						}

						requestStoragePermissionAndSet(3, index);
					}

					break;
				case 4:
					if (showShareMenu)
					{
						Intent sendIntent = null;
						if (playlist != null)
						{
							final AudioItem audioItem = playlist.getItem(index);

							if (audioItem != null)
							{
								String nowPlaying = buildNowPlayingText(audioItem);
								if (nowPlaying.length() == 0)
								{
									nowPlaying = getString(R.string.listening_to, ColorUtils.getColorName(this, listenerColor));
								}

								sendIntent = new Intent();
								sendIntent.setAction(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (sendIntent != null)
						{
							startActivity(sendIntent);
						}
					}

					break;
				case 6:
					if (playlist != null)
					{
						final AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							audioItem.enclosure.isLiveStream();
							// onPrepareDialog(3) reads gettingTrackItem, so it must be set before
							// showDialog.
							gettingTrackItem = audioItem;
							showDialog(3);
						}
					}

					break;
				case 11:
					if (playlist != null)
					{
						final AudioItem downloadItem = playlist.getItem(index);
						if ((downloadItem != null) && downloadItem.isDownloadable() && !downloadItem.enclosure.isLiveStream())
						{
							// With the cache service bound the download starts directly; otherwise
							// a DOWNLOAD intent starts the service with the uri and AUTOPLAY set
							// to true.
							if (audioCacheService != null)
							{
								audioCacheService.downloadItem(downloadItem.uri, false, true);
							}
							else
							{
								final Intent serviceIntent = new Intent("com.evrinor.rbt.elv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.evrinor.rbt.elv.extra.FROM_URI", downloadItem.uri);
								serviceIntent.putExtra("com.evrinor.rbt.elv.extra.AUTOPLAY", true);
								startService(serviceIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
					}

					break;
				case 12:
					if (playlist != null)
					{
						final AudioItem downloadItem = playlist.getItem(index);
						if ((downloadItem != null) && downloadItem.isDownloadable() && !downloadItem.enclosure.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.downloadItem(downloadItem.uri, false, false);
								// The break leaves the switch at once, so the intent fallback
								// below runs only without a bound cache service.
								break;
							}

							final Intent serviceIntent = new Intent("com.evrinor.rbt.elv.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.evrinor.rbt.elv.extra.FROM_URI", downloadItem.uri);
							serviceIntent.putExtra("com.evrinor.rbt.elv.extra.AUTOPLAY", false);
							startService(serviceIntent);
						}
					}

					break;
				case 13:
					// Cancelling needs the bound cache service; without it the entry does nothing.
					if ((playlist != null) && (audioCacheService != null))
					{
						final AudioItem downloadItem = playlist.getItem(index);
						if (downloadItem != null)
						{
							audioCacheService.cancelDownload(downloadItem.uri);
						}
					}

					break;
				case 14:
					playTrackAt(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:
					playTrackAt(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					if (audioService != null)
					{
						// Pausing applies only to the current track of this playlist while it is
						// loaded in the service, and it turns auto-resume off first.
						if (playlist != null)
						{
							if (playlist.isSamePlaylist(audioService.getPlaylist()))
							{
								if (playlist.isCurrentIndex(index))
								{
									audioService.startPosition = 0;
									audioService.setAutoResume(false);
									startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
								}
							}
						}
					}

					break;
				case 17:
					if (audioService != null)
					{
						if (playlist != null)
						{
							if (playlist.isSamePlaylist(audioService.getPlaylist()))
							{
								if (playlist.isCurrentIndex(index))
								{
									audioService.startPosition = 0;
									audioService.setAutoResume(false);
									startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
								}
							}
						}
					}

					break;
				case 18:
					if (audioService != null)
					{
						if (playlist != null)
						{
							boolean forceRefresh = false;
							// The current track also seeks to 0 in the player; any other track
							// only has its stored progress reset, and the list is redrawn when
							// something changed.
							if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
							{
								audioService.startPosition = 0;
								audioService.setAutoResume(false);
								audioService.seekTo(0);
								if (audioCacheService != null)
								{
									audioCacheService.setItemProgress(playlist.getItemKey(index), 0);
								}

								forceRefresh = true;
							}
							else if (audioCacheService != null)
							{
								audioCacheService.setItemProgress(playlist.getItemKey(index), 0);
								forceRefresh = true;
							}

							if (forceRefresh)
							{
								final RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null)
								{
									adapter.notifyDataSetChanged();
								}
							}
						}
					}

					break;
				case 19:
					if (playlist != null)
					{
						final AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteItem(audioItem.uri);
							}
							else
							{
								final Intent serviceIntent = new Intent("com.evrinor.rbt.elv.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.evrinor.rbt.elv.extra.FROM_URI", audioItem.uri);
								startService(serviceIntent);
							}
						}
					}

					break;
				// An unknown group returns the base result at once, skipping handled = true below.
				default:
					return super.onContextItemSelected(item);
			}

			handled = true;
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onItemClick(
		final int position
	)
	{
		// Negative positions are ignored.
		if (position >= 0)
		{
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Adds entries for groups 6, 1, 2, 3 and 4, each with the row position as item id, and only
	 * for a valid position. The ringtone entry also needs a phone radio, and a null item gets the
	 * generic header and no track-info entry.
	 */
	@Override
	public void onCreateItemContextMenu(
		final ContextMenu menu,
		final int position
	)
	{
		if ((playlist != null) && playlist.isValidIndex(position))
		{
			final AudioItem item = playlist.getItem(position);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (showRingtoneMenu && hasPhoneService())
			{
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (showNotificationMenu)
			{
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (showAlarmMenu)
			{
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (showShareMenu)
			{
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentReachability.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio288128_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * The playlist goes to the manager's static slot before the SAVE intent, so the service writes
	 * this instance to the JSON file.
	 */
	private void savePlaylist()
	{
		final Intent serviceIntent = new Intent("com.evrinor.rbt.elv.Audio288128.PlaylistManager.action.SAVE", null, this, Audio288128_PlaylistManager.class);
		serviceIntent.putExtra("com.evrinor.rbt.elv.PlaylistManager.extra.FILENAME", "Audio288128_playlist.json");
		Audio288128_PlaylistManager.setPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * Stores the first fully visible row (0 when none is) and, with a playlist, its player state
	 * and current index in this activity's own preferences, which refreshTrackList reads back.
	 */
	private void savePlaybackPosition()
	{
		if (layoutManager != null)
		{
			int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (scrollIndex == RecyclerView.NO_POSITION)
			{
				scrollIndex = 0;
			}

			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", scrollIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service is bound and holds this activity's playlist according to
	 * isSamePlaylist, whether or not audio is sounding.
	 */
	private boolean isPlaylistPlaying()
	{
		return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Ignores every broadcast unless this activity's playlist is the one in the service.
	 * STATE_CHANGED carries a PlaybackState name that valueOf must accept; other actions update
	 * the seek position, the title text or show an error message as title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(
			final Context context,
			final Intent intent
		)
		{
			final String action = intent.getAction();
			if (isPlaylistPlaying())
			{
				if ("com.evrinor.rbt.elv.broadcast.STATE_CHANGED".equals(action))
				{
					String stateName = intent.getStringExtra("com.evrinor.rbt.elv.extra.STATE");
					final int type = intent.getIntExtra("com.evrinor.rbt.elv.extra.PLAYER_TYPE", 0);

					switch (AudioService.PlaybackState.valueOf(stateName))
					{
						// Preparing shows the service's now-playing text, shows the pause button
						// and resets progress and time to 0:00.
						case Preparing:
							if (audioService != null)
							{
								stateName = audioService.getNowPlayingText();
								setTrackTitle(stateName);
							}

							updatePlayPauseButtons(true);
							if (blinkHandler != null && currentTimeView != null)
							{
								blinkHandler.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}

							setCurrentTimeText("0:00");
							break;
						// Paused starts blinking the current-time label; Playing and Preparing
						// stop the blink and leave the label visible.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkHandler != null)
							{
								blinkHandler.start();
							}

							break;
						case Stopped:
							if (seekBar == null)
							{
								seekBar = findViewById(R.id.seekbar);
							}

							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}

							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinkHandler != null && currentTimeView != null)
							{
								blinkHandler.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							// A stop clears the title unless it already shows the no_track
							// placeholder.
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}

							break;
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinkHandler != null && currentTimeView != null)
							{
								blinkHandler.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							break;
						default:
							break;
					}

					// Every state change redraws the rows so per-track status icons follow.
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.evrinor.rbt.elv.broadcast.POSITION_CHANGED".equals(action))
				{
					// Position updates are applied only while the seek bar is cached.
					if (seekBar != null)
					{
						final int pos = intent.getIntExtra("com.evrinor.rbt.elv.extra.SEEK_POSITION", 0);
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormat.format(pos));
					}
				}
				else if ("com.evrinor.rbt.elv.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String nowPlaying = intent.getStringExtra("com.evrinor.rbt.elv.extra.NOW_PLAYING_TEXT");
					// An empty text becomes no_track; a non-empty text arriving after a stop is
					// blanked unless the title already shows the placeholder.
					if (nowPlaying == null || nowPlaying.length() == 0)
					{
						nowPlaying = getString(R.string.no_track);
					}
					else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track)))
					{
						nowPlaying = "";
					}

					setTrackTitle(nowPlaying);
				}
				else if ("com.evrinor.rbt.elv.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.evrinor.rbt.elv.broadcast.ERROR".equals(action))
				{
					final String error = intent.getStringExtra("com.evrinor.rbt.elv.extra.ERROR_MESSAGE");
					if (error != null)
					{
						setTrackTitle(error);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(
			final Context context,
			final Intent intent
		)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(
			final Context context,
			final Intent intent
		)
		{
			final String action = intent.getAction();
			if (!"com.evrinor.rbt.elv.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.evrinor.rbt.elv.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Selects the track, gives the playlist to the service and starts the play action at that
	 * index, but only when the adapter has the item and the service is known. Without a bound
	 * service the same intent is bound so onServiceConnected finishes the update; otherwise the
	 * seek bar is refreshed now.
	 */
	private void playTrackAt(
		final int index
	)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		final AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
		if ((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.evrinor.rbt.elv.extra.TRACK_INDEX", index);
			startService(serviceIntent);
			// Forces updateSeekBar to reapply the now-playing title.
			trackTitleView = null;

			if (!serviceBound)
			{
				bindRequested = true;
				bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	/**
	 * Creates the adapter on first use and hands later playlists to it, then scrolls to the row
	 * saved by savePlaybackPosition.
	 */
	void refreshTrackList()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio288128));
			}
			else
			{
				final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				final int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// A pending sync starts track 0 when the service is stopped, or paused on a different
			// playlist; the flag is then cleared so it fires only once.
			if (needSyncToService && (playlist != null) && (audioService != null))
			{
				final boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
				{
					playTrackAt(0);
				}

				needSyncToService = false;
			}
		}
	}

	/**
	 * Without the menu item yet the request is only recorded, and onCreateOptionsMenu starts it
	 * later.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressRefreshPending = false;
		}
		else
		{
			progressRefreshPending = true;
		}
	}

	void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressRefreshPending = false;
	}

	void updateRefreshMenuItem()
	{
		if (Audio288128_PlaylistManager.isExpanding(this))
		{
			startRefreshAnimation();
		}
		else
		{
			stopRefreshAnimation();
		}
	}

	/**
	 * Before Android 6.0 there is no runtime check for changing system settings, so the right
	 * counts as granted.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * Reports a phone radio unless the telephony service exists and says PHONE_TYPE_NONE; a
	 * missing service counts as having one.
	 */
	private boolean hasPhoneService()
	{
		boolean result = true;
		final TelephonyManager teleMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (teleMgr != null)
		{
			if (teleMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			{
				result = false;
			}
		}

		return result;
	}

	/**
	 * Updates progress and time, then posts itself again after 1000 ms while the service is
	 * playing, so the loop ends on its own when playback stops. A position of -1 shows 0:00, and
	 * the seek bar clamps the negative progress to its minimum.
	 */
	private Runnable seekBarUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					final int pos = audioService.getCurrentPosition();
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormat.format(pos));
					}
					else
					{
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(seekBarUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Each tick flips the current-time label between visible and invisible; start and stop are
	 * called from the pause, play and stop paths.
	 */
	private BlinkTimer blinkHandler = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkOn)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Looks up the seek bar afresh and enables it only when this playlist is in the service. When
	 * prepared it sets the maximum to the duration, shows position and total time (0:00 for -1)
	 * and restarts the one-second update loop while playing.
	 */
	private void updateSeekBar()
	{
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService != null) && isPlaylistPlaying())
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					final int pos = audioService.getCurrentPosition();
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormat.format(pos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					final int dur = audioService.getDuration();
					if (dur != -1)
					{
						setTotalTimeText(TimeFormat.format(dur));
					}
					else
					{
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						// Removing the pending callback first keeps one update loop running
						// however often this method is called.
						seekBar.removeCallbacks(seekBarUpdater);
						seekBar.postDelayed(seekBarUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A user drag seeks only when this playlist is playing, yet the time label follows
				// the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(
						final SeekBar seekBar,
						final int progress,
						final boolean fromUser
					)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlaylistPlaying())
								{
									audioService.seekTo(progress);
								}

								setCurrentTimeText(TimeFormat.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(
						final SeekBar seekBar
					)
					{
					}

					@Override
					public void onStopTrackingTouch(
						final SeekBar seekBar
					)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	private void setCurrentTimeText(
		final String text
	)
	{
		if (currentTimeView == null)
		{
			currentTimeView = findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void setTrackTitle(
		final String text
	)
	{
		// The text is stored before the view lookup so it survives recreation even if the view is
		// missing.
		statusText = text;

		if (trackTitleView == null)
		{
			trackTitleView = findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * Hands newPlaylist to the service and resets its start position. When the service holds
	 * another instance of the same playlist, the current track is found in the new one: by the
	 * service's index if it still points at the playing track, else by item and then by uri. The
	 * callers pass the activity's playlist itself.
	 */
	private void syncServicePlaylist(
		final Playlist newPlaylist
	)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.logState();
				if (!servicePlaylist.isSameInstance(playlist))
				{
					// Leave the service alone when it is playing an unrelated playlist
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					int newIndex = servicePlaylist.getCurrentIndex();
					if ((newIndex == -1) || !AudioItem.areSameTrack(servicePlaylist.getItem(newIndex), audioService.getCurrentItem()))
					{
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							newIndex = newPlaylist.indexOf(currentItem);
							if (newIndex == -1)
							{
								newIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							newIndex = -1;
						}
					}

					// An index of -1 or one outside the new playlist leaves its current index
					// unchanged.
					if (newPlaylist.isValidIndex(newIndex))
					{
						newPlaylist.setCurrentIndex(newIndex);
					}
				}

				// Copies the service's playback state so the new playlist reflects what is
				// playing.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's playlist, apply the stored modes, sync the
	 * service, refresh the list and indicators, and give the playlist back to the service if it
	 * held none or the old one. LOADED also saves the playlist and resumes the pause blink;
	 * EXPANDED stops the spinner. NOT_LOADED triggers an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(
			final Context context,
			final Intent intent
		)
		{
			final String action = intent.getAction();
			if ("com.evrinor.rbt.elv.Audio288128.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced, since it compares the service's
				// playlist with the old one.
				final boolean wasPlaylistPlaying =
					(audioService != null) &&
					((audioService.getPlaylist() == null) ||
					audioService.getPlaylist().isSamePlaylist(playlist));

				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist newPlaylist = Audio288128_PlaylistManager.getPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();

					if (wasPlaylistPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateSeekBar();

					if ((audioService != null) && isPlaylistPlaying())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (blinkHandler != null)
							{
								blinkHandler.start();
							}
						}
					}
				}
			}
			else if ("com.evrinor.rbt.elv.Audio288128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.evrinor.rbt.elv.Audio288128.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				final boolean wasPlaylistPlaying =
					(audioService != null) &&
					((audioService.getPlaylist() == null) ||
					audioService.getPlaylist().isSamePlaylist(playlist));

				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist newPlaylist = Audio288128_PlaylistManager.getPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (wasPlaylistPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.evrinor.rbt.elv.Audio288128.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.evrinor.rbt.elv.Audio288128.PlaylistManager.broadcast.ERROR".equals(action))
			{
				final String statusText = intent.getStringExtra("com.evrinor.rbt.elv.PlaylistManager.extra.STATUS");
				if (statusText != null)
				{
					// The status extra must be a PlaylistStatus name; only a cancelled or failed
					// expansion stops the spinner.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status)
					{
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

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Needs mounted external storage, a playlist, a valid index and a non-live item, and a
	 * ringtone also needs a phone radio; each failed check shows its own toast. Otherwise
	 * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
	 */
	@SuppressWarnings("ConstantConditions")
	private void startSetSound(
		final int index,
		final int type
	)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(index))
				{
					item = playlist.getItem(index);
				}

				if (item != null)
				{
					final boolean isLive = item.enclosure.isLiveStream();
					if (isLive)
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else
					{
						if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE))
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							final Intent serviceIntent = new Intent(this, SetRingtoneService.class);
							serviceIntent.putExtra("com.evrinor.rbt.elv.SetRingtoneService.AUDIO_ITEM", item);
							serviceIntent.putExtra("com.evrinor.rbt.elv.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							serviceIntent.putExtra("com.evrinor.rbt.elv.SetRingtoneService.RINGTONE_TYPE", type);
							startService(serviceIntent);
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onActivityResult(
		final int requestCode,
		final int resultCode,
		final Intent data
	)
	{
		// Code 50 is the return from the write-settings screen; the result code is ignored and
		// canWrite is asked directly, since that screen's result does not tell whether the right
		// was granted.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if ((pendingRequestCode != -1) && (pendingItemIndex != -1))
				{
					requestStoragePermissionAndSet(pendingRequestCode, pendingItemIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Puts a playlist built with the path, stored modes and owner into the manager's static slot,
	 * then sends the resource array ids and file name for expansion with saving afterwards. The
	 * spinner runs until an EXPANDED or expansion-error broadcast.
	 */
	private void expandPlaylist()
	{
		final Intent intent = new Intent("com.evrinor.rbt.elv.Audio288128.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio288128_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio288128/playlist_772666_417767_288128";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio288128_PlaylistManager.setPlaylist(expander.build());

		intent.putExtra("com.evrinor.rbt.elv.PlaylistManager.extra.FILES_RES_ID", R.array.Audio288128_track_files);
		intent.putExtra("com.evrinor.rbt.elv.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio288128_track_titles);
		intent.putExtra("com.evrinor.rbt.elv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio288128_track_descriptions);
		intent.putExtra("com.evrinor.rbt.elv.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio288128_track_types);
		intent.putExtra("com.evrinor.rbt.elv.PlaylistManager.extra.FILENAME", "Audio288128_playlist.json");
		intent.putExtra("com.evrinor.rbt.elv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Reads the stored name with SEQUENTIAL as default. Enum.valueOf never returns null, so the
	 * fallback below is reached only when no preferences object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode result = null;
		final SharedPreferences prefs = getSharedPreferences("com.evrinor.rbt.elv.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (result == null)
		{
			if (playlist != null)
			{
				result = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				result = audioService.getShuffleMode();
			}
			else
			{
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	/**
	 * Same lookup as getShuffleMode for the REPEAT_MODE key, with OFF as default.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode result = null;
		final SharedPreferences prefs = getSharedPreferences("com.evrinor.rbt.elv.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (result == null)
		{
			if (playlist != null)
			{
				result = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				result = audioService.getRepeatMode();
			}
			else
			{
				result = Playlist.RepeatMode.OFF;
			}
		}

		return result;
	}

	/**
	 * On connect it takes the service from the binder, syncs the seek bar and blink, and
	 * reconciles playlists. An empty service receives the activity's playlist; a service already
	 * holding the same playlist lends its instance so both share one object. A pending sync then
	 * starts track 0.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(
			final ComponentName name,
			final IBinder binder
		)
		{
			final ServiceBinder serviceBinder = (ServiceBinder)binder;
			audioService = (AudioService)serviceBinder.serviceReference.get();
			serviceBound = true;
			updateSeekBar();

			if (audioService.getState() == AudioService.PlaybackState.Paused && isPlaylistPlaying())
			{
				if (blinkHandler != null)
				{
					blinkHandler.start();
				}
			}

			if ((playlist != null) && (audioService != null))
			{
				final Playlist servicePlaylist = audioService.getPlaylist();

				if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}

				if (needSyncToService)
				{
					playTrackAt(0);
					needSyncToService = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(
			final ComponentName name
		)
		{
			// Only the flag is cleared; audioService still refers to the old service until the
			// next connection or onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connect the cache service is pointed at this activity's own cache file before any lookups
	 * use it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(
			final ComponentName name,
			final IBinder binder
		)
		{
			final ServiceBinder serviceBinder = (ServiceBinder)binder;
			audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();
			cacheBound = true;

			audioCacheService.switchCacheFile("Audio288128_cache.dat");
		}

		@Override
		public void onServiceDisconnected(
			final ComponentName name
		)
		{
			cacheBound = false;
			cache = null;
		}
	};
}

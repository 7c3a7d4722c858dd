package com.evrinor.rbt.elv;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Service that loads, expands and saves playlists. */
public class Audio288127_PlaylistManager extends IntentService {
	/** Broadcast action that indicates a playlist was loaded. */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.evrinor.rbt.elv.Audio288127.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/** Broadcast action that indicates a playlist was not able to be loaded. */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.evrinor.rbt.elv.Audio288127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/** Broadcast action that indicates a playlist was expanded. */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.evrinor.rbt.elv.Audio288127.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/** Broadcast action that indicates a playlist was saved. */
	public static final String BROADCAST_PLAYLIST_SAVED = "com.evrinor.rbt.elv.Audio288127.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/** Broadcast action that indicates an error loading/expanding/saving a playlist. */
	public static final String BROADCAST_ERROR = "com.evrinor.rbt.elv.Audio288127.PlaylistManager.broadcast.ERROR";
	/** Action to load a playlist. */
	public static final String ACTION_LOAD = "com.evrinor.rbt.elv.Audio288127.PlaylistManager.action.LOAD";
	/** Action to save a playlist. */
	public static final String ACTION_SAVE = "com.evrinor.rbt.elv.Audio288127.PlaylistManager.action.SAVE";
	/** Action to expand the current playlist. */
	public static final String ACTION_EXPAND = "com.evrinor.rbt.elv.Audio288127.PlaylistManager.action.EXPAND";
	/** Action to cancel any operations in progress. */
	public static final String ACTION_CANCEL = "com.evrinor.rbt.elv.Audio288127.PlaylistManager.action.CANCEL";
	/** Extra with the playlist status (as a name). */
	public static final String EXTRA_STATUS = "com.evrinor.rbt.elv.PlaylistManager.extra.STATUS";
	/** Extra with the maximum age of a playlist (in milliseconds). */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.evrinor.rbt.elv.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** Extra with the file name. */
	public static final String EXTRA_FILENAME = "com.evrinor.rbt.elv.PlaylistManager.extra.FILENAME";
	/** Extra with the id of a playlist. */
	public static final String EXTRA_PLAYLIST_ID = "com.evrinor.rbt.elv.PlaylistManager.extra.PLAYLIST_ID";
	/** Extra with the resource ID of a string array of files. */
	public static final String EXTRA_FILES_RES_ID = "com.evrinor.rbt.elv.PlaylistManager.extra.FILES_RES_ID";
	/** Extra with the resource ID of a string array of track titles. */
	public static final String EXTRA_TITLES_RES_ID = "com.evrinor.rbt.elv.PlaylistManager.extra.TITLES_RES_ID";
	/** Extra with the resource ID of a string array of track descriptions. */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evrinor.rbt.elv.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** Extra with the resource ID of a string array of track types. */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.evrinor.rbt.elv.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** Extra with a flag telling whether to save the playlist after expanding it. */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evrinor.rbt.elv.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Kept in memory for this instance only; other components read the status through getStatus,
	 * which uses the copy written to shared preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;	// true if we should cancel out
	private volatile Playlist.PlaylistFile loader;	// loader for the loader/saver task
	private volatile Playlist.PlaylistExpander expander;	// expander for the expander task
	/**
	 * Static so it survives this service being destroyed between intents; it is shared by every
	 * instance and is not synchronized.
	 */
	private static Playlist currentPlaylist = null;	// object caching current playlist

	public Audio288127_PlaylistManager() {
		super("Audio288127_PlaylistManager");
	}

	/**
	 * Get the current loaded/expanded playlist.
	 * 
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Set the current playlist.
	 * 
	 * @param playlist
	 *            the new current playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Get the status of any running (or finished) playlist tasks.
	 * 
	 * @param context
	 *            context calling this method
	 * 
	 * @return the current status
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Stays UNKNOWN when no status has ever been stored.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.evrinor.rbt.elv.Audio288127.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name no longer matches a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Load a playlist.
	 * 
	 * @param filename
	 *            filename of playlist to load
	 * @param maxAgeMillisecs
	 *            maximum age for the playlist to be fresh in milliseconds
	 * @return the loaded playlist or null if it could not be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// load the file into the loader
				long now = System.currentTimeMillis();
				// A cancelled load leaves the playlist null and the status unchanged at LOADING;
				// the caller then reports the outcome.
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// make sure the file is fresh enough
					long fileAge = now - loader.lastModified;
					// A max age of zero or less turns the freshness check off. A negative age
					// means the file's timestamp is in the future, and such a file counts as
					// stale. With the default of 86,400,000 ms, a file written 3,600,000 ms ago is
					// fresh.
					if (maxAgeMillisecs <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillisecs)) {
						// file is fresh enough, so convert into the playlist
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						// file is stale
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					// error loading
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// playlist not found
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// error loading
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Save a playlist.
	 * @param playlist playlist to save
	 * @param filename name of file to save playlist to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Reports ERROR_SAVING without touching the loader when there is nothing to save or no
		// file name.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// save the new playlist to disk
		loader = new Playlist.PlaylistFile(playlist);
		if (loader != null) {
			try {
				// save the playlist in our loader
				loader.save(this, filename);
				// set the status for the saving process
				setStatus(PlaylistStatus.SAVED);
				// and send a broadcast about it
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);
			} catch (IOException e) {
				// broadcast an error that we could not save the file
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Set the playlist status to the indicated status and save the status
	 * in the shared preferences.
	 * 
	 * @param status		new status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.evrinor.rbt.elv.Audio288127.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				// commit writes synchronously, so a status read right after this call from another
				// component sees the new value.
				edit.commit();
			}
		}
	}
	
	/**
	 * Broadcast an error message.
	 */
	private void broadcastError(String filename, String playlistId) {
		// broadcast an error
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whichever status was set last, so callers must call setStatus before broadcasting.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}
	
	/**
	 * These checks read the status from preferences, not from a running instance, so a status left
	 * over from a killed service still counts.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		// create the service
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// if we have a saver/loader or an expander, make sure they are
		// cancelled
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.loaderState = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isExpanding())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// set the loading status
				setStatus(PlaylistStatus.LOADING);
				// handle a request to load a playlist
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If no max age is given, the default is one day: 24 × 60 × 60 × 1000 = 86,400,000
				// ms.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename)) {
					// try and load the playlist
					Playlist playlist = loadPlaylist(filename, maxAge);
					// check for cancel option
					if (cancelled 
								|| (loader != null && loader.isCancelled()) 
								|| (expander != null && expander.isCancelled())
							) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// load was successful
						if (playlist != null) {
							// broadcast that the playlist was loaded
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The cached playlist is replaced only after a successful, uncancelled
							// load.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					} else {
						// broadcast that we could not load
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why the load failed: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				} else {
					// no file name
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// set the expanding status
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on the playlist cached by an earlier load; without one it fails
				// straight away with no playlist id.
				Playlist playlist = Audio288127_PlaylistManager.currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					// A missing resource id becomes 0, and getStringArray(0) throws
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveFile = false;
					// A null file name passes this check, and savePlaylist then reports
					// ERROR_SAVING.
					if (!"".equals(filename)) {
						saveFile = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						// we have a playlist to expand
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								// okay, we can do this
								String[] aFiles = resources.getStringArray(filesResId);
								String[] aTitles = resources.getStringArray(titlesResId);
								String[] aDescs = resources.getStringArray(descResId);
								String[] aTypes = resources.getStringArray(trackTypeResId);
								// copy the playlist properties into the expander
								expander.createdTime = playlist.createdTime;
								expander.description = playlist.description;
								expander.ownerClassName = playlist.ownerClassName;
								expander.filterAttr = playlist.filterAttr;
								Playlist expanded = expander
										.expand(aFiles, aTitles, aDescs, aTypes)
										.build();
								playlist = expanded;
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
				// Checked first so that a cancel arriving during expand wins over a non-null
				// result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					// expansion was successful
					setStatus(PlaylistStatus.EXPANDED);
					// set the current playlist
					if (playlist != null) {
						// broadcast that the playlist was expanded
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						sendBroadcast(broadcast);
					}
					// Saving happens after the expanded broadcast, so receivers may see EXPANDED
					// before the status becomes SAVING.
					if (saveFile) {
						savePlaylist(playlist, filename);
					}
				} else {
					// error expanding
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// set the saving status
				setStatus(PlaylistStatus.SAVING);
				// handle a request to save a playlist
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(Audio288127_PlaylistManager.currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread while onHandleIntent runs on the worker thread; the
				// volatile flags let the worker see the cancel.
				cancelled = true;
				if (loader != null) {
					loader.loaderState = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels the loader and expander as well.
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}

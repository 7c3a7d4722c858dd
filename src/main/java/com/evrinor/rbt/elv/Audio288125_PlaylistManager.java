/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, one intent at a
 * time, and reports each outcome by broadcast. The loaded or expanded list lives in a static field
 * that other code reads and replaces through getCurrentPlaylist and setCurrentPlaylist, and the
 * SAVE and EXPAND actions work from whatever that field holds. Each status change goes to a
 * volatile field and to shared preferences, so isLoading, isSaving and isExpanding answer from any
 * ContextWrapper. Cancelling arrives through onStartCommand on the main thread, which flags the
 * running loader or expander so the worker sees it when the call returns.
 */
package com.evrinor.rbt.elv;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio288125_PlaylistManager extends IntentService {
	/**
	 * Static, so the list outlives each service instance; an IntentService stops itself once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy read and change these on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL intent, and it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Every broadcast sent here adds CATEGORY_DEFAULT, so receivers filter on these actions with
	 * that category.
	 */
	static final String BROADCAST_ERROR = "com.evrinor.rbt.elv.Audio288125.PlaylistManager.broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_LOADED = "com.evrinor.rbt.elv.Audio288125.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.evrinor.rbt.elv.Audio288125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.evrinor.rbt.elv.Audio288125.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.evrinor.rbt.elv.Audio288125.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_CANCEL = "com.evrinor.rbt.elv.Audio288125.PlaylistManager.action.CANCEL";
	static final String ACTION_LOAD = "com.evrinor.rbt.elv.Audio288125.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE = "com.evrinor.rbt.elv.Audio288125.PlaylistManager.action.SAVE";
	static final String ACTION_EXPAND = "com.evrinor.rbt.elv.Audio288125.PlaylistManager.action.EXPAND";
	static final String EXTRA_FILENAME = "com.evrinor.rbt.elv.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.evrinor.rbt.elv.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.evrinor.rbt.elv.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.evrinor.rbt.elv.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evrinor.rbt.elv.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.evrinor.rbt.elv.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = "com.evrinor.rbt.elv.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.evrinor.rbt.elv.PlaylistManager.extra.STATUS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evrinor.rbt.elv.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Mode 0 is Context.MODE_PRIVATE.
	 */
	private static final int PREFS_NUMBER = 0;
	private static final String PREFS_NAME = "com.evrinor.rbt.elv.Audio288125.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	
	public Audio288125_PlaylistManager() {
		super("Audio288125_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null unless the file loads, isn't stale and reads successfully; the status left
	 * behind (STALE, ERROR_LOADING, NOT_FOUND or FRESH) tells why. A maxage of 0 or less turns the
	 * age check off. A negative age, meaning a modification time in the future, counts as stale.
	 * Example: with a maxage of 86,400,000 and a file changed 25 hours ago, the age is 90,000,000,
	 * so the status is STALE and nothing is read.
	 */
	private Playlist loadPlaylist(String filename, long maxage) {
		Playlist newPlaylist = null;
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null) {
			try {
				// Age is measured from the moment loading started, not from when it ended.
				long timestamp = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()){
					long age = timestamp - playlistLoader.lastModified;
					if (maxage > 0 && (age < 0 || age > maxage)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						newPlaylist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}
	
	/**
	 * Reads the stored status, so any component can ask even when no service instance exists. It
	 * returns UNKNOWN if nothing was ever stored. valueOf throws IllegalArgumentException for a
	 * stored name that is not a constant.
	 */
	static PlaylistStatus getStatus(android.content.ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences statusTracker = context.getSharedPreferences(PREFS_NAME, PREFS_NUMBER);
		if (statusTracker != null)
			if (statusTracker.contains(PREFS_STATUS)) {
				status = PlaylistStatus.valueOf(statusTracker.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast. Success ends in SAVED and a PLAYLIST_SAVED broadcast that carries the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistFile(playlist);
			if (playlistLoader == null)
				return;
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit() writes synchronously on the worker thread, so getStatus returns the new value once
	 * this method returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences statusTracker = getSharedPreferences(PREFS_NAME, PREFS_NUMBER);
		if (statusTracker != null) {
			SharedPreferences.Editor statusEditor = statusTracker.edit();
			if (statusEditor != null) {
				statusEditor.putString(PREFS_STATUS, status.name());
				statusEditor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra is the latest stored status, so callers set the failure status first; every
	 * caller here does.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(intent);
	}

	static boolean isExpanding(android.content.ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(android.content.ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(android.content.ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While SAVING the loader's state is left alone, so a running save is not cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null)
			if (playlistLoader.isLoading() || playlistLoader.isSaving())
				playlistLoader.loaderState = Playlist.PlaylistFile.LoaderState.CANCELLED;
		if (playlistExpander != null)
			if (playlistExpander.isExpanding() || playlistExpander.isPending())
				playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default maximum age is 1000*60*60*24 = 86,400,000 ms, one day; sleepTime holds
			// that age, not a delay.
			long sleepTime = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist newPlaylist = null;
			
			newPlaylist = loadPlaylist(filename, sleepTime);
			// Cancelling is checked only after loadPlaylist returns, through either the service
			// flag or the loader's or expander's own state.
			if (cancelled || playlistLoader != null && playlistLoader.isCancelled() ||
				playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (newPlaylist != null) {
				Intent _intent;
				if (newPlaylist != null) {
					_intent = new Intent();
					_intent.setAction(BROADCAST_PLAYLIST_LOADED);
					_intent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static list is replaced before the broadcast, so receivers that call
					// getCurrentPlaylist already get the new list.
					currentPlaylist = newPlaylist;
					_intent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(_intent);
				}
			} else {
				Intent _intent;
				_intent = new Intent();
				_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				_intent.addCategory(Intent.CATEGORY_DEFAULT);
				// The STATUS extra tells receivers which outcome left the playlist unloaded.
				_intent.putExtra(EXTRA_STATUS, status.name());
				_intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(_intent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// The template is whatever the static field holds now; with none, expansion ends in
			// ERROR_EXPANDING with no ids.
			Playlist template = currentPlaylist;
			boolean save = false;
			Playlist expandedList = null;
			if (template != null) {
				String templateId = template.id;
				// An absent resource id arrives as 0, which Resources.getStringArray rejects with
				// NotFoundException.
				int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
				save = !"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, template.id);
					return;
				} else if (template != null) {
					Resources res = getResources();
					if (res != null) {
						playlistExpander = new Playlist.PlaylistExpander(template.id, template.title);
						if (playlistExpander != null) {
							String[] files = res.getStringArray(filesId);
							String[] titles = res.getStringArray(titlesId);
							String[] descriptions = res.getStringArray(descriptionsId);
							String[] types = res.getStringArray(typesId);
							// The expander copies the template's metadata, so the expanded list
							// keeps it; the id and title go in through the constructor.
							playlistExpander.createdTime = template.createdTime;
							playlistExpander.description = template.description;
							playlistExpander.ownerClassName = template.ownerClassName;
							playlistExpander.filterAttr = template.filterAttr;
							expandedList = playlistExpander.expand(
								files,
								titles,
								descriptions,
								types).build();
						}
					}
				}
				// Checked after expand returns, since onStartCommand can cancel the expander while
				// it runs.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, templateId);
					return;
				}
				if (expandedList != null) {
					setStatus(PlaylistStatus.EXPANDED);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, templateId);
					return;
				}
				if (expandedList != null) {
					Intent _intent = new Intent();
					_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					_intent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedList;
					_intent.putExtra(EXTRA_PLAYLIST_ID, expandedList.id);
					sendBroadcast(_intent);
				}
				// The save follows the EXPANDED broadcast, moving the status on to SAVING and then
				// to SAVED or ERROR_SAVING.
				if (save) {
					savePlaylist(expandedList, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves the static list as it is now; a null list ends in ERROR_SAVING.
			Playlist list = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
 			savePlaylist(list, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while other work
	 * is still running. The CANCEL intent is still handed to super like any other.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null)
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.loaderState = Playlist.PlaylistFile.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		// super queues the intent for onHandleIntent on the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}
}

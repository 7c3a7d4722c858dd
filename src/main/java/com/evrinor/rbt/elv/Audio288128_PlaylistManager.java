package com.evrinor.rbt.elv;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves the current playlist in the background and
 * reports the results through broadcasts.
 */
public class Audio288128_PlaylistManager extends IntentService {

	// the current playlist
	private static Playlist currentPlaylist = null;

	// these being volatile means they can be accessed safely from onDestroy()
	// even it they're being read or written
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on every load and save, so onDestroy() and a CANCEL only reach the most recent file
	 * loader.
	 */
	private volatile Playlist.PlaylistFile fileLoader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by CANCEL in onStartCommand() on the main thread and read on the worker thread. It is
	 * never reset, so every later LOAD or EXPAND in this service instance reports as cancelled.
	 */
	private volatile boolean cancelled;

	public Audio288128_PlaylistManager() {
		super("Audio288128_PlaylistManager");
	}

	/**
	 *
	 * @return current playlist or null
	 */
	static Playlist getPlaylist() {
		// Static, so it is shared by all service instances in the process and lost with the
		// process. Only the status outlives it, in preferences.
		return currentPlaylist;
	}

	/**
	 * Loads a playlist from a file
	 *
	 * @param list_id
	 *            - name of the playlist file
	 * @param maxage
	 *            - maximum accepted age in milliseconds, or 0 or less for any
	 *            age
	 *
	 * @return a Playlist object or null.
	 */
	private Playlist loadPlaylist(String list_id, long maxage) {

		// Stays null when the file is stale, missing, unreadable or cancelled. The status set
		// below tells which.
		Playlist playlist = null;

		fileLoader = new Playlist.PlaylistFile();
		if (fileLoader != null) {
			try {

				long now = System.currentTimeMillis();
				long age = 0;

				// A cancelled load sets no status here, so the status stays LOADING and the
				// caller decides what to report.
				fileLoader.load(this, list_id);

				// only a load that was neither cancelled nor failed is checked
				// for its age
				if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {

					// A modification time in the future gives a negative age, which counts as
					// STALE unless maxage is 0 or less. With maxage 86400000 and a file written 2
					// hours ago, age is 7200000 and the playlist is FRESH.
					age = now - fileLoader.lastModified;

					if ((maxage <= 0) || ((age >= 0) && (age <= maxage))) {
						// if the playlist is fresh enough, load it in memory
						playlist = fileLoader.readPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
					}

					else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (fileLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * get a playlist status from preferences
	 *
	 * @param aContext
	 *
	 * @return the current playlist status
	 */
	static PlaylistStatus getStatus(ContextWrapper aContext) {
		// Read from preferences rather than the field, so other components and later service
		// instances see the last status.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = aContext
				.getSharedPreferences(
						"com.evrinor.rbt.elv.Audio288128.PlaylistManager",
						MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// The stored string must be the name of a PlaylistStatus constant, or valueOf
				// throws IllegalArgumentException.
				result = PlaylistStatus.valueOf(prefs.getString(
						"STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;
	}

	/**
	 * set the current playlist
	 *
	 * @param pls
	 *
	 */
	static void setPlaylist(Playlist pls) {
		currentPlaylist = pls;
	}

	/**
	 * Saves a Playlist to a file
	 *
	 * @param pls
	 * @param list_id
	 *            - name of the playlist file
	 */
	private void savePlaylist(Playlist pls, String list_id) {

		// A null playlist, or a null or empty name, skips saving and falls through to
		// ERROR_SAVING.
		if (pls != null && list_id != null && !"".equals(list_id)) {

			setStatus(PlaylistStatus.SAVING);

			fileLoader = new Playlist.PlaylistFile(pls);
			if (fileLoader == null) {
				return;
			}
			try {
				fileLoader.save(this, list_id);

				setStatus(PlaylistStatus.SAVED);

				Intent broadcast = new Intent();
				broadcast
						.setAction("com.evrinor.rbt.elv.Audio288128.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast
						.putExtra(
								"com.evrinor.rbt.elv.PlaylistManager.extra.FILENAME",
								list_id);
				sendBroadcast(broadcast);
				// Returning here keeps a successful save from reaching the error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();

			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(list_id, null);
	}

	/**
	 * set the playlist status and save it in preferences so it is available as
	 * long as the application stays open
	 *
	 * @param aStatus
	 *            - new status
	 */
	private void setStatus(PlaylistStatus aStatus) {

		status = aStatus;

		// Uses the same preferences file and key as getStatus(). commit() writes synchronously, so
		// a read right after sees the new value.
		SharedPreferences prefs = getSharedPreferences(
				"com.evrinor.rbt.elv.Audio288128.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString("STATUS", aStatus.name());
				e.commit();
			}
		}
	}

	/**
	 * broadcast a playlist error
	 *
	 * @param aFileName
	 * @param aPlaylistId
	 */
	private void broadcastError(String aFileName, String aPlaylistId) {

		Intent broadcast = new Intent();
		broadcast
				.setAction("com.evrinor.rbt.elv.Audio288128.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		// Sends the status field as it is now, so callers must call setStatus() before
		// broadcastError().
		broadcast.putExtra(
				"com.evrinor.rbt.elv.PlaylistManager.extra.STATUS",
				status.name());

		if (aFileName != null) {
			broadcast
					.putExtra(
							"com.evrinor.rbt.elv.PlaylistManager.extra.FILENAME",
							aFileName);
		}

		if (aPlaylistId != null) {
			broadcast.putExtra(
					"com.evrinor.rbt.elv.PlaylistManager.extra.PLAYLIST_ID",
					aPlaylistId);
		}

		sendBroadcast(broadcast);
	}

	/**
	 * simple predicate method which checks for EXPANDING status
	 *
	 * @param aContext
	 *
	 * @return true if playlist is being currently expanded
	 */
	static boolean isExpanding(ContextWrapper aContext) {
		return getStatus(aContext) == PlaylistStatus.EXPANDING;
	}

	/**
	 * simple predicate method which checks for LOADING/EXPANDING status
	 *
	 * @param aContext
	 *
	 * @return true if playlist is being currently loaded
	 */
	static boolean isLoading(ContextWrapper aContext) {

		PlaylistStatus s = getStatus(aContext);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	/**
	 * simple predicate method which checks for SAVING/EXPANDING status
	 *
	 * @param aContext
	 *
	 * @return true if playlist is being currently saved
	 */
	static boolean isSaving(ContextWrapper aContext) {

		PlaylistStatus s = getStatus(aContext);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {

		// A save in progress is left to finish. Only loads and expansions are cancelled here.
		if (status != PlaylistStatus.SAVING) {
			if (fileLoader != null) {
				if (fileLoader.isLoading() || fileLoader.isSaving()) {
					fileLoader.loaderState = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
			}
		}

		if (expander != null) {
			if (expander.isPending() || expander.isExpanding()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Handles the LOAD, EXPAND and SAVE actions on the worker thread;
	 * cancelling is handled in onStartCommand().
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();
			if ("com.evrinor.rbt.elv.Audio288128.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent
						.getStringExtra("com.evrinor.rbt.elv.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms accepts a file up to 24 hours old.
				final long maxAge = intent
						.getLongExtra(
								"com.evrinor.rbt.elv.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);

				if (fileName != null && !"".equals(fileName)) {

					Playlist result = loadPlaylist(fileName, maxAge);
					// Cancellation is checked before the result, so a playlist loaded despite a
					// cancel is dropped and never published.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if ((fileLoader != null && fileLoader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (result != null) {
						if (result != null) {
							Intent broadcast = new Intent();
							broadcast
									.setAction("com.evrinor.rbt.elv.Audio288128.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							setPlaylist(result);
							broadcast
									.putExtra(
											"com.evrinor.rbt.elv.PlaylistManager.extra.FILENAME",
											fileName);

							sendBroadcast(broadcast);
						}
					} else {
						// Not cancelled and no playlist means stale, not found or read error. The
						// STATUS extra says which.
						Intent broadcast = new Intent();
						broadcast
								.setAction("com.evrinor.rbt.elv.Audio288128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						broadcast
								.putExtra(
										"com.evrinor.rbt.elv.PlaylistManager.extra.STATUS",
										status.name());
						broadcast
								.putExtra(
										"com.evrinor.rbt.elv.PlaylistManager.extra.FILENAME",
										fileName);
						sendBroadcast(broadcast);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}

			} else if ("com.evrinor.rbt.elv.Audio288128.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Works on a snapshot, so a setPlaylist() during expansion does not change the
				// playlist being expanded.
				Playlist pls = currentPlaylist;
				String item_list_id = null;

				if (pls != null) {

					item_list_id = pls.id;
					// Each of the four array resource ids must be supplied. A missing one defaults
					// to 0 and is still passed to getStringArray().
					final int filesArrayId = intent
							.getIntExtra(
									"com.evrinor.rbt.elv.PlaylistManager.extra.FILES_RES_ID",
									0);
					final int titlesArrayId = intent
							.getIntExtra(
									"com.evrinor.rbt.elv.PlaylistManager.extra.TITLES_RES_ID",
									0);
					final int descriptionsArrayId = intent
							.getIntExtra(
									"com.evrinor.rbt.elv.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					final int trackTypesArrayId = intent
							.getIntExtra(
									"com.evrinor.rbt.elv.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					final String playlistFileName = intent
							.getStringExtra("com.evrinor.rbt.elv.PlaylistManager.extra.FILENAME");
					// A null file name passes this check. savePlaylist() then rejects it and
					// reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(playlistFileName)
							&& intent
									.getBooleanExtra(
											"com.evrinor.rbt.elv.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pls.id);
						return;
					} else if (pls != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(pls.id,
									pls.title);
							if (expander != null) {
								String[] files = res
										.getStringArray(filesArrayId);
								String[] titles = res
										.getStringArray(titlesArrayId);
								String[] descriptions = res
										.getStringArray(descriptionsArrayId);
								String[] types = res
										.getStringArray(trackTypesArrayId);

								// Carries the playlist metadata over, since the expander is built
								// only from id and name.
								expander.createdTime = pls.createdTime;
								expander.description = pls.description;
								expander.ownerClassName = pls.ownerClassName;
								expander.filterAttr = pls.filterAttr;

								pls = expander.expand(files, titles, descriptions, types).build();
							} else {
								pls = null;
							}
						} else {
							pls = null;
						}
					} else {
						pls = null;
					}

					// Checked after expand() because a CANCEL can arrive while it runs.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, item_list_id);
					} else if (pls != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (pls != null) {
							Intent broadcast = new Intent();
							broadcast
									.setAction("com.evrinor.rbt.elv.Audio288128.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// The expanded playlist is published before saving, so it stays
							// current even if the save fails.
							setPlaylist(pls);
							broadcast
									.putExtra(
											"com.evrinor.rbt.elv.PlaylistManager.extra.PLAYLIST_ID",
											pls.id);

							sendBroadcast(broadcast);
						}

						if (saveAfterExpanding) {
							savePlaylist(pls, playlistFileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, item_list_id);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			else if ("com.evrinor.rbt.elv.Audio288128.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String listId = intent
						.getStringExtra("com.evrinor.rbt.elv.PlaylistManager.extra.FILENAME");

				savePlaylist(currentPlaylist, listId);

			} else if ("com.evrinor.rbt.elv.Audio288128.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			if ("com.evrinor.rbt.elv.Audio288128.PlaylistManager.action.CANCEL".equals(action)) {
				// onStartCommand() runs on the main thread before the intent is queued, so this
				// takes effect while the worker is busy. The CANCEL intent still reaches
				// onHandleIntent() later, where it does nothing.
				cancelled = true;

				if (fileLoader != null) {
					fileLoader.loaderState = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				// stopSelf() without a start id stops the service even if other intents are still
				// queued.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}

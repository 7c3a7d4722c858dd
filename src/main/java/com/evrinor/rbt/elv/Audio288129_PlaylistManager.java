package com.evrinor.rbt.elv;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.evrinor.rbt.elv.Playlist.PlaylistExpander;
import com.evrinor.rbt.elv.Playlist.PlaylistFile;
import com.evrinor.rbt.elv.Playlist.PlaylistFile.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This service runs LOAD, EXPAND and SAVE one at a time on a worker thread. Results are sent as
 * broadcasts. The status is written to SharedPreferences so other components can read it through
 * the static getters.
 */
public class Audio288129_PlaylistManager extends IntentService {
	
	//// STATE /////
	private volatile PlaylistFile file;
	private volatile PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	/**
	 * This is shared by every instance and by callers of the static accessors. LOAD and EXPAND
	 * replace it only when they succeed.
	 */
	private static Playlist currentPlaylist;
	
	
	/** 
	 * Constructor
	 */
	public Audio288129_PlaylistManager() {
		super("Audio288129_PlaylistManager");
	}
	
	// --------------------------------------------------------------------
	// Static Methods
	
	/**
	 * Get the current playlist.
	 * @return the current Playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Load a playlist from storage.
	 * @param filename the name of the playlist file
	 * @param maxAgeMillisecs the maximum acceptable time since the playlist file was last saved, in milliseconds
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		file = new PlaylistFile();
		
		// Make sure the file was created before attempting to use it!
		if ( file != null ) {
			try {
				// The time is taken before load() so the age does not include the time spent
				// loading.
				long now = System.currentTimeMillis();
				file.load(this, filename);

				// Only if the loading wasn't cancelled or didn't fail...
				if ( !file.isCancelled() && !file.hasFailed() ) {
					// When the load is cancelled, no status is set here and null is returned.
					// The status then stays LOADING.
					long age = now - file.lastModified;

					// Check to see if the file is too old to use.
					if ( maxAgeMillisecs > 0 && ( age < 0 || age > maxAgeMillisecs ) ) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = file.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					
				} else if ( file.hasFailed() ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
			} catch (FileNotFoundException notFound) {
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);

			}
		}
		
		return playlist;
	}
	
	/**
	 * Get the status of the PlaylistManager.
	 * @param context the Context of the component requesting the status
	 * @return the status
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Get status from SharedPreferences
		SharedPreferences status_sp = context.getSharedPreferences("com.evrinor.rbt.elv.Audio288129.PlaylistManager", MODE_PRIVATE);
		if ( status_sp != null && status_sp.contains("STATUS") ) {
			// valueOf throws if the stored string is not a name in PlaylistStatus.
			status = PlaylistStatus.valueOf(status_sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * Set the current playlist.
	 * @param nextPlaylist the Playlist to set as the current playlist
	 */
	static void setCurrentPlaylist(Playlist nextPlaylist) {
		currentPlaylist = nextPlaylist;
	}
	
	// --------------------------------------------------------------------
	// Methods
	
	/**
	 * Save a playlist to storage.
	 * @param playlist the Playlist to save
	 * @param filename the name of the playlist file
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// When the playlist or filename is missing, nothing is written and the error is broadcast
		// with whatever filename was given, which may be null.
		if ( playlist == null || filename == null || "".equals(filename) ) {
			// Set the status & error
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		file = new PlaylistFile(playlist);
		
		// Make sure the file was created before attempting to use it!
		if ( file != null ) {
			try {
				file.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				// Broadcast success
				Intent saved = new Intent();
				saved.setAction("com.evrinor.rbt.elv.Audio288129.PlaylistManager.broadcast.PLAYLIST_SAVED");
				saved.addCategory(Intent.CATEGORY_DEFAULT);
				saved.putExtra("com.evrinor.rbt.elv.PlaylistManager.extra.FILENAME", filename);
				this.sendBroadcast(saved);
				return;

			} catch (IOException ioe) {
				ioe.printStackTrace();

			}
		} else {
			return;
		}
		
		// If there was a problem, set the status & broadcast the error
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);		
	}
	
	/**
	 * Set the status of the PlaylistManager.
	 * @param status the status
	 */
	private void setStatus(PlaylistStatus status) {
		// Set status locally
		this.status = status;
		
		// Set status in SharedPreferences
		SharedPreferences status_sp = getSharedPreferences("com.evrinor.rbt.elv.Audio288129.PlaylistManager", MODE_PRIVATE);
		if ( status_sp != null ) {
			SharedPreferences.Editor status_spe = status_sp.edit();
			if ( status_spe != null ) {
				status_spe.putString("STATUS", status.name());
				status_spe.commit();
			}
		}
	}
	
	/**
	 * Broadcast an error.
	 * @param filename the filename of the object that is affected, if applicable
	 * @param playlistId the ID of the playlist that is affected, if applicable
	 */
	private void broadcastError(String filename, String playlistId) {
		// The STATUS extra comes from the current status field, so setStatus has to be called
		// before this.
		Intent failed = new Intent();
		failed.setAction("com.evrinor.rbt.elv.Audio288129.PlaylistManager.broadcast.ERROR");
		failed.addCategory(Intent.CATEGORY_DEFAULT);
		failed.putExtra("com.evrinor.rbt.elv.PlaylistManager.extra.STATUS", status.name());
		if ( filename != null ) {
			failed.putExtra("com.evrinor.rbt.elv.PlaylistManager.extra.FILENAME", filename);
		}
		if ( playlistId != null ) {
			failed.putExtra("com.evrinor.rbt.elv.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.sendBroadcast(failed);
	}
	
	/**
	 * Check if the PlaylistManager is currently expanding a playlist.
	 * @param context the Context of the component requesting the status
	 * @return true if the PlaylistManager is expanding a playlist, false otherwise
	 */
	static boolean isExpanding(ContextWrapper context) {
		return ( getStatus(context) == PlaylistStatus.EXPANDING );
	}
	
	/**
	 * Check if the PlaylistManager is currently loading a playlist.
	 * @param context the Context of the component requesting the status
	 * @return true if the PlaylistManager is loading or expanding a playlist, false otherwise
	 */
	static boolean isLoading(ContextWrapper context) { 
		PlaylistStatus status = getStatus(context);
		return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
	}
	
	/** 
	 * Check if the PlaylistManager is currently saving a playlist.
	 * @param context the Context of the component requesting the status
	 * @return true if the PlaylistManager is saving or expanding a playlist, false otherwise
	 */
	static boolean isSaving(ContextWrapper context) { 
		PlaylistStatus status = getStatus(context);
		return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		
		// Stop the PlaylistFile from loading or saving
		if ( status != PlaylistStatus.SAVING && file != null && 
				( file.isLoading() || file.isSaving() ) ) {
			file.loaderState = LoaderState.CANCELLED;
		}
		
		// Stop the PlaylistExpander from expanding the playlist
		if ( expander != null && ( expander.isExpanding() || expander.isPending() ) ) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ( "com.evrinor.rbt.elv.Audio288129.PlaylistManager.action.LOAD".equals(action) ) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.evrinor.rbt.elv.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86400000 ms, which is 24 hours.
				final long maxAgeMillisecs = intent.getLongExtra("com.evrinor.rbt.elv.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000L);
				
				// If no filename was passed, set the status & error
				if ( filename == null || "".equals(filename) ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					
				} else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Cancellation is checked after loadPlaylist returns, so a cancel that arrives
					// during the load replaces the result with CANCELLED_LOADING even if a
					// playlist was read.
					if ( cancelled || ( file != null && file.isCancelled() ) || 
							( expander != null && expander.isCancelled() ) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {

						if ( loadedPlaylist != null ) {

							if ( loadedPlaylist != null ) {
								Intent loaded = new Intent();
								loaded.setAction("com.evrinor.rbt.elv.Audio288129.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loaded.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(loadedPlaylist);
								loaded.putExtra("com.evrinor.rbt.elv.PlaylistManager.extra.FILENAME", filename);
								this.sendBroadcast(loaded);
							}
							
						} else {

							Intent not_loaded = new Intent();
							not_loaded.setAction("com.evrinor.rbt.elv.Audio288129.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							not_loaded.addCategory(Intent.CATEGORY_DEFAULT);
							not_loaded.putExtra("com.evrinor.rbt.elv.PlaylistManager.extra.STATUS", status.name());
							not_loaded.putExtra("com.evrinor.rbt.elv.PlaylistManager.extra.FILENAME", filename);
							this.sendBroadcast(not_loaded);
						}
					}
				}
				
			} else if ( "com.evrinor.rbt.elv.Audio288129.PlaylistManager.action.EXPAND".equals(action) ) {
				// The status is set before the checks below so that the error paths can overwrite
				// it.
				setStatus(PlaylistStatus.EXPANDING);

				Playlist basePlaylist = getCurrentPlaylist();
				
				// If no playlist is loaded, set the status & error
				if  ( basePlaylist == null ) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					
				} else {
					// The id is kept here so that the error broadcasts after expanding still have
					// it.
					final String basePlaylistId = basePlaylist.id;
					
					// Each resource id defaults to 0 when its extra is missing.
					final int filesResId = intent.getIntExtra("com.evrinor.rbt.elv.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.evrinor.rbt.elv.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.evrinor.rbt.elv.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.evrinor.rbt.elv.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.evrinor.rbt.elv.PlaylistManager.extra.FILENAME");
					// Saving is allowed only when the filename is not empty. A null filename still
					// passes this test, and savePlaylist then rejects it with ERROR_SAVING.
					final boolean save = ( !"".equals(filename) ? 
							intent.getBooleanExtra("com.evrinor.rbt.elv.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false );
					
					Playlist expandedPlaylist = null;
					
					// If the user already cancelled, broadcast an error
					if ( cancelled ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;

					} else {

						// Do the expanding
						if ( basePlaylist != null ) {
							Resources res = getResources();
							if ( res != null ) {
								expander = new PlaylistExpander(basePlaylist.id, basePlaylist.title);
								if ( expander != null ) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									// The expander copies the base playlist's creation time,
									// description, owner and filter, so the expanded playlist keeps them.
									expander.createdTime = basePlaylist.createdTime;
									expander.description = basePlaylist.description;
									expander.ownerClassName = basePlaylist.ownerClassName;
									expander.filterAttr = basePlaylist.filterAttr;
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// If the user cancelled while expanding, abort and broadcast an error
					if ( expander != null && expander.isCancelled() ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);

					} else {

						if ( expandedPlaylist != null ) { 
							
							setStatus(PlaylistStatus.EXPANDED);
							
							// Broadcast the action
							if ( expandedPlaylist != null ) {
								Intent expanded = new Intent();
								expanded.setAction("com.evrinor.rbt.elv.Audio288129.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								expanded.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(expandedPlaylist);
								expanded.putExtra("com.evrinor.rbt.elv.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								this.sendBroadcast(expanded);
							}

							// Save the playlist if necessary
							if ( save ) {
								savePlaylist(expandedPlaylist, filename);
							}

						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, basePlaylistId);
						}
					}
				}

			} else if ( "com.evrinor.rbt.elv.Audio288129.PlaylistManager.action.SAVE".equals(action) ) {
				// The status is set to SAVING here as well as inside savePlaylist. A missing
				// playlist or filename then changes it straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.evrinor.rbt.elv.PlaylistManager.extra.FILENAME");
				savePlaylist(getCurrentPlaylist(), filename);
				
			} else if ( "com.evrinor.rbt.elv.Audio288129.PlaylistManager.action.CANCEL".equals(action) ) {
				
			}
		}
		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here, not in onHandleIntent, because onStartCommand runs on the main
		// thread while the worker thread may be busy with an earlier LOAD or EXPAND. Waiting for
		// the queue would mean the cancel is seen only after that work is done.
		if ( intent != null && "com.evrinor.rbt.elv.Audio288129.PlaylistManager.action.CANCEL".equals(intent.getAction()) ) {
			// The flag, file state and expander are all marked because onHandleIntent checks each
			// of them after its blocking call returns.
			cancelled = true;
			if ( file != null ) {
				file.loaderState = LoaderState.CANCELLED;
			}
			if ( expander != null ) {
				expander.cancel();
			}
			this.stopSelf();
		}
		// The CANCEL intent is still passed to the superclass and so queued, but onHandleIntent
		// does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}

/*
 * Drives one MediaPlayer at a time for the playlist given by setPlaylist. Commands arrive as start
 * intents, and prepare() builds a player for the playlist's current item and prepares it
 * asynchronously. The player's prepared, completion and error callbacks move the service through
 * PlaybackState. setState is the one place the state changes: it copies the state into the
 * playlist and broadcasts it. Until a playlist is set, play, previous and next do nothing.
 */
package com.evrinor.rbt.elv;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the tracks of a playlist: assets through their file descriptors, files and streams by
 * their URL. Bound for its state, started for its commands, and it tells the screens of every
 * change by broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	enum PlaybackState {Preparing, Playing, Paused, Stopped}

	private static final String ACTION = "com.evrinor.rbt.elv.audio.action.";
	private static final String BROADCAST = "com.evrinor.rbt.elv.broadcast.";
	private static final String EXTRA = "com.evrinor.rbt.elv.extra.";

	/** The position in ms at which the next newly prepared track starts; used once. */
	public int startPosition;
	/**
	 * prepare copies startPosition here, so a value set while a track prepares applies to the next
	 * track instead.
	 */
	private int pendingStartPosition;
	private boolean autoResume;
	private Playlist playlist;
	private PlaybackState state = PlaybackState.Stopped;
	private MediaPlayer player;
	private AudioItem currentItem;
	/**
	 * The text last broadcast, so setState re-sends it only when it differs.
	 */
	private String nowPlayingText;

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent == null ? null : intent.getAction();
		// A null intent or an unknown action falls through every branch and does nothing.
		if (getPlayAction().equals(action)) {
			play(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
		} else if (getPauseAction().equals(action)) {
			// Pause is ignored unless playing, so a pause during Preparing is lost and onPrepared
			// still starts the track.
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getPreviousAction().equals(action)) {
			// Previous and next re-prepare only when the playlist call returns true; otherwise
			// playback carries on as it was.
			if (playlist != null && playlist.previous())
				prepare();
		} else if (getNextAction().equals(action)) {
			if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL))
				prepare();
		}
		// Not sticky: the system does not recreate the service to redeliver a command after
		// killing the process.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		release();
		super.onDestroy();
	}

	/** Resumes the paused track, leaves a playing one alone, else prepares the index (-1: the current one, or the first). */
	private void play(int index) {
		if (playlist == null)
			return;
		if (index == -1)
			index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
		AudioItem item = playlist.getItem(index);
		if (item == null)
			return;
		// The same track while Preparing or Playing is left alone; while Paused it resumes where
		// it stopped instead of being prepared again.
		if (state != PlaybackState.Stopped && item.isSameTrack(currentItem)) {
			if (state == PlaybackState.Paused) {
				player.start();
				setState(PlaybackState.Playing);
			}
			return;
		}
		playlist.setCurrentIndex(index);
		prepare();
	}

	private void prepare() {
		release();
		currentItem = playlist.getCurrentItem();
		// With no current item the service ends in Stopped and makes no player.
		if (currentItem == null) {
			setState(PlaybackState.Stopped);
			return;
		}
		pendingStartPosition = startPosition;
		startPosition = 0;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		// TRACK_CHANGED goes out before the data source is set, so listeners hear of the change
		// even if preparation then fails.
		sendBroadcast(new Intent(BROADCAST + "TRACK_CHANGED").addCategory(Intent.CATEGORY_DEFAULT));
		try {
			if (currentItem.isAsset()) {
				// Asset uris are relative to the playlist's folder in the app's assets.
				AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + currentItem.uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// MediaPlayer does not need the descriptor open once setDataSource has returned.
				fd.close();
			} else {
				player.setDataSource(currentItem.uri);
			}
			// Preparing is set before prepareAsync, so onPrepared's move to Playing comes after
			// it.
			setState(PlaybackState.Preparing);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			fail("Unable to play " + currentItem.uri + ": " + e.getMessage());
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Only a positive position seeks; 0 starts from the beginning.
		if (pendingStartPosition > 0)
			mp.seekTo(pendingStartPosition);
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Stops when advance returns false; otherwise the next item is prepared.
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED))
			prepare();
		else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail("Unable to play " + (currentItem == null ? "" : currentItem.uri) + " (error " + what + ", " + extra + ")");
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
		return true;
	}

	private void fail(String message) {
		// Stopping first means the Stopped state broadcast goes out before ERROR.
		stop();
		sendBroadcast(new Intent(BROADCAST + "ERROR").addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA + "ERROR_MESSAGE", message));
	}

	private void stop() {
		release();
		setState(PlaybackState.Stopped);
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null)
			playlist.playerState = newState;
		sendBroadcast(new Intent(BROADCAST + "STATE_CHANGED").addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA + "STATE", newState.name()).putExtra(EXTRA + "PLAYER_TYPE", 0));
		// getNowPlayingText uses getCurrentItem, which is null once Stopped, so stopping switches
		// the text to no_track.
		String text = getNowPlayingText();
		if (!text.equals(nowPlayingText)) {
			nowPlayingText = text;
			sendBroadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").addCategory(Intent.CATEGORY_DEFAULT)
					.putExtra(EXTRA + "NOW_PLAYING_TEXT", text));
		}
	}

	/** When true, setPlaylist starts the current item if nothing plays. */
	void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	Playlist getPlaylist() {
		return playlist;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null) {
			playlist.playerState = state;
			// Auto-resume starts only from Stopped; a paused or playing track keeps its player
			// under the new playlist.
			if (autoResume && state == PlaybackState.Stopped)
				play(-1);
		}
	}

	PlaybackState getState() {
		return state;
	}

	boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	boolean isPrepared() {
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	boolean isStreaming() {
		return state != PlaybackState.Stopped && currentItem != null && currentItem.hasRemoteUri();
	}

	int getCurrentPosition() {
		// The -1 lets callers tell an unprepared player apart from position 0.
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	int getDuration() {
		// Live streams report -1, as do unprepared players.
		return isPrepared() && !currentItem.enclosure.isLiveStream() ? player.getDuration() : -1;
	}

	void seekTo(int position) {
		// Seeks before preparation are dropped; to start a new track part-way, set startPosition
		// before it is prepared.
		if (!isPrepared())
			return;
		player.seekTo(position);
		sendBroadcast(new Intent(BROADCAST + "POSITION_CHANGED").addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA + "SEEK_POSITION", position));
	}

	String getNowPlayingText() {
		AudioItem item = getCurrentItem();
		if (item == null)
			return getString(R.string.no_track);
		return TextUtils.isEmpty(item.title) ? item.uri : item.title;
	}

	AudioItem getCurrentItem() {
		// A Stopped service reports no item even though currentItem still holds the last one.
		return state == PlaybackState.Stopped ? null : currentItem;
	}

	void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}

	Playlist.RepeatMode getRepeatMode() {
		return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
	}

	Playlist.ShuffleMode getShuffleMode() {
		return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
	}

	String getPlayAction() {
		return ACTION + "PLAY";
	}

	String getPauseAction() {
		return ACTION + "PAUSE";
	}

	String getStopAction() {
		return ACTION + "STOP";
	}

	String getNextAction() {
		return ACTION + "NEXT";
	}

	String getPreviousAction() {
		return ACTION + "PREVIOUS";
	}
}

/*
 * Holds a playlist's tracks and moves a current index through them in sequential or shuffled
 * order, with the repeat mode deciding whether the ends wrap. PlaylistExpander gathers tracks from
 * parallel string arrays: it reads each feed entry from a remote URL or from the app's assets and
 * keeps the feed's audio enclosures, then build copies everything into a new Playlist.
 * PlaylistFile writes a Playlist as JSON to the app's files folder and reads it back. Its volatile
 * state can be set to CANCELLED by another thread to stop a load or save. The static assets
 * manager is filled by the first expander made with a context, and later asset feed reads use it.
 */
package com.evrinor.rbt.elv;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index and a play order that follows the shuffle and
 * repeat modes. Its assets are read from the folder named by its id.
 */
class Playlist {
	enum ShuffleMode {SEQUENTIAL, SHUFFLE}

	enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

	enum PlaylistSource {AUTOMATIC}

	enum AdvanceReason {MANUAL, COMPLETED}

	private static final String TAG = "Playlist";
	/** How many lists this process has made. */
	private static int listCount;
	/** The app's assets, from the first expander given a context; feeds without a scheme are read from there. */
	private static AssetManager assets;

	String id;
	String title;
	String folder;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	PlaylistSource source = PlaylistSource.AUTOMATIC;
	AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	long createdTime;
	String description;
	String ownerClassName;
	String filterAttr;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * -1 means no current track. The first advance or previous then starts at the first entry of
	 * the play order.
	 */
	private int currentIndex = -1;
	/**
	 * Used only under SHUFFLE: it holds item indexes in play order, and playOrder rebuilds it when
	 * its length no longer matches the item count.
	 */
	private int[] playOrder = new int[0];

	private Playlist(String id) {
		this.id = id;
		this.folder = id;
		// Counts every constructed list, including those made by fromJson; logState reports the
		// count.
		listCount++;
	}

	int size() {
		return items.size();
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	/** An invalid index is ignored. */
	void setCurrentIndex(int index) {
		if (isValidIndex(index))
			currentIndex = index;
	}

	boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	/** The item's uri, which is also its cache key. */
	String getItemKey(int index) {
		AudioItem item = getItem(index);
		return item == null ? null : item.uri;
	}

	int indexOf(AudioItem item) {
		// Matches by isSameTrack, so a different AudioItem instance for the same track is found;
		// indexOfUri below compares only the uri string.
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).isSameTrack(item))
				return i;
		return -1;
	}

	int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).uri.equals(uri))
				return i;
		return -1;
	}

	boolean previous() {
		return move(-1);
	}

	/** A completed track under ONE_TRACK stays current. */
	boolean advance(AdvanceReason reason) {
		// Under ONE_TRACK a completed track returns true without changing the index; a MANUAL
		// advance under ONE_TRACK still moves on.
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
			return true;
		return move(1);
	}

	/** Steps through the play order, wrapping only under ALL_TRACKS. */
	private boolean move(int step) {
		int size = items.size();
		if (size == 0)
			return false;
		int[] order = playOrder();
		// Finds where the current index sits in the order. If the index is absent from the order,
		// as -1 is, position stays -1.
		int position = -1;
		for (int i = 0; i < size; i++)
			if (order[i] == currentIndex)
				position = i;
		// With no position the step is ignored and the first slot of the order is taken, so
		// previous and advance both start at order[0].
		int next = position < 0 ? 0 : position + step;
		// Example with 3 items under ALL_TRACKS: stepping +1 from position 2 gives 3, and (3+3)%3
		// = 0; stepping -1 from position 0 gives -1, and (-1+3)%3 = 2. Under OFF or ONE_TRACK the
		// same steps return false and leave the index unchanged.
		if (next < 0 || next >= size) {
			if (repeatMode != RepeatMode.ALL_TRACKS)
				return false;
			next = (next + size) % size;
		}
		currentIndex = order[next];
		return true;
	}

	private int[] playOrder() {
		// A stored shuffle is reused until the item count changes. SEQUENTIAL builds the identity
		// order on each call, e.g. [0, 1, 2] for three items.
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			if (playOrder.length != items.size())
				shuffle();
			return playOrder;
		}
		int[] order = new int[items.size()];
		for (int i = 0; i < order.length; i++)
			order[i] = i;
		return order;
	}

	/** A new random play order, followed while the mode is SHUFFLE; the rows keep their order. */
	void shuffle() {
		int[] order = new int[items.size()];
		Random random = new Random();
		// Inside-out Fisher-Yates: each i goes to a random slot j in 0..i, and whatever was in
		// that slot moves to slot i, giving a uniform permutation of 0..n-1. For i = 0, j is 0, so
		// order[0] ends as 0.
		for (int i = 0; i < order.length; i++) {
			int j = random.nextInt(i + 1);
			order[i] = order[j];
			order[j] = i;
		}
		playOrder = order;
	}

	boolean isSamePlaylist(Playlist other) {
		// Lists count as the same when their ids match, even if they are distinct instances with
		// different tracks; isSameInstance compares identity.
		return other != null && id.equals(other.id);
	}

	boolean isSameInstance(Object other) {
		return this == other;
	}

	static void logState() {
		Log.d(TAG, "playlists made: " + listCount);
	}

	/** True if any entry with a file is a feed. */
	static boolean isExpandable(Context context, int typesRes, int filesRes) {
		String[] types = context.getResources().getStringArray(typesRes);
		String[] files = context.getResources().getStringArray(filesRes);
		// Walks only as far as the shorter of the two arrays and skips entries with an empty file.
		for (int i = 0; i < types.length && i < files.length; i++)
			if (!TextUtils.isEmpty(files[i]) && AudioItem.TrackType.fromCode(types[i]) == AudioItem.TrackType.FEED)
				return true;
		return false;
	}

	/**
	 * Builds a playlist from the track arrays; feed entries are read and turned into their
	 * enclosures by expand, which blocks.
	 */
	static class PlaylistExpander {
		String path;
		String title;
		PlaylistSource source = PlaylistSource.AUTOMATIC;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		String ownerClassName;
		long createdTime;
		String description;
		String filterAttr;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * pending stays true until expand starts, and expanding is true only while expand runs.
		 * Both are volatile, like cancelled, so another thread can poll them.
		 */
		private volatile boolean pending = true;
		private volatile boolean expanding;
		private volatile boolean cancelled;
		/**
		 * Set when a feed read throws; build then returns null.
		 */
		private boolean failed;

		PlaylistExpander(Context context) {
			// Only a context constructor fills the shared assets. An expander made with the id and
			// title constructor relies on an earlier one having done so before it reads asset
			// feeds.
			if (assets == null)
				assets = context.getApplicationContext().getAssets();
		}

		PlaylistExpander(String id, String title) {
			this.path = id;
			this.title = title;
		}

		PlaylistExpander withResources(Context context, int files, int titles, int descriptions, int types) {
			Resources res = context.getResources();
			String[] aFiles = res.getStringArray(files);
			String[] aTitles = res.getStringArray(titles);
			String[] aDescriptions = res.getStringArray(descriptions);
			String[] aTypes = res.getStringArray(types);
			// The other three arrays are indexed up to the files array's length, so each must be
			// at least as long.
			for (int i = 0; i < aFiles.length; i++)
				addEntry(aFiles[i], aTitles[i], aDescriptions[i], aTypes[i]);
			return this;
		}

		private void addEntry(String file, String title, String description, String type) {
			AudioItem.TrackType enclosure = AudioItem.TrackType.fromCode(type);
			// Feed entries are dropped here; only expand reads them.
			if (enclosure != AudioItem.TrackType.FEED)
				items.add(new AudioItem(file, title, description, enclosure));
		}

		/** Keeps the plain entries and replaces each feed by the audio enclosures of its items. */
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			pending = false;
			expanding = true;
			try {
				// The cancelled flag is checked before each entry and, inside readFeed, before
				// each parser event.
				for (int i = 0; i < files.length && !cancelled; i++) {
					if (AudioItem.TrackType.fromCode(types[i]) == AudioItem.TrackType.FEED)
						readFeed(files[i]);
					else
						addEntry(files[i], titles[i], descriptions[i], types[i]);
				}
			} catch (IOException | XmlPullParserException e) {
				Log.w(TAG, "feed failed: " + e);
				failed = true;
			} finally {
				expanding = false;
			}
			return this;
		}

		private void readFeed(String file) throws IOException, XmlPullParserException {
			AudioItem feed = new AudioItem(file, null, null, AudioItem.TrackType.FEED);
			// A remote feed is opened by URL; any other is read from the assets under this
			// expander's path, e.g. path "news" and file "feed.xml" opens news/feed.xml.
			InputStream in = feed.hasRemoteUri() ? new URL(file).openStream() : assets.open(path + "/" + file);
			try {
				XmlPullParser parser = Xml.newPullParser();
				// A null encoding lets the parser take it from the XML itself.
				parser.setInput(in, null);
				AudioItem item = null;
				String url = null;
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
					String name = parser.getName();
					// Each item start resets the pending item and its url, so a url from an
					// earlier item never carries over.
					if (event == XmlPullParser.START_TAG && "item".equals(name)) {
						item = new AudioItem(null, null, null, AudioItem.TrackType.FILE);
						url = null;
					} else if (event == XmlPullParser.START_TAG && item != null && "title".equals(name)) {
						item.title = parser.nextText();
					} else if (event == XmlPullParser.START_TAG && item != null && "description".equals(name)) {
						item.description = parser.nextText();
					} else if (event == XmlPullParser.START_TAG && item != null && "enclosure".equals(name)) {
						String type = parser.getAttributeValue(null, "type");
						// An enclosure without a type, or with an audio type, sets the url; when
						// an item has several such enclosures, the last one wins.
						if (type == null || type.startsWith("audio/"))
							url = parser.getAttributeValue(null, "url");
					} else if (event == XmlPullParser.END_TAG && "item".equals(name) && item != null) {
						// An item with no accepted enclosure is dropped. A url that is not remote
						// makes the track an ASSET.
						if (url != null) {
							item.uri = url;
							if (!item.hasRemoteUri())
								item.enclosure = AudioItem.TrackType.ASSET;
							items.add(item);
						}
						item = null;
					}
				}
			} finally {
				in.close();
			}
		}

		/** The list, or null after an expand whose feed failed. */
		Playlist build() {
			if (failed)
				return null;
			// The new list's id and folder are the expander's path, and its current index starts
			// at -1.
			Playlist playlist = new Playlist(path);
			playlist.title = title;
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.createdTime = createdTime;
			playlist.description = description;
			playlist.ownerClassName = ownerClassName;
			playlist.filterAttr = filterAttr;
			// The item list is copied, so later changes to the expander's list do not reach the
			// playlist; the AudioItem objects themselves are shared.
			playlist.items.addAll(items);
			// A SHUFFLE list gets its random order up front.
			if (shuffleMode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
			return playlist;
		}

		boolean isPending() {
			return pending;
		}

		boolean isExpanding() {
			return expanding;
		}

		/** May be called from another thread; the expansion stops at the next entry or read. */
		void cancel() {
			cancelled = true;
		}

		boolean isCancelled() {
			return cancelled;
		}
	}

	/**
	 * A playlist saved as JSON in the app's files folder.
	 */
	static class PlaylistFile {
		enum LoaderState {PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED}

		/** Written from other threads; a load or save stops when it becomes CANCELLED. */
		volatile LoaderState loaderState = LoaderState.PENDING;
		/** The file's modification time. */
		long lastModified;
		private Playlist playlist;

		PlaylistFile() {
		}

		PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		/** A missing file throws FileNotFoundException; malformed JSON leaves the state FAILED. */
		void load(Context context, String filename) throws IOException {
			File file = new File(context.getFilesDir(), filename);
			// The stream is opened before the state changes, so a missing file throws while the
			// state is still PENDING.
			InputStream in = new FileInputStream(file);
			loaderState = LoaderState.LOADING;
			lastModified = file.lastModified();
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					// A cancel seen mid-read returns at once. playlist keeps its earlier value and
					// the state stays CANCELLED.
					if (loaderState == LoaderState.CANCELLED)
						return;
					text.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			try {
				// The parsed list is stored even if a cancel arrived meanwhile; only the state is
				// left as CANCELLED.
				playlist = fromJson(new JSONObject(text.toString("UTF-8")));
				if (loaderState != LoaderState.CANCELLED)
					loaderState = LoaderState.DONE;
			} catch (JSONException | IllegalArgumentException e) {
				loaderState = LoaderState.FAILED;
			}
		}

		Playlist readPlaylist(Context context) {
			return playlist;
		}

		/** Writes all fields, the items and the current index. */
		void save(Context context, String filename) throws IOException {
			loaderState = LoaderState.SAVING;
			byte[] text;
			try {
				// The JSON is built in full before the file is opened, so a JSONException leaves
				// any existing file untouched.
				text = toJson(playlist).toString().getBytes("UTF-8");
			} catch (JSONException e) {
				throw new IOException(e);
			}
			// A cancel during serialising stops before the file is opened. A cancel during the
			// write does not stop it; it only keeps the state from becoming DONE.
			if (loaderState == LoaderState.CANCELLED)
				return;
			// MODE_PRIVATE replaces any existing file of that name.
			OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				out.write(text);
			} finally {
				out.close();
			}
			if (loaderState != LoaderState.CANCELLED)
				loaderState = LoaderState.DONE;
		}

		boolean isCancelled() {
			return loaderState == LoaderState.CANCELLED;
		}

		boolean hasFailed() {
			return loaderState == LoaderState.FAILED;
		}

		boolean isLoading() {
			return loaderState == LoaderState.LOADING;
		}

		boolean isSaving() {
			return loaderState == LoaderState.SAVING;
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException {
			// JSONObject.put with a null value removes the key, so null strings such as title or
			// description are left out of the file.
			JSONObject json = new JSONObject()
					.put("id", playlist.id)
					.put("title", playlist.title)
					.put("shuffleMode", playlist.shuffleMode.name())
					.put("repeatMode", playlist.repeatMode.name())
					.put("source", playlist.source.name())
					.put("createdTime", playlist.createdTime)
					.put("description", playlist.description)
					.put("ownerClassName", playlist.ownerClassName)
					.put("filterAttr", playlist.filterAttr)
					.put("currentIndex", playlist.currentIndex);
			JSONArray items = new JSONArray();
			for (AudioItem item : playlist.items)
				items.put(new JSONObject()
						.put("uri", item.uri)
						.put("title", item.title)
						.put("description", item.description)
						.put("artist", item.artist)
						.put("album", item.album)
						.put("year", item.year)
						.put("enclosure", item.enclosure.name()));
			return json.put("items", items);
		}

		/**
		 * Required keys are id, shuffleMode, repeatMode, source, createdTime, items and
		 * currentIndex, and for each item uri, enclosure, artist, album and year. title,
		 * description, ownerClassName and filterAttr may be missing, and opt then gives null.
		 */
		private static Playlist fromJson(JSONObject json) throws JSONException {
			Playlist playlist = new Playlist(json.getString("id"));
			playlist.title = (String) json.opt("title");
			playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			playlist.source = PlaylistSource.valueOf(json.getString("source"));
			playlist.createdTime = json.getLong("createdTime");
			playlist.description = (String) json.opt("description");
			playlist.ownerClassName = (String) json.opt("ownerClassName");
			playlist.filterAttr = (String) json.opt("filterAttr");
			JSONArray items = json.getJSONArray("items");
			for (int i = 0; i < items.length(); i++) {
				JSONObject o = items.getJSONObject(i);
				AudioItem item = new AudioItem(o.getString("uri"), (String) o.opt("title"), (String) o.opt("description"),
						AudioItem.TrackType.valueOf(o.getString("enclosure")));
				item.artist = o.getString("artist");
				item.album = o.getString("album");
				item.year = o.getString("year");
				playlist.items.add(item);
			}
			// Goes through setCurrentIndex, so a saved -1, or an index past the items, keeps the
			// default -1.
			playlist.setCurrentIndex(json.getInt("currentIndex"));
			return playlist;
		}
	}
}

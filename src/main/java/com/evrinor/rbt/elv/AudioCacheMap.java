/*
 * Keeps items in a HashMap keyed by uri and guarded by this object's monitor. writeTo and readFrom
 * define the binary file format that AudioCacheSaver and AudioCacheLoader use. writeToParcel and
 * CREATOR wrap the same bytes so the map can travel in an intent. setItemStatus and updateItem
 * report to the listener only after the lock is released.
 */
package com.evrinor.rbt.elv;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache in memory: uri to item, used from several threads. Setting a status or path makes the
 * item if it is missing; a status change is told to the listener.
 */
class AudioCacheMap implements AudioCacheStore, Parcelable {
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
	private StatusListener listener;

	public AudioCacheMap() {
	}

	/**
	 * Callers must hold the lock; readFrom calls it on a new map that no other thread can see yet.
	 */
	private CacheItem obtain(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem(uri);
			items.put(uri, item);
		}
		return item;
	}

	/**
	 * The listener is read under the lock but called outside it, so the callback runs without the
	 * map's lock held.
	 */
	private void notifyStatus(String uri, CacheItem.CacheStatus status) {
		StatusListener current;
		synchronized (this) {
			current = listener;
		}
		if (current != null)
			current.onStatusChanged(uri, status);
	}

	@Override
	public synchronized boolean hasItem(String uri) {
		return items.containsKey(uri);
	}

	@Override
	public synchronized boolean isDownloaded(String uri) {
		CacheItem item = items.get(uri);
		return item != null && item.saved;
	}

	@Override
	public String getCacheDirPath() {
		return Environment.getExternalStorageDirectory() + "/Android/data/com.evrinor.rbt.elv/cache/audio";
	}

	@Override
	public String getItemFileName(String uri) {
		// An unknown uri has the empty path, so its file name is empty as well.
		return new File(getItemPath(uri)).getName();
	}

	@Override
	public synchronized String getItemPath(String uri) {
		CacheItem item = items.get(uri);
		return item == null || item.path == null ? "" : item.path;
	}

	@Override
	public synchronized CacheItem.CacheStatus getItemStatus(String uri) {
		CacheItem item = items.get(uri);
		return item == null ? CacheItem.CacheStatus.NONE : item.status;
	}

	@Override
	public synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		// Missing uris get the shared empty item rather than null, so callers need no null check.
		return item == null ? CacheItem.empty() : item;
	}

	@Override
	public synchronized void setStatusListener(StatusListener listener) {
		this.listener = listener;
	}

	@Override
	public synchronized void setItemPath(String uri, String path) {
		// Creates the item when it is missing, whereas setItemSaved and setItemProgress ignore
		// unknown uris.
		obtain(uri).path = path;
	}

	@Override
	public void setItemStatus(String uri, CacheItem.CacheStatus status) {
		synchronized (this) {
			obtain(uri).status = status;
		}
		// The listener is called even when the status is the same as before.
		notifyStatus(uri, status);
	}

	@Override
	public synchronized void setItemSaved(String uri, boolean saved) {
		CacheItem item = items.get(uri);
		if (item != null)
			item.saved = saved;
	}

	@Override
	public synchronized void setItemProgress(String uri, int progress) {
		CacheItem item = items.get(uri);
		if (item != null)
			item.progress = progress;
	}

	@Override
	public void updateItem(String uri, int progress, CacheItem.CacheStatus status) {
		synchronized (this) {
			// Progress and status are set under one lock, so the synchronized readers never see
			// one updated without the other.
			CacheItem item = obtain(uri);
			item.progress = progress;
			item.status = status;
		}
		notifyStatus(uri, status);
	}

	/** The cache folder, the SHA-1 of the uri and the uri's extension. */
	@Override
	public String generatePath(String uri) {
		// For a uri ending in /song.mp3 the last segment is song.mp3, the last dot is at 4 and the
		// extension is .mp3; a segment without a dot, or no segment, adds no extension.
		String name = Uri.parse(uri).getLastPathSegment();
		int dot = name == null ? -1 : name.lastIndexOf('.');
		StringBuilder path = new StringBuilder(getCacheDirPath()).append('/');
		try {
			// Each of SHA-1's 20 bytes becomes two lowercase hex digits, 40 characters in all;
			// %02x prints a negative byte as its unsigned value, so -1 gives ff.
			for (byte b : MessageDigest.getInstance("SHA-1").digest(uri.getBytes("UTF-8")))
				path.append(String.format("%02x", b));
		} catch (NoSuchAlgorithmException | IOException e) {
			// The Java platform must provide SHA-1 and UTF-8, so these checked exceptions are not
			// expected and are rethrown unchecked.
			throw new IllegalStateException(e);
		}
		return path.append(dot < 0 ? "" : name.substring(dot)).toString();
	}

	/**
	 * The values are copied under the lock so writeTo can serialise them without holding it.
	 */
	private synchronized List<CacheItem> snapshot() {
		return new ArrayList<CacheItem>(items.values());
	}

	/** Writes every item, for AudioCacheSaver. */
	void writeTo(DataOutput out) throws IOException {
		List<CacheItem> all = snapshot();
		// The format is a count, then per item its uri, its path with null written as empty, the
		// saved flag, the status name and the progress; readFrom must read in the same order, and
		// writeUTF fails on a string over 65535 encoded bytes.
		out.writeInt(all.size());
		for (CacheItem item : all) {
			out.writeUTF(item.uri);
			out.writeUTF(item.path == null ? "" : item.path);
			out.writeBoolean(item.saved);
			out.writeUTF(item.status.name());
			out.writeInt(item.progress);
		}
	}

	/** Reads what writeTo wrote, for AudioCacheLoader. */
	static AudioCacheMap readFrom(DataInput in) throws IOException {
		AudioCacheMap map = new AudioCacheMap();
		// A count of zero or less gives an empty map; a path stored as empty comes back empty,
		// which getItemPath treats the same as null.
		for (int count = in.readInt(); count > 0; count--) {
			CacheItem item = map.obtain(in.readUTF());
			item.path = in.readUTF();
			item.saved = in.readBoolean();
			try {
				// A name that is not a CacheStatus constant becomes an IOException, which
				// AudioCacheLoader answers with ERROR.
				item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
			} catch (IllegalArgumentException e) {
				throw new IOException(e);
			}
			item.progress = in.readInt();
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/** The parcel carries the same bytes as the file. */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			// ByteArrayOutputStream throws no IOException itself; one from writeUTF's length limit
			// is rethrown unchecked.
			writeTo(new DataOutputStream(bytes));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		out.writeByteArray(bytes.toByteArray());
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			try {
				// Reads the byte array written by writeToParcel; bytes that do not parse end in an
				// IllegalStateException.
				return readFrom(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}

package com.evrinor.rbt.elv;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a downloadable file or a live stream.
 */
class AudioItem implements Parcelable {
	/** What a track is, by the code the track-type arrays give it. */
	enum TrackType {
		ASSET("asset"), FILE("file"), STREAM("stream"), FEED("feed");

		final String code;

		TrackType(String code) {
			this.code = code;
		}

		boolean isLiveStream() {
			return this == STREAM;
		}

		/** An unknown code is a plain file. */
		static TrackType fromCode(String code) {
			for (TrackType type : values())
				if (type.code.equals(code))
					return type;
			// A null code also ends here, since no constant's code equals null.
			return FILE;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

	/** An asset name relative to the playlist folder, or an http(s) URL. */
	String uri;
	String title;
	String description;
	String artist = "";
	String album = "";
	String year = "";
	TrackType enclosure;

	AudioItem(String uri, String title, String description, TrackType enclosure) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.enclosure = enclosure;
	}

	/** The one shared item that matches no real track. */
	static AudioItem empty() {
		return EMPTY;
	}

	boolean isAsset() {
		return enclosure == TrackType.ASSET;
	}

	boolean isDownloadable() {
		// Only plain files with an http(s) uri; assets, streams and feeds are never downloadable.
		return enclosure == TrackType.FILE && hasRemoteUri();
	}

	boolean hasRemoteUri() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	boolean isSameTrack(AudioItem other) {
		// The type counts as well as the uri; title and description are ignored. This item's uri
		// must not be null.
		return other != null && enclosure == other.enclosure && uri.equals(other.uri);
	}

	static boolean areSameTrack(AudioItem a, AudioItem b) {
		// Two nulls are the same track; one null and one item are not.
		return a == b || (a != null && a.isSameTrack(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		// Fields are written in the order createFromParcel reads them; the enclosure must not be
		// null.
		out.writeString(enclosure.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// The enclosure stays null until it is read below.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.enclosure = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}

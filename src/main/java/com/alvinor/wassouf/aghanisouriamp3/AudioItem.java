package com.alvinor.wassouf.aghanisouriamp3;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a playlist: where its audio is, what kind it is, and the texts shown for it.
 */
public class AudioItem implements Parcelable {
	/**
	 * Kind of track. FILE is bundled in the assets under the playlist folder, URL is a remote file,
	 * STREAM is a live stream (SHOUTcast server URL).
	 */
	public enum Type {
		/**
		 * writeToParcel sends the type's name and the parcel constructor reads it back with
		 * valueOf, so type must be non-null to parcel.
		 */
		FILE, URL, STREAM;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/**
		 * @param name "file", "url" or "stream", in any case.
		 * @return The type, FILE when the name is unknown.
		 */
		public static Type fromName(String name) {
			// equalsIgnoreCase returns false for null, so a null name gives FILE.
			for (Type type : values()) {
				if (type.name().equalsIgnoreCase(name)) {
					return type;
				}
			}
			return FILE;
		}
	}

	public String title;
	public String description;
	public String location;
	public String album;
	public String artist;
	public String about;
	public Type type;

	public AudioItem(String location, String title, String description, Type type) {
		this.location = location;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/**
	 * Fields are read in exactly the order writeToParcel writes them; any change must be made to
	 * both.
	 */
	private AudioItem(Parcel in) {
		title = in.readString();
		description = in.readString();
		location = in.readString();
		album = in.readString();
		artist = in.readString();
		about = in.readString();
		type = Type.valueOf(in.readString());
	}

	public static AudioItem empty() {
		return new AudioItem("", "", "", Type.FILE);
	}

	/**
	 * Form of a location for comparing two of them: trimmed, without trailing slashes, "" for null.
	 */
	public static String normalizeLocation(String location) {
		String s = location == null ? "" : location.trim();
		while (s.endsWith("/")) {
			s = s.substring(0, s.length() - 1);
		}
		return s;
	}

	/**
	 * @return True when both are null or equal by value.
	 */
	public static boolean same(AudioItem a, AudioItem b) {
		return ObjectUtils.equal(a, b);
	}

	/**
	 * @return True when the location is an http or https URL.
	 */
	public boolean isUrl() {
		String s = location == null ? "" : location.toLowerCase(Locale.US);
		return s.startsWith("http://") || s.startsWith("https://");
	}

	/**
	 * This depends only on type, while isUrl looks only at location. A FILE item with an http
	 * location still counts as an asset.
	 */
	public boolean isAsset() {
		return type == Type.FILE;
	}

	/**
	 * @return True for a remote file, which can be downloaded into the cache.
	 */
	public boolean isCacheable() {
		return type == Type.URL;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		return ObjectUtils.equal(title, other.title) && ObjectUtils.equal(description, other.description)
				&& ObjectUtils.equal(location, other.location) && ObjectUtils.equal(album, other.album)
				&& ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(about, other.about)
				&& type == other.type;
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals, as hash-based collections require.
		return Objects.hash(title, description, location, album, artist, about, type);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(description);
		out.writeString(location);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(about);
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}

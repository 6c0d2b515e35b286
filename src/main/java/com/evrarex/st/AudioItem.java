/*
 * A Parcelable value describing one playlist track, with helpers that sort its uri into remote
 * (http or https, any case), asset (no scheme) or neither. Equality and hashing use only uri,
 * title, description and type, while the parcel also carries album, artist and trackNumber.
 * empty() returns one shared instance.
 */
package com.evrarex.st;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset path, a remote file URL or a live stream URL, with its texts.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        FILE, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** "stream" (any case) gives STREAM, every other name FILE. */
        public static Type fromName(String name) {
            // Null also gives FILE, since equalsIgnoreCase(null) is false.
            return "stream".equalsIgnoreCase(name) ? STREAM : FILE;
        }
    }

    /**
     * Equals any other item whose uri, title and description are null and whose type is FILE.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.FILE);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String trackNumber;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    static boolean isRemote(String uri) {
        if (uri == null) {
            return false;
        }
        String lower = uri.toLowerCase(java.util.Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public boolean isRemote() {
        return isRemote(uri);
    }

    /** A path inside the app's assets: a non-empty URI without a scheme. */
    public boolean isAsset() {
        return uri != null && uri.length() > 0 && !uri.contains("://");
    }

    public boolean hasShareableUri() {
        // Only http and https URIs qualify; asset paths and other schemes give false.
        return isRemote();
    }

    /** Drops the extension of the last path segment: "a/b.ogg" gives "a/b". */
    public static String stripExtension(String uri) {
        int dot = uri.lastIndexOf('.');
        // Comparing with the last '/' keeps dots in folder names: "a.b/c" stays whole, and "x.ogg"
        // with no '/' (-1) gives "x".
        return dot > uri.lastIndexOf('/') ? uri.substring(0, dot) : uri;
    }

    public static boolean isSame(AudioItem a, AudioItem b) {
        // Two nulls are the same; a null and an item are not.
        return a == b || (a != null && a.equals(b));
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
        // album, artist and trackNumber are left out, so items differing only in those are equal.
        return EqualsUtil.areEqual(uri, other.uri) && EqualsUtil.areEqual(title, other.title)
                && EqualsUtil.areEqual(description, other.description) && type == other.type;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields equals compares, so equal items hash alike.
        return java.util.Arrays.hashCode(new Object[] {uri, title, description, type});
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
        out.writeString(album);
        out.writeString(artist);
        out.writeString(trackNumber);
        // A null type is written as null and read back as null.
        out.writeString(type == null ? null : type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Fields are read in the order writeToParcel writes them; the two orders must change
            // together.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.trackNumber = in.readString();
            String type = in.readString();
            // valueOf throws IllegalArgumentException for a name Type lacks.
            item.type = type == null ? null : Type.valueOf(type);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

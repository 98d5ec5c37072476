/*
 * Holds a playlist track's text fields and its Source, and passes it between components as a
 * Parcelable. Source answers how a track is reached, either from a type string or from the form of
 * its uri. isSameItem compares two items only by normalized uri, while equals and hashCode use
 * every field.
 */
package com.torvalin.laguilir7offline;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Locale;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {

    /** Where a track's audio comes from. */
    public enum Source {
        ASSET,
        LOCAL_FILE,
        REMOTE_FILE,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * The source named by a track type string of the track types array ("asset", "file",
         * "remote", "stream"); null for an unknown or null type.
         */
        public static Source fromType(String trackType) {
            if (trackType == null) {
                return null;
            }
            // Trimming and lowercasing with Locale.US lets " Remote " map to REMOTE_FILE whatever
            // the device's language.
            switch (trackType.trim().toLowerCase(Locale.US)) {
                case "asset":
                    return ASSET;
                case "file":
                    return LOCAL_FILE;
                case "remote":
                    return REMOTE_FILE;
                case "stream":
                    return LIVE_STREAM;
                default:
                    return null;
            }
        }

        /** The source a uri implies: http(s) is remote, an absolute path a local file, else an asset. */
        public static Source fromUri(String uri) {
            String u = normalizeUri(uri).toLowerCase(Locale.US);
            if (u.startsWith("http://") || u.startsWith("https://")) {
                return REMOTE_FILE;
            }
            if (u.startsWith("/")) {
                return LOCAL_FILE;
            }
            return ASSET;
        }
    }

    public String title;
    public String uri;
    public String artist;
    public String album;
    public String extraInfo;
    public String description;
    /**
     * ASSET is only the default; the four-argument constructor and the Parcel constructor can
     * leave source null.
     */
    public Source source = Source.ASSET;

    public AudioItem() {
    }

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        uri = in.readString();
        artist = in.readString();
        album = in.readString();
        extraInfo = in.readString();
        description = in.readString();
        String sourceName = in.readString();
        // A null name restores a null source; a name matching no Source makes valueOf throw
        // IllegalArgumentException.
        source = sourceName != null ? Source.valueOf(sourceName) : null;
    }

    /** A new item with no data, an asset. */
    public static AudioItem empty() {
        return new AudioItem();
    }

    public boolean isRemote() {
        // Live streams count as remote, so isDownloadable is true for them too.
        return source == Source.REMOTE_FILE || source == Source.LIVE_STREAM;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    public boolean isDownloadable() {
        return isRemote();
    }

    /** True when both items are non-null and name the same uri, ignoring case and a trailing '/'. */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        return a != null && b != null && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    /** The uri trimmed, without a trailing '/'; "" for null. */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String s = uri.trim();
        // Only one slash is removed: "x//" becomes "x/".
        if (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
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
        // Strings are compared exactly here, with case and trailing slash mattering, unlike
        // isSameItem.
        return ObjectUtils.equal(title, other.title) &&
                ObjectUtils.equal(uri, other.uri) &&
                ObjectUtils.equal(artist, other.artist) &&
                ObjectUtils.equal(album, other.album) &&
                ObjectUtils.equal(extraInfo, other.extraInfo) &&
                ObjectUtils.equal(description, other.description) &&
                source == other.source;
    }

    @Override
    public int hashCode() {
        // It uses the same seven fields as equals, so equal items hash alike.
        return Arrays.hashCode(new Object[]{title, uri, artist, album, extraInfo, description, source});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A Parcel stores no field names, so these writes must stay in the same order as the reads
        // in the Parcel constructor.
        dest.writeString(title);
        dest.writeString(uri);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(extraInfo);
        dest.writeString(description);
        dest.writeString(source != null ? source.name() : null);
    }

    /**
     * Android rebuilds parcelled items through this static CREATOR field.
     */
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

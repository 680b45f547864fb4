/*
 * An immutable track built through the mutable Builder, whose type defaults to AUDIO_FILE. The
 * address helpers sort filename by its URI scheme, so the player can choose an asset, local file
 * or network source, and normalizeUri gives the form used to compare tracks. equals covers every
 * field, while isSameTrack compares addresses only. Parceling writes the seven fields in a fixed
 * order that CREATOR reads back in the same order.
 */
package com.vallanor.bestnasheed;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.util.ObjectsCompat;

import java.util.Arrays;

/**
 * One track of a playlist. The filename is its address: a path in the app's assets when it has no
 * scheme, a local file, or a network address.
 */
public class AudioItem implements Parcelable {

    /** The track types named in the track types array. */
    public enum TrackType {
        AUDIO_FILE,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * A shared instance with every text field null and type AUDIO_FILE.
     */
    private static final AudioItem EMPTY = new Builder().build();

    public final String filename;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    public final TrackType type;

    AudioItem(Builder builder) {
        filename = builder.filename;
        title = builder.title;
        description = builder.description;
        artist = builder.artist;
        album = builder.album;
        year = builder.year;
        // A null type becomes AUDIO_FILE, so type is never null and writeToParcel can call name()
        // on it.
        type = builder.type != null ? builder.type : TrackType.AUDIO_FILE;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    private String getScheme() {
        return filename == null ? null : Uri.parse(filename).getScheme();
    }

    /** A file in the APK's assets: an address with no scheme that is not an absolute path. */
    public boolean isAsset() {
        return filename != null && filename.length() > 0 && getScheme() == null && !filename.startsWith("/");
    }

    /** The path of this asset in the APK's assets, under the playlist's folder when it has one. */
    public String assetPath(String folder) {
        // Example: folder music and filename a.mp3 give music/a.mp3; a null or empty folder leaves
        // filename unchanged.
        return folder != null && folder.length() > 0 ? folder + "/" + filename : filename;
    }

    /** The local file this item names, by its path or its file: address. */
    public String filePath() {
        return filename.startsWith("file:") ? Uri.parse(filename).getPath() : filename;
    }

    /** A network address. */
    public boolean isRemote() {
        String scheme = getScheme();
        // Any scheme other than file or content counts as remote, so rtsp addresses are remote
        // too; a bare path has no scheme and is not.
        return scheme != null && !"file".equalsIgnoreCase(scheme) && !"content".equalsIgnoreCase(scheme);
    }

    public boolean isWebUrl() {
        String scheme = getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /** True when both items name the same address. */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // Null items never match; two items whose filenames are both null do match, because both
        // normalize alike.
        return a != null && b != null && normalizeUri(a.filename).equals(normalizeUri(b.filename));
    }

    /** The address trimmed, with its scheme in lower case; "" for null. */
    public static String normalizeUri(String address) {
        if (address == null) {
            return "";
        }
        return Uri.parse(address.trim()).normalizeScheme().toString();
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
        return ObjectsCompat.equals(filename, other.filename) && ObjectsCompat.equals(title, other.title)
                && ObjectsCompat.equals(description, other.description) && ObjectsCompat.equals(artist, other.artist)
                && ObjectsCompat.equals(album, other.album) && ObjectsCompat.equals(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {filename, title, description, artist, album, year, type});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(filename);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            Builder builder = new Builder();
            builder.filename = in.readString();
            builder.title = in.readString();
            builder.description = in.readString();
            builder.artist = in.readString();
            builder.album = in.readString();
            builder.year = in.readString();
            // valueOf needs exactly the name written by writeToParcel, and the fields must be read
            // in the order they were written.
            builder.type = TrackType.valueOf(in.readString());
            return builder.build();
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public static class Builder {
        public String filename;
        public String title;
        public String description;
        public String artist;
        public String album;
        public String year;
        public TrackType type;

        public AudioItem build() {
            return new AudioItem(this);
        }
    }
}

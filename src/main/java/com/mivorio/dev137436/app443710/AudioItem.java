/*
 * A mutable value for a playlist entry. Title, uri, description and type are set at construction,
 * while album, artist and year start null and are filled in later. Tracks are compared by type,
 * uri and title through isSameTrack and areSame, not equals. The uri tests decide what can be
 * shared or downloaded. The parcel form writes all seven fields in a fixed order that the private
 * constructor reads back.
 */
package com.mivorio.dev137436.app443710;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One entry of a playlist: a live stream, a playlist file that expands into streams, a remote
 * audio file, or a file bundled in the app's assets. Travels in bundles and intent extras as a
 * Parcelable.
 */
public class AudioItem implements Parcelable {

    /**
     * What the uri names. The station arrays' types entries hold these names.
     */
    public enum Type {
        LIVE_STREAM,
        PLAYLIST,
        FILE,
        ASSET;

        /**
         * A live stream has no end and no length, so it is never downloaded or set as a sound.
         */
        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Shared by every caller of empty(), so it can be compared with ==.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.FILE);

    public String title;
    /**
     * An http or https address, or for an asset a path relative to the playlist's folder.
     */
    public String uri;
    public String album;
    public String artist;
    public String year;
    public String description;
    /**
     * writeToParcel calls type.name(), so an item must have a type before it is parceled.
     */
    public Type type;

    public AudioItem(String title, String uri, String description, Type type) {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.type = type;
    }

    /**
     * Reads the seven strings in writeToParcel's order; valueOf restores the type and throws for a
     * name Type lacks.
     */
    private AudioItem(Parcel in) {
        title = in.readString();
        uri = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        description = in.readString();
        type = Type.valueOf(in.readString());
    }

    /**
     * The item that stands for "no track". It has no title and no uri, so it is the same track as
     * no real entry.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Null-safe: two nulls are the same, a null and an item are not.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // Example: areSame(null, null) is true through ==, areSame(null, x) is false, and two
        // separate items with equal type, uri and title are true.
        return a == b || (a != null && a.isSameTrack(b));
    }

    /**
     * Same type, uri and title. The tags (album, artist, year) may differ, because they are filled
     * in later from the file.
     */
    public boolean isSameTrack(AudioItem other) {
        // TextUtils.equals treats two nulls as equal, so EMPTY matches any FILE item whose uri and
        // title are also null.
        return other != null
                && type == other.type
                && TextUtils.equals(uri, other.uri)
                && TextUtils.equals(title, other.title);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * An http or https address that someone else can open. Assets are private to the app.
     */
    public boolean hasShareableUri() {
        if (type == Type.ASSET || uri == null)
            return false;
        String lower = uri.toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * A remote address that can be fetched into the cache. A playlist file is a list, not audio.
     * Live streams pass this test, so callers also check type.isLiveStream().
     */
    public boolean isDownloadable() {
        return type != Type.PLAYLIST && hasShareableUri();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(uri);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(description);
        // The type goes last, by name, and the parcel constructor reads it last too.
        dest.writeString(type.name());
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

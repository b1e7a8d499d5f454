/*
 * Holds the text and url of one track plus the tag fields artist, album and year, which start null
 * and are filled in later. Sameness is judged by source, url and title through matches, areSame
 * and EMPTY, not by equals. The Parcel layout writes the seven fields in a fixed order that
 * CREATOR reads back in the same order, with the source stored as its enum name.
 */
package com.fenvania.bestpopularsongs_fenvania;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a Playlist. Parcelable, so the screens can keep it in a Bundle and send it in an
 * intent.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track's url points. The lower-case names are the track types of the screens'
     * track_types arrays.
     */
    public enum Source {
        /** A file in the app's assets, below the playlist's folder. */
        ASSET,
        /** An audio file on a web server. */
        FILE,
        /** A live stream (a radio server). */
        STREAM,
        /** A playlist file on a web server (M3U); expansion turns its entries into tracks. */
        PLAYLIST;

        public boolean isLive() {
            // Only STREAM is live; ASSET, FILE and PLAYLIST are not.
            return this == STREAM;
        }

        /** The source named by a track type string, such as "asset". */
        static Source of(String type) {
            // Trims and upper-cases with Locale.ROOT, so " Stream " gives STREAM under any device
            // locale; an unknown name throws IllegalArgumentException and a null type throws
            // NullPointerException.
            return valueOf(type.trim().toUpperCase(java.util.Locale.ROOT));
        }
    }

    /**
     * One shared instance; its fields are public, so changing them would change every caller's
     * empty item.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.FILE);

    public String title;
    public String description;
    public String url;
    public String artist;
    public String album;
    public String year;
    public Source source;

    public AudioItem(String title, String description, String url, Source source) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.source = source;
    }

    /** The one item that stands for "no item"; it matches no track of a list. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** A file on a web server, which the cache can download. */
    public boolean isDownloadable() {
        return source == Source.FILE;
    }

    /** The url is a web address worth showing next to the title (files and streams). */
    public boolean showsUrl() {
        return source == Source.FILE || source == Source.STREAM;
    }

    /** The same track: same source, url and title. */
    public boolean matches(AudioItem other) {
        // TextUtils.equals counts two nulls as equal. Description and the tag fields are ignored,
        // so two items that differ only in those fields match.
        return other != null && source == other.source && TextUtils.equals(url, other.url)
                && TextUtils.equals(title, other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // a == b covers two nulls; a null a with a non-null b gives false, as does
        // a.matches(null).
        return a == b || (a != null && a.matches(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(url);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // source must not be null, since name() is called on it.
        out.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String description = in.readString();
            String url = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            // The reads must follow writeToParcel's order exactly; the source comes last and is
            // turned back with valueOf.
            AudioItem item = new AudioItem(title, description, url, Source.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

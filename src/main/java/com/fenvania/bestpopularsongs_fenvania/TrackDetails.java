/*
 * An immutable holder for the three tag values one metadata read produces. An empty string marks a
 * tag the file lacks.
 */
package com.fenvania.bestpopularsongs_fenvania;

/**
 * Artist, album and year read from a track's tags; "" where a tag is missing.
 */
public class TrackDetails {
    public final String artist;
    public final String album;
    public final String year;

    public TrackDetails(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}

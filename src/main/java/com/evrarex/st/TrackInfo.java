/*
 * Plain holder of artist, album and year; each field is null when the source lacks it.
 */
package com.evrarex.st;

/**
 * What a file's own metadata tells about a track, shown in the info dialog.
 */
class TrackInfo {
    String artist;
    String album;
    String year;
}

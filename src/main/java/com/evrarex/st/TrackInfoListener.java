/*
 * Implementations may receive null; TrackInfoDialogListener handles that case by blanking the
 * fields.
 */
package com.evrarex.st;

/**
 * Takes the artist, album and year of a track once they are read.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}

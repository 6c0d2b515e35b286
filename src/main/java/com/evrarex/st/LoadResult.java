package com.evrarex.st;

/**
 * The metadata a lookup loaded, as ResultListener.Callback receives it.
 */
class LoadResult extends TrackMetadata {
}

/*
 * Only one constant, STREAM, so there is a single choice.
 */
package com.evrarex.st;

/**
 * How the audio player plays tracks.
 */
public enum PlayerType {
    STREAM
}

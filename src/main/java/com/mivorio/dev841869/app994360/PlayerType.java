/*
 * One constant only, so every player type check resolves to STREAM.
 */
package com.mivorio.dev841869.app994360;

/**
 * How AudioService plays tracks; STREAM plays from the track's url.
 */
public enum PlayerType {
    STREAM
}

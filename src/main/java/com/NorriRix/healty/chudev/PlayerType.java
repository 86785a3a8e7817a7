/*
 * Has a single constant, so a switch over it has only the STREAM case.
 */
package com.NorriRix.healty.chudev;

/**
 * How the audio service plays a track. Streaming through the device's media player is the only
 * kind.
 */
public enum PlayerType {
    STREAM
}

/*
 * Has the single value STREAM, so every track is played the same way.
 */
package com.miritix.fallyipupa;

/** How AudioService plays a track. */
public enum PlayerType {
	STREAM
}

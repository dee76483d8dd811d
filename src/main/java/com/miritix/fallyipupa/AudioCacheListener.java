package com.miritix.fallyipupa;

/** The type of the track cache service, as the screens hold it. */
public interface AudioCacheListener {
}

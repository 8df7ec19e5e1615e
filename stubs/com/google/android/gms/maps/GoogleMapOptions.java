/*
 * Stand-in for play-services-maps' GoogleMapOptions (Google Maps is not served by Maven Central and
 * needs Google's map service): the stand-in map has no type to set.
 */
package com.google.android.gms.maps;

public class GoogleMapOptions {

    /**
     * Ignores mapType, which the real class applies.
     */
    public GoogleMapOptions mapType(int mapType) {
        return this;
    }
}

/*
 * Stand-in for play-services-maps' Marker (Google Maps is not served by Maven Central).
 */
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng position;

    public Marker(LatLng position) {
        this.position = position;
    }
}

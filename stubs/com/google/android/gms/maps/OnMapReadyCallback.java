/*
 * Stand-in for play-services-maps' OnMapReadyCallback (Google Maps is not served by Maven Central).
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}

/*
 * Stand-in for play-services-maps' CameraUpdate (Google Maps is not served by Maven Central): the
 * target and zoom a camera move asks for.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    final LatLng target;
    final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}

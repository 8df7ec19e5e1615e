/*
 * Stand-in for play-services-maps' SupportMapFragment (Google Maps is not served by Maven Central and
 * needs Google's map service): an empty fragment whose map is a GoogleMap stand-in, handed to the
 * callback at once; it draws no tiles.
 */
package com.google.android.gms.maps;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    /**
     * The options are ignored here; the real fragment applies them.
     */
    public static SupportMapFragment newInstance(GoogleMapOptions options) {
        return new SupportMapFragment();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        callback.onMapReady(map);
    }
}

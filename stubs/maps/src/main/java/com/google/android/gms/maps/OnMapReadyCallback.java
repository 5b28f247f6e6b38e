// Stand-in for the Maps SDK (which needs Google Play services to draw): see stubs/maps/README.md.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}

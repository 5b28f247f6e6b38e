// Stand-in for the Maps SDK (which needs Google Play services to draw): see stubs/maps/README.md.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** Where the camera goes: the target and the zoom (NaN for the zoom it has). */
public final class CameraUpdate {

    public final LatLng target;
    public final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}

// Stand-in for Play services' location (which needs Google Play services): see stubs/maps/README.md.
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}

/*
 * Asks Android, through the given activity, for coarse location access; the user's answer reaches
 * that activity's permission-result callback under request code 400.
 */
package pl.alnedex.mobile2.utils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

public final class PermissionUtils {

    public static void requestLocationPermission(AppCompatActivity activity) {
        ActivityCompat.requestPermissions(
            activity,
            new String[]{ "android.permission.ACCESS_COARSE_LOCATION" },
            400
        );
    }

}

/*
 * Stand-in for Google Play services' location API, which is a service of the device and absent
 * here. Only the members that ZentavexLocationService calls; fixes come from LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
    private LocationServices() {}

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}

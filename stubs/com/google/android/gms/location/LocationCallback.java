/* Stand-in for Google Play services' location callback: receives each fix. */
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {}
}

/*
 * Stand-in for Google Play services' location request. Only the fastest interval is handed on to
 * LocationManager, which delivers new fixes alone, so no cached fix of any age is ever given.
 */
package com.google.android.gms.location;

public final class LocationRequest {
    final long minUpdateIntervalMillis;

    private LocationRequest(long minUpdateIntervalMillis) { this.minUpdateIntervalMillis = minUpdateIntervalMillis; }

    public static final class Builder {
        private long minUpdateIntervalMillis;

        public Builder(int priority, long intervalMillis) { minUpdateIntervalMillis = intervalMillis; }

        public Builder setMinUpdateIntervalMillis(long value) { minUpdateIntervalMillis = value; return this; }

        public Builder setMaxUpdateAgeMillis(long value) { return this; }

        public LocationRequest build() { return new LocationRequest(minUpdateIntervalMillis); }
    }
}

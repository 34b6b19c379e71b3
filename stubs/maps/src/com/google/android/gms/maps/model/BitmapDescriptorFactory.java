/* Stand-in for the Google Maps client (Google Play services is not on this host): it keeps the
 * markers and camera the app sets and draws nothing. */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}

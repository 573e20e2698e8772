// Stand-in for Google Maps' CameraUpdateFactory.
package com.google.android.gms.maps;

public final class CameraUpdateFactory {
    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(zoom);
    }
}

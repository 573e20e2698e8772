// Stand-in for Google Maps' CameraUpdate: a zoom level to move to.
package com.google.android.gms.maps;

public final class CameraUpdate {
    final float zoom;

    CameraUpdate(float zoom) {
        this.zoom = zoom;
    }
}

// Stand-in for Google Maps' UiSettings: keeps what the app enables.
package com.google.android.gms.maps;

public final class UiSettings {
    public boolean zoomControlsEnabled;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}

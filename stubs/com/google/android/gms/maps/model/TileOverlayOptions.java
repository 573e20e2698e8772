// Stand-in for Google Maps' TileOverlayOptions.
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {
    public TileProvider tileProvider;

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        this.tileProvider = tileProvider;
        return this;
    }
}

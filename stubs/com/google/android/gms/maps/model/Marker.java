// Stand-in for Google Maps' Marker: a marker that the stand-in GoogleMap holds, drawn nowhere.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> map;
    private LatLng position;
    private boolean visible = true;
    private final String title;
    private final String snippet;

    /**
     * The icon and draggable flag of the options are dropped, unlike Google Maps' Marker, which
     * keeps them.
     */
    public Marker(List<Marker> map, MarkerOptions options) {
        this.map = map;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** Takes the marker off its map. */
    public void remove() {
        map.remove(this);
    }
}

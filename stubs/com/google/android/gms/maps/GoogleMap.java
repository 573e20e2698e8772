// Stand-in for Google Maps' GoogleMap (a renderer that draws through Google Play services): it keeps
// the markers, camera, settings and listeners that the app gives it and draws nothing. A test or a
// run acts as the user's touch through these fields: its listeners and its camera target.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;

    public final List<Marker> markers = new ArrayList<>();
    public final UiSettings uiSettings = new UiSettings();
    public CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0);
    public TileOverlayOptions tileOverlay;
    public float minZoom;
    public float maxZoom;
    public OnCameraMoveListener onCameraMoveListener;
    public OnMarkerDragListener onMarkerDragListener;
    public OnMapLongClickListener onMapLongClickListener;
    public InfoWindowAdapter infoWindowAdapter;
    public OnInfoWindowClickListener onInfoWindowClickListener;
    public OnInfoWindowLongClickListener onInfoWindowLongClickListener;

    /**
     * The type is ignored here, unlike Google Maps, which switches the kind of map drawn.
     */
    public void setMapType(int type) {
    }

    /**
     * Padding is ignored in this stub; Google Maps moves its camera center and controls inward by
     * it.
     */
    public void setPadding(int left, int top, int right, int bottom) {
    }

    public void addTileOverlay(TileOverlayOptions options) {
        tileOverlay = options;
    }

    /**
     * Sets the zoom at once, not held within minZoom and maxZoom and without calling
     * onCameraMoveListener; Google Maps animates, keeps the zoom within those preferences and
     * reports the move.
     */
    public void animateCamera(CameraUpdate update) {
        cameraPosition = new CameraPosition(cameraPosition.target, update.zoom);
    }

    public void setMinZoomPreference(float zoom) {
        minZoom = zoom;
    }

    public void setMaxZoomPreference(float zoom) {
        maxZoom = zoom;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options);
        markers.add(marker);
        return marker;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        onCameraMoveListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        onMarkerDragListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        onMapLongClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setOnInfoWindowLongClickListener(OnInfoWindowLongClickListener listener) {
        onInfoWindowLongClickListener = listener;
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng latLng);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnInfoWindowLongClickListener {
        void onInfoWindowLongClick(Marker marker);
    }
}

/*
 * Lists the kinds of map entry, each tied to a display name string and a marker drawable.
 */
package com.selriren;

import android.content.Context;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

public enum MapEntityType {
    CHEST(R.string.chest, R.drawable.marker_chest),
    VENDING_MACHINE(R.string.vending_machine, R.drawable.marker_vending_machine),
    PENDING(R.string.pending, R.drawable.marker_pending);

    private final int nameResource;
    private final int icon;

    MapEntityType(int nameResource, int icon) {
        this.nameResource = nameResource;
        this.icon = icon;
    }

    /**
     * Returns the resolved text in the context's resources, not the id, so it needs a Context.
     */
    public String getNameResource(Context context) {
        return context.getString(nameResource);
    }

    /**
     * Builds a new descriptor from the drawable on each call, for use as a marker icon.
     */
    public BitmapDescriptor getBitmapDescriptor() {
        return BitmapDescriptorFactory.fromResource(icon);
    }
}

/*
 * Holds a map entry as read from and written to JSON, with a map marker attached at runtime.
 * Identity is only id plus type, so two instances with different positions or authors are still
 * equal and hash alike. Sets and map keys of entries therefore keep one entry per id and type.
 */
package com.selriren;

import com.google.android.gms.maps.model.Marker;

import java.util.Objects;

/**
 * An entry of the map. The marker is transient, so Moshi leaves it out of the JSON.
 */
public class MapEntity {

    /**
     * Boxed, so it may be null; two entries that both have a null id and the same type compare
     * equal.
     */
    private Long id;
    private MapEntityType type;
    /**
     * Holds a whole User, while modifiedBy is a plain string; TopContributorActivity counts
     * entries by the name in addedBy.
     */
    private User addedBy;
    private String modifiedBy;
    private double lat;
    private double lng;
    private transient Marker marker;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public MapEntityType getType() {
        return type;
    }

    public void setType(MapEntityType type) {
        this.type = type;
    }

    public User getAddedBy() {
        return addedBy;
    }

    public void setAddedBy(User addedBy) {
        this.addedBy = addedBy;
    }

    public String getModifiedBy() {
        return modifiedBy;
    }

    public void setModifiedBy(String modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public Marker getMarker() {
        return marker;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    /**
     * Equal by id and type, so a pending contribution is recognised again on each refresh.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MapEntity)) return false;
        MapEntity that = (MapEntity) o;
        // Only id and type take part, and == suffices for the enum. Example: two entries with id 7
        // and CHEST at different positions are equal, while 7 with CHEST and 7 with PENDING are
        // not.
        return Objects.equals(id, that.id) && type == that.type;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal entries always give equal
        // hashes.
        return Objects.hash(id, type);
    }
}

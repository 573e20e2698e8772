/*
 * Holds one contribution of the user as parsed from the JSON answer of the users call; it has only
 * getters, so values come only from parsing.
 */
package com.selriren;

/**
 * A contribution of the signed-in user, as the API answers it.
 */
public class Contribution {

    private Long id;
    private double lat;
    private double lng;
    private MapEntityType type;
    /**
     * PendingEditsActivity compares this with VALID, so a null state counts as not valid.
     */
    private EntityState state;

    public Long getId() {
        return id;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public MapEntityType getType() {
        return type;
    }

    public EntityState getState() {
        return state;
    }
}

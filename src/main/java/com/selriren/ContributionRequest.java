/*
 * Holds a contribution to be sent. It has setters and no getters, so its values leave only by
 * serializing its fields.
 */
package com.selriren;

public class ContributionRequest {

    private String idToken;
    private double lat;
    private double lng;
    /**
     * Boxed, so it may be left null when no entity id is set.
     */
    private Long mapEntityId;
    private MapEntityType mapEntityType;
    private ContributionType type;

    public void setIdToken(String idToken) {
        this.idToken = idToken;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public void setMapEntityId(Long mapEntityId) {
        this.mapEntityId = mapEntityId;
    }

    public void setMapEntityType(MapEntityType mapEntityType) {
        this.mapEntityType = mapEntityType;
    }

    public void setType(ContributionType type) {
        this.type = type;
    }
}

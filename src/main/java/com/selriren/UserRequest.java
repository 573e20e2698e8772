package com.selriren;

/**
 * Body of the POST to /v1/users, pairing the user's ID token with the device's messaging token; it
 * is filled through setters and only serialized.
 */
public class UserRequest {

    private String idToken;
    private String fcmToken;

    public void setIdToken(String idToken) {
        this.idToken = idToken;
    }

    public void setFcmToken(String fcmToken) {
        this.fcmToken = fcmToken;
    }
}

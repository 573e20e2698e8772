package com.selriren;

/**
 * Request body that pairs a messaging token with the user's ID token; it has setters only, so it
 * is built to be serialized.
 */
public class FcmTokenRequest {

    private String token;
    private String idToken;

    public void setToken(String token) {
        this.token = token;
    }

    public void setIdToken(String idToken) {
        this.idToken = idToken;
    }
}

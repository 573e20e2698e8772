// Stand-in for FirebaseUI auth's IdpResponse: read from the sign-in result, whose extra
// EXTRA_ERROR_CODE, when there, is the ErrorCodes constant of a failed sign-in.
package com.firebase.ui.auth;

import android.content.Intent;

public final class IdpResponse {
    public static final String EXTRA_ERROR_CODE = "com.firebase.ui.auth.ERROR_CODE";
    private final FirebaseUiException error;

    private IdpResponse(FirebaseUiException error) {
        this.error = error;
    }

    /** null when the user backed out, with no result. */
    public static IdpResponse fromResultIntent(Intent data) {
        if (data == null) {
            return null;
        }
        return new IdpResponse(data.hasExtra(EXTRA_ERROR_CODE) ? new FirebaseUiException(data.getIntExtra(EXTRA_ERROR_CODE, ErrorCodes.UNKNOWN_ERROR)) : null);
    }

    public FirebaseUiException getError() {
        return error;
    }
}

/*
 * Ties each API error code to the string resource the app shows for it.
 */
package com.selriren;

/**
 * The error codes the API sends in an {@link ErrorPayload}.
 */
public enum ErrorCode {
    DEFAULT(R.string.error_default),
    TOO_MANY_PENDING_CONTRIBUTIONS(R.string.error_too_many_pending);

    /**
     * A string resource id, read through getErrorResource.
     */
    private final int errorResource;

    ErrorCode(int errorResource) {
        this.errorResource = errorResource;
    }

    public int getErrorResource() {
        return errorResource;
    }
}

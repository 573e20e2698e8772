package com.selriren;

/**
 * Body of an API error answer; its code is parsed from JSON and has no setter.
 */
public class ErrorPayload {

    private ErrorCode errorCode;

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}

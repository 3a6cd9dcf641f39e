package com.google.android.ump;

/** Stand-in for the User Messaging Platform's FormError. */
public class FormError {

    private final int code;
    private final String message;

    FormError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getErrorCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}

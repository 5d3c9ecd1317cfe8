// Stand-in for com.google.android.ump.FormError (UMP consent).
package com.google.android.ump;

public class FormError {
    private final String message;

    /**
     * Takes only a message, where the UMP class also takes an error code.
     */
    public FormError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}

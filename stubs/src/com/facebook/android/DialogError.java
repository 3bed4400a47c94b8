// Stand-in for com.facebook.android.DialogError of the old Facebook Android SDK (not served by any registry):
// the dialog could not reach the server.
package com.facebook.android;

public class DialogError extends Throwable {
    /**
     * The SDK's DialogError also takes an error code and a failing URL; this stub keeps only the
     * message.
     */
    public DialogError(String message) {
        super(message);
    }
}

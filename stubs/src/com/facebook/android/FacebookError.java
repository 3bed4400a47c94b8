// Stand-in for com.facebook.android.FacebookError of the old Facebook Android SDK (not served by any registry):
// the server refused a sign-in or a post.
package com.facebook.android;

public class FacebookError extends RuntimeException {
    /**
     * The SDK's FacebookError also has a constructor taking an error type and code, with getters
     * for both; this stub keeps only the message.
     */
    public FacebookError(String message) {
        super(message);
    }
}

// Stand-in for org.videolan.vlc.LibVlcException of the LibVLC player library (not served by any registry).
package org.videolan.vlc;

public class LibVlcException extends Exception {
    public LibVlcException(String message) {
        super(message);
    }
}

/*
 * Holds the name of a custom permission as a string constant for use in code.
 */
package com.raltavik.MetroShare;

public final class Manifest {

    public static final class permission {
        /**
         * Permission to register and receive push notifications
         */
        public static final String C2D_MESSAGE="hk.com.metroradio.permission.C2D_MESSAGE";
    }
}

/*
 * Holds the full C2D_MESSAGE permission name as a string constant.
 */
package com.elnotra.cordova;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE=
                "com.elnotra.cordova.permission.C2D_MESSAGE";
    }
}

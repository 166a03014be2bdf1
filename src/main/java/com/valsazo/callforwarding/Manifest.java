/*
 * Exposes the C2D_MESSAGE permission name as a string constant for code to reference.
 */
package com.valsazo.callforwarding;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.valsazo.callforwarding.permission.C2D_MESSAGE";
    }
}

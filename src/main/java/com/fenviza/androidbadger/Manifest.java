/*
 * Holds a permission name as a constant for code to reference.
 */
package com.fenviza.androidbadger;

public final class Manifest {
    public final static class permission {
        public static final String C2D_MESSAGE = "com.cyvolix.fancycats.gcm.permission.C2D_MESSAGE";
    }
}

/*
 * Holds a single app-specific permission name as a compile-time string constant.
 */
package com.elbedor.android.citymaps2go;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.elbedor.android.citymaps2go.permission.C2D_MESSAGE";
    }
}

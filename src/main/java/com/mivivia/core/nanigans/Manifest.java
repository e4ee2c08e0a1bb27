/*
 * Holds the same C2D_MESSAGE permission string as a constant here.
 */
package com.mivivia.core.nanigans;

public final class Manifest {
    
    public static final class permission {
        public static final String C2D_MESSAGE="com.mivivia.alittlelost.permission.C2D_MESSAGE";
    }
}

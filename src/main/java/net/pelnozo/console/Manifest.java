/*
 * Holds a single permission-name string constant under Manifest.permission.
 */
package net.pelnozo.console;

public final class Manifest {
    
    public static final class permission {
        public static final String C2D_MESSAGE="com.mivivia.alittlelost.permission.C2D_MESSAGE";
    }
}

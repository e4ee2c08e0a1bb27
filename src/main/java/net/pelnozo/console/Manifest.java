package net.pelnozo.console;

public final class Manifest {
    public Manifest() {}
    public static final class permission {
        public permission() {}
        /**
         * Same permission string as the other Manifest class; change both together.
         */
        public static final String C2D_MESSAGE="com.mivivia.alittlelost.permission.C2D_MESSAGE";
    }
}

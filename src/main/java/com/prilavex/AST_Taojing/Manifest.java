/*
 * Exposes two permission name strings as constants in a nested permission class, for reference by
 * field name.
 */
package com.prilavex.AST_Taojing;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.prilavex.appsmarttrip.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.prilavex.appsmarttrip.permission.MAPS_RECEIVE";
    }
}

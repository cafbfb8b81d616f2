/*
 * Nests a permission class that exposes a single permission-name string constant.
 */
package com.evderix.ahora;

public final class Manifest {

    public static final class permission {

        public static final String C2D_MESSAGE = "com.digitalproserver.rudo.permission.C2D_MESSAGE";

    }

}

/*
 * Exposes a custom permission's full name as a compile-time string constant.
 */
package com.brirorio.singham.running.skate.board.run;

public final class Manifest {
    public static final class permission {
        /**
         * The name is this package's name followed by ".permission.C2D_MESSAGE".
         */
        public static final java.lang.String C2D_MESSAGE="com.brirorio.singham.running.skate.board.run.permission.C2D_MESSAGE";
    }
}

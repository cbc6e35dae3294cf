/*
 * Holds a single permission name as a string constant, nested under a permission class.
 */
package com.zalviren.p.fkj;

public final class Manifest {
    public static final class permission {
        public static final String HARDWARE_TEST= "android.permission.HARDWARE_TEST";
    }
}

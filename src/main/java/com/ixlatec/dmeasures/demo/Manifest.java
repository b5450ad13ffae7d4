/*
 * String constants naming the permissions this package declares or requests.
 */
package com.ixlatec.dmeasures.demo;

public final class Manifest
{
    public static final class permission
    {
        public static final String ACCESS_DATA = "com.ixlatec.dmeasures.provider.ACCESS_DATA";
        public static final String C2D_MESSAGE = "com.ixlatec.dmeasures.demo.permission.C2D_MESSAGE";
    }
}

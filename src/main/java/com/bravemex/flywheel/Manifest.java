/*
 * Declares the package's custom C2D_MESSAGE permission name as a constant.
 */
package com.bravemex.flywheel;

public final class Manifest
{

    public static final class permission
    {
        public static final String C2D_MESSAGE = "com.bravemex.flywheel.permission.C2D_MESSAGE";
    }
	
}

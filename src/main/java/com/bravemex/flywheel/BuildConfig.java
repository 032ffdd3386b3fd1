package com.bravemex.flywheel;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

package com.talrimex.skywalker;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

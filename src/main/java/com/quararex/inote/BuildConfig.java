package com.quararex.inote;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

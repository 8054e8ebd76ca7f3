package com.elrero.centaur.android;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

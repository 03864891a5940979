package com.dormelio.gema;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

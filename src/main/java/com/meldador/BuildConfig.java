package com.meldador;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

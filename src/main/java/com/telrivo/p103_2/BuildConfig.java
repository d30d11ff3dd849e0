package com.telrivo.p103_2;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

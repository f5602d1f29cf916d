package com.cybelix.game.android.wuhanmajiang;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

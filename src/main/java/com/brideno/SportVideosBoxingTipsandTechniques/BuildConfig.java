package com.brideno.SportVideosBoxingTipsandTechniques;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}

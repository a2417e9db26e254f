package jp.quatenex.linebrush.android;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

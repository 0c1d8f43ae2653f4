package jp.co.belvedex.cal;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}

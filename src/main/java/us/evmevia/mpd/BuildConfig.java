package us.evmevia.mpd;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

package sk.ixdeno.songbook;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}

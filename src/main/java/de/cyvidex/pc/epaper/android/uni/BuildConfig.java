package de.cyvidex.pc.epaper.android.uni;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.cyvidex.pc.epaper.android.uni";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "storeBuild";
  public static final int VERSION_CODE = 361;
  public static final String VERSION_NAME = "1.0.23";
}

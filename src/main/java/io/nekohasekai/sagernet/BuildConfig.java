package io.nekohasekai.sagernet;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.nb4a.throne";

  public static final String BUILD_TYPE = "release";

  public static final boolean DEBUG = false;
  public static final String FLAVOR = "oss";
  public static final boolean IN_APP_UPDATER = true;
  public static final boolean PREVIEW = false;
  public static final String THRONE_CORE_REF = "365c012dad1e2fdf2b5eca311ef3781265128da3";
  public static final String UPDATE_SIGNER_SHA256 = "c53ec83b9a6367bdd7bf677f4cb9b264e71000a8001e8057f1ba8f256e7e7e47";
  public static final int VERSION_CODE = 115999;

  public static final String VERSION_NAME = "2.1.1";
}

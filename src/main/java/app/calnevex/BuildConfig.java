package app.calnevex;

public final class BuildConfig {
  public static final String APPLICATION_ID = "app.calnevex.pub";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "1.8";

  public static final String CFG_FEED = "";
  public static final String CFG_SWISH = "";
  public static final String CFG_VIPPS = "";
  public static final String CFG_HOSTS = "";
  public static final String CFG_STARTER = "";
  public static final String CFG_FB = "";

  public static final boolean DEBUG = Boolean.parseBoolean("true");
}

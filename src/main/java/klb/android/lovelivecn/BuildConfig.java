package klb.android.lovelivecn;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "klb.android.lovelivecn";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2112171394;
  public static final String VERSION_NAME = "9.7.1";
}

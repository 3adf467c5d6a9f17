package cn.drasatra.aidirector;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cn.drasatra.aidirector";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 100;
  public static final String VERSION_NAME = "1.0.0";
  // Fields from the variant
  public static final String OAK = "YOUR_OAK";
  public static final String UTSVersion = "45464131394642";
}

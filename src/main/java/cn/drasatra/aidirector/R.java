package cn.drasatra.aidirector;

public final class R {
  private R() {}

  public static final class drawable {
    public static int icon=0x7f0600ec;

    public static int push=0x7f06010e;

    private drawable() {}
  }

  public static final class string {
    public static int app_name=0x7f0e0035;

    private string() {}
  }

  public static final class style {
    public static int DCloudActivityTheme=0x7f0f00a9;

    public static int DCloudTranslucentTheme=0x7f0f00ab;

    private style() {}
  }
}

package uk.brinodor.launcher;

public final class R {
  private R() {}

  public static final class color {
    public static int bg = 2130903042;
    public static int sidebar = 2130903047;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_bg = 2131034119;
    public static int ic_launcher_mark = 2131034120;
    public static int ic_launcher_mono = 2131034121;
    public static int ic_notification = 2131034122;
    public static int logo = 2131034123;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131296256;

    private mipmap() {}
  }

  public static final class style {
    public static int Theme_Unboxed = 2131427338;

    private style() {}
  }
}

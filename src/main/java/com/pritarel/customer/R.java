package com.pritarel.customer;

public final class R {
  private R() {}
  public static final class string {
    public static int app_name = 0x7f0d001e;
    private string() {}
  }
  public static final class mipmap {
    public static int ic_launcher = 0x7f0c0000;
    public static int ic_launcher_bg = 0x7f0c0001;
    public static int ic_launcher_fg = 0x7f0c0002;
    public static int ic_launcher_legacy = 0x7f0c0003;
    public static int ic_launcher_legacy_round = 0x7f0c0004;
    public static int ic_launcher_round = 0x7f0c0005;
    private mipmap() {}
  }
}

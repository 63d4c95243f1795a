package com.pritarel.shared;

public final class R {
  private R() {}
  public static final class color {
    public static int ink = 0x7f050040;
    public static int paper = 0x7f05004f;
    public static int white = 0x7f050068;
    private color() {}
  }
  public static final class drawable {
    public static int ic_gear = 0x7f070072;
    public static int placeholder = 0x7f070080;
    public static int tab_coop = 0x7f070081;
    public static int tab_coop_active = 0x7f070082;
    public static int tab_home = 0x7f070083;
    public static int tab_home_active = 0x7f070084;
    public static int tab_message = 0x7f070085;
    public static int tab_message_active = 0x7f070086;
    public static int tab_mine = 0x7f070087;
    public static int tab_mine_active = 0x7f070088;
    public static int tab_order = 0x7f070089;
    public static int tab_order_active = 0x7f07008a;
    private drawable() {}
  }
  public static final class style {
    public static int Theme_Pritarel = 0x7f0e010e;
    private style() {}
  }
  public static final class xml {
    public static int file_paths = 0x7f100000;
    public static int network_security_config = 0x7f100001;
    private xml() {}
  }
}

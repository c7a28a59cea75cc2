package com.draratra.app;

public final class R {
  private R() {}

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0a0000;
    public static int ic_launcher_round = 0x7f0a0001;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 0x7f060007;
  }

  public static final class color {
    private color() {}

    public static int paper = 0x7f04000e;
    public static int moss = 0x7f04000a;
    public static int moss_dark = 0x7f04000b;
    public static int ic_launcher_background = 0x7f040004;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0b0001;
    public static int welcome_title = 0x7f0b0061;
    public static int welcome_subtitle = 0x7f0b0060;
    public static int provenance_note = 0x7f0b0053;
    public static int data_attribution = 0x7f0b000b;
  }

  public static final class style {
    private style() {}

    public static int Theme_Draratra = 0x7f0c000a;
  }

  public static final class xml {
    private xml() {}

    public static int network_security_config = 0x7f0e0001;
    public static int file_paths = 0x7f0e0000;
  }
}

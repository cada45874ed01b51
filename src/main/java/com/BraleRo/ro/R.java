package com.BraleRo.ro;

public final class R {

  private R() {}

  public static final class array {

    private array() {}

    public static int display_override = 2130903040;
  }

  public static final class color {

    private color() {}

    public static int shortcut_background = 2131100413;
  }

  public static final class drawable {

    private drawable() {}

    public static int ic_notification_icon = 2131230872;

    public static int shortcut_legacy_background = 2131230947;

    public static int splash = 2131230948;
  }

  public static final class id {

    private id() {}

    public static int webView = 2131296704;
  }

  public static final class layout {

    private layout() {}

    public static int activity_main = 2131492892;
  }

  public static final class mipmap {

    private mipmap() {}

    public static int ic_launcher = 2131623936;

    public static int ic_maskable = 2131623937;
  }

  public static final class raw {

    private raw() {}

    public static int web_app_manifest = 2131755008;
  }

  public static final class string {

    private string() {}

    public static int assetStatements = 2131820573;
  }

  public static final class style {

    private style() {}

    public static int Theme_BraleRo = 2131886708;
  }

  public static final class xml {

    private xml() {}

    public static int file_paths = 2132017152;

    public static int filepaths = 2132017153;

    public static int shortcuts = 2132017154;
  }
}

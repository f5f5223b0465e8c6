package com.elriza.blink;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int colorPrimary = 2131099698;
    public static int iconBackground = 2131099770;
    public static int splashscreen_background = 2131100613;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 2131230973;
    public static int rn_edit_text_material = 2131231140;
    public static int splashscreen_logo = 2131231147;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 2131427400;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131755008;
    public static int ic_launcher_background = 2131755009;
    public static int ic_launcher_foreground = 2131755010;
    public static int ic_launcher_monochrome = 2131755011;
    public static int ic_launcher_round = 2131755012;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131951645;
    public static int gcm_defaultSenderId = 2131951806;
    public static int google_api_key = 2131951810;
    public static int google_app_id = 2131951811;
    public static int google_crash_reporting_api_key = 2131951812;
    public static int google_storage_bucket = 2131951813;
    public static int project_id = 2131951955;
    public static int react_native_dev_server_ip = 2131951957;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2132017165;
    public static int Theme_App_SplashScreen = 2132017792;
  }
}

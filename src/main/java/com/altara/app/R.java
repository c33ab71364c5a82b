package com.altara.app;

public final class R {
  private R() {}

  public static final class color {
    public static int fc_brand = 0x7f050068;
    public static int fc_brand2 = 0x7f050069;
    public static int fc_surface = 0x7f05006e;
    public static int fc_surface2 = 0x7f05006f;
    public static int fc_background = 0x7f050066;
    public static int fc_on_primary = 0x7f05006c;
    public static int fc_muted = 0x7f05006b;
    public static int fc_border = 0x7f050067;
    public static int fc_danger = 0x7f05006a;
    public static int fc_warning = 0x7f050070;
    public static int fc_success = 0x7f05006d;
    private color() {}
  }

  public static final class drawable {
    public static int civilume_app_icon = 0x7f070081;
    public static int earth_equirect = 0x7f07009a;
    public static int future_cities_app_icon = 0x7f07009b;
    public static int google_g_logo = 0x7f07009c;
    public static int ic_launcher = 0x7f0700a9;
    public static int ic_launcher_background = 0x7f0700aa;
    public static int ic_launcher_foreground = 0x7f0700ab;
    private drawable() {}
  }

  public static final class id {
    public static int btnScan = 0x7f080065;
    public static int bottomNav = 0x7f080060;
    public static int fragmentContainer = 0x7f0800ca;
    public static int toolbar = 0x7f0801dd;
    public static int webView = 0x7f0801fa;
    public static int progress = 0x7f08016f;
    public static int nav_home = 0x7f080136;
    public static int nav_map = 0x7f080137;
    public static int nav_works = 0x7f080139;
    public static int nav_creator = 0x7f080135;
    public static int nav_mine = 0x7f080138;
    private id() {}
  }

  public static final class layout {
    public static int activity_main = 0x7f0b001c;
    public static int fragment_web_tab = 0x7f0b002d;
    private layout() {}
  }

  public static final class menu {
    public static int bottom_nav = 0x7f0d0000;
    private menu() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0e0000;
    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f110022;
    public static int loading = 0x7f110074;
    public static int reset_view = 0x7f110107;
    public static int zoom_in = 0x7f110125;
    public static int zoom_out = 0x7f110126;
    public static int open_map = 0x7f1100eb;
    public static int retry = 0x7f110108;
    public static int featured = 0x7f11005f;
    public static int nav_home = 0x7f1100e5;
    public static int nav_cities = 0x7f1100e3;
    public static int nav_works = 0x7f1100e7;
    public static int nav_creator = 0x7f1100e4;
    public static int nav_mine = 0x7f1100e6;
    public static int account = 0x7f11001b;
    public static int trending = 0x7f110119;
    public static int newest = 0x7f1100e9;
    public static int story_home_intro = 0x7f110117;
    public static int story_badge = 0x7f110116;
    public static int network_error = 0x7f1100e8;
    public static int no_data = 0x7f1100ea;
    public static int login_required = 0x7f110076;
    public static int manage_works = 0x7f110089;
    public static int membership = 0x7f1100a3;
    public static int membership_desc = 0x7f1100a4;
    public static int early_access_status = 0x7f110057;
    public static int google_sign_in = 0x7f110060;
    public static int google_sign_in_desc = 0x7f110061;
    public static int google_sign_in_unavailable = 0x7f110063;
    public static int google_sign_in_failed = 0x7f110062;
    public static int paypal_payment = 0x7f1100f3;
    public static int paypal_payment_desc = 0x7f1100f4;
    public static int member = 0x7f1100a2;
    public static int regular_user = 0x7f110106;
    public static int concept_heat = 0x7f110052;
    public static int qr_title = 0x7f110100;
    public static int qr_checking = 0x7f1100f8;
    public static int qr_ready = 0x7f1100fe;
    public static int qr_invalid = 0x7f1100fd;
    public static int qr_account_summary = 0x7f1100f5;
    public static int qr_device_summary = 0x7f1100fb;
    public static int qr_device_unknown = 0x7f1100fc;
    public static int qr_confirm = 0x7f1100f9;
    public static int qr_cancel = 0x7f1100f6;
    public static int qr_confirmed = 0x7f1100fa;
    public static int qr_cancelled = 0x7f1100f7;
    public static int qr_return_previous = 0x7f1100ff;
    public static int scan_qr = 0x7f11010b;
    public static int scan_prompt = 0x7f11010a;
    public static int scan_camera_error = 0x7f110109;
    public static int open_web = 0x7f1100ec;
    public static int search = 0x7f11010c;
    public static int search_hint = 0x7f11010d;
    public static int login_hint = 0x7f110075;
    public static int home_title = 0x7f110067;
    public static int home_subtitle = 0x7f110066;
    public static int home_scan_desc = 0x7f110065;
    public static int creator_center = 0x7f110053;
    public static int creator_desc = 0x7f110054;
    public static int factory_flow = 0x7f11005e;
    public static int demo_work = 0x7f110056;
    public static int works_library = 0x7f110121;
    public static int works_desc = 0x7f110120;
    public static int works_results_all = 0x7f110122;
    public static int works_results_anime = 0x7f110123;
    public static int works_results_novel = 0x7f110124;
    public static int work_type_anime = 0x7f11011d;
    public static int work_type_novel = 0x7f11011e;
    public static int login_with_web = 0x7f110077;
    public static int city_discover = 0x7f11003a;
    public static int city_discover_desc = 0x7f11003b;
    public static int map_2d = 0x7f11008a;
    public static int map_3d = 0x7f11008b;
    public static int story_horizon = 0x7f110118;
    public static int brand_lockup = 0x7f11002c;
    public static int brand_meaning = 0x7f11002d;
    public static int brand_campaign = 0x7f11002b;
    public static int community_member = 0x7f110051;
    public static int all = 0x7f11001e;
    public static int search_results = 0x7f11010f;
    public static int add_city = 0x7f11001c;
    public static int add_city_desc = 0x7f11001d;
    public static int upload_work = 0x7f11011a;
    public static int logout = 0x7f110078;
    public static int city_rank = 0x7f11003c;
    public static int city_system = 0x7f11003d;
    public static int city_added_by = 0x7f110039;
    public static int cities_count = 0x7f110038;
    public static int works_count = 0x7f11011f;
    public static int episodes_count = 0x7f110058;
    public static int paid_count = 0x7f1100ed;
    public static int likes_count = 0x7f110073;
    public static int views_count = 0x7f11011c;
    public static int ranking_overall = 0x7f110103;
    public static int ranking_paid = 0x7f110104;
    public static int ranking_likes = 0x7f110101;
    public static int ranking_views = 0x7f110105;
    public static int ranking_new = 0x7f110102;
    public static int view_detail = 0x7f11011b;
    private string() {}
  }

  public static final class style {
    public static int Theme_FutureCities = 0x7f120227;
    private style() {}
  }

  public static final class xml {
    public static int locales_config = 0x7f140000;
    public static int network_security_config = 0x7f140001;
    private xml() {}
  }
}

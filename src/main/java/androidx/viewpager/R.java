package androidx.viewpager;

public final class R {

  private R() {}

  public static final class attr {
    public static int alpha = 2130968619;
    public static int font = 2130968722;
    public static int fontProviderAuthority = 2130968724;
    public static int fontProviderCerts = 2130968725;
    public static int fontProviderFetchStrategy = 2130968727;
    public static int fontProviderFetchTimeout = 2130968728;
    public static int fontProviderPackage = 2130968729;
    public static int fontProviderQuery = 2130968730;
    public static int fontStyle = 2130968732;
    public static int fontVariationSettings = 2130968733;
    public static int fontWeight = 2130968734;
    public static int ttcIndex = 2130968947;

    private attr() {}
  }

  public static final class color {
    public static int notification_action_color_filter = 2131099722;
    public static int notification_icon_bg_color = 2131099723;
    public static int ripple_material_light = 2131099734;
    public static int secondary_text_default_material_light = 2131099736;

    private color() {}
  }

  public static final class dimen {
    public static int compat_button_inset_horizontal_material = 2131165265;
    public static int compat_button_inset_vertical_material = 2131165266;
    public static int compat_button_padding_horizontal_material = 2131165267;
    public static int compat_button_padding_vertical_material = 2131165268;
    public static int compat_control_corner_material = 2131165269;
    public static int compat_notification_large_icon_max_height = 2131165270;
    public static int compat_notification_large_icon_max_width = 2131165271;
    public static int notification_action_icon_size = 2131165322;
    public static int notification_action_text_size = 2131165323;
    public static int notification_big_circle_margin = 2131165324;
    public static int notification_content_margin_start = 2131165325;
    public static int notification_large_icon_height = 2131165326;
    public static int notification_large_icon_width = 2131165327;
    public static int notification_main_column_padding_top = 2131165328;
    public static int notification_media_narrow_margin = 2131165329;
    public static int notification_right_icon_size = 2131165330;
    public static int notification_right_side_padding_top = 2131165331;
    public static int notification_small_icon_background_padding = 2131165332;
    public static int notification_small_icon_size_as_large = 2131165333;
    public static int notification_subtext_size = 2131165334;
    public static int notification_top_pad = 2131165335;
    public static int notification_top_pad_large_text = 2131165336;

    private dimen() {}
  }

  public static final class drawable {
    public static int notification_action_background = 2131231018;
    public static int notification_bg = 2131231019;
    public static int notification_bg_low = 2131231020;
    public static int notification_bg_low_normal = 2131231021;
    public static int notification_bg_low_pressed = 2131231022;
    public static int notification_bg_normal = 2131231023;
    public static int notification_bg_normal_pressed = 2131231024;
    public static int notification_icon_background = 2131231025;
    public static int notification_template_icon_bg = 2131231027;
    public static int notification_template_icon_low_bg = 2131231028;
    public static int notification_tile_bg = 2131231029;
    public static int notify_panel_notification_icon_bg = 2131231030;

    private drawable() {}
  }

  public static final class id {
    public static int action_container = 2131361839;
    public static int action_divider = 2131361841;
    public static int action_image = 2131361842;
    public static int action_text = 2131361848;
    public static int actions = 2131361849;
    public static int async = 2131361856;
    public static int blocking = 2131361859;
    public static int chronometer = 2131361868;
    public static int forever = 2131361949;
    public static int icon = 2131361958;
    public static int icon_group = 2131361959;
    public static int info = 2131361962;
    public static int italic = 2131361965;
    public static int line1 = 2131361968;
    public static int line3 = 2131361969;
    public static int normal = 2131361979;
    public static int notification_background = 2131361980;
    public static int notification_main_column = 2131361981;
    public static int notification_main_column_container = 2131361982;
    public static int right_icon = 2131361999;
    public static int right_side = 2131362000;
    public static int tag_transition_group = 2131362049;
    public static int tag_unhandled_key_event_manager = 2131362050;
    public static int tag_unhandled_key_listeners = 2131362051;
    public static int text = 2131362053;
    public static int text2 = 2131362054;
    public static int time = 2131362060;
    public static int title = 2131362061;

    private id() {}
  }

  public static final class integer {
    public static int status_bar_notification_info_maxnum = 2131427335;

    private integer() {}
  }

  public static final class layout {
    public static int notification_action = 2131558441;
    public static int notification_action_tombstone = 2131558442;
    public static int notification_template_custom_big = 2131558449;
    public static int notification_template_icon_group = 2131558450;
    public static int notification_template_part_chronometer = 2131558454;
    public static int notification_template_part_time = 2131558455;

    private layout() {}
  }

  public static final class string {
    public static int status_bar_notification_info_overflow = 2131820741;

    private string() {}
  }

  public static final class style {
    public static int TextAppearance_Compat_Notification = 2131886353;
    public static int TextAppearance_Compat_Notification_Info = 2131886354;
    public static int TextAppearance_Compat_Notification_Line2 = 2131886356;
    public static int TextAppearance_Compat_Notification_Time = 2131886359;
    public static int TextAppearance_Compat_Notification_Title = 2131886361;
    public static int Widget_Compat_NotificationActionContainer = 2131886472;
    public static int Widget_Compat_NotificationActionText = 2131886473;

    private style() {}
  }

  public static final class styleable {
    public static int ColorStateListItem_alpha = 3;

    public static int ColorStateListItem_android_alpha = 1;

    public static int ColorStateListItem_android_color = 0;

    public static int ColorStateListItem_android_lStar = 2;

    public static int ColorStateListItem_lStar = 4;

    public static int FontFamilyFont_android_font = 0;

    public static int FontFamilyFont_android_fontStyle = 2;

    public static int FontFamilyFont_android_fontVariationSettings = 4;

    public static int FontFamilyFont_android_fontWeight = 1;

    public static int FontFamilyFont_android_ttcIndex = 3;

    public static int FontFamilyFont_font = 5;

    public static int FontFamilyFont_fontStyle = 6;

    public static int FontFamilyFont_fontVariationSettings = 7;

    public static int FontFamilyFont_fontWeight = 8;

    public static int FontFamilyFont_ttcIndex = 9;

    public static int FontFamily_fontProviderAuthority = 0;

    public static int FontFamily_fontProviderCerts = 1;

    public static int FontFamily_fontProviderFallbackQuery = 2;

    public static int FontFamily_fontProviderFetchStrategy = 3;

    public static int FontFamily_fontProviderFetchTimeout = 4;

    public static int FontFamily_fontProviderPackage = 5;

    public static int FontFamily_fontProviderQuery = 6;

    public static int FontFamily_fontProviderSystemFontFamily = 7;

    public static int GradientColorItem_android_color = 0;

    public static int GradientColorItem_android_offset = 1;

    public static int GradientColor_android_centerColor = 7;

    public static int GradientColor_android_centerX = 3;

    public static int GradientColor_android_centerY = 4;

    public static int GradientColor_android_endColor = 1;

    public static int GradientColor_android_endX = 10;

    public static int GradientColor_android_endY = 11;

    public static int GradientColor_android_gradientRadius = 5;

    public static int GradientColor_android_startColor = 0;

    public static int GradientColor_android_startX = 8;

    public static int GradientColor_android_startY = 9;

    public static int GradientColor_android_tileMode = 6;

    public static int GradientColor_android_type = 2;

    public static int[] ColorStateListItem = new int[] {
        0x010101a5,
        0x0101031f,
        0x01010647,
        0x7f04002b,
        0x7f0400b5
    };

    public static int[] FontFamily = new int[] {
        0x7f040094,
        0x7f040095,
        0x7f040096,
        0x7f040097,
        0x7f040098,
        0x7f040099,
        0x7f04009a,
        0x7f04009b
    };

    public static int[] FontFamilyFont = new int[] {
        0x01010532,
        0x01010533,
        0x0101053f,
        0x0101056f,
        0x01010570,
        0x7f040092,
        0x7f04009c,
        0x7f04009d,
        0x7f04009e,
        0x7f040173
    };

    public static int[] GradientColor = new int[] {
        0x0101019d,
        0x0101019e,
        0x010101a1,
        0x010101a2,
        0x010101a3,
        0x010101a4,
        0x01010201,
        0x0101020b,
        0x01010510,
        0x01010511,
        0x01010512,
        0x01010513
    };

    public static int[] GradientColorItem = new int[] {
        0x010101a5,
        0x01010514
    };

    private styleable() {}
  }
}

package com.callalor.tv.erictvinstaller;

public final class R {

  private R() {}

  public static final class color {
    public static int ic_launcher_background = 2131099709;

    private color() {}
  }

  public static final class drawable {
    public static int avatar_01 = 2131230799;

    public static int avatar_02 = 2131230800;

    public static int avatar_03 = 2131230801;

    public static int avatar_04 = 2131230802;

    public static int avatar_05 = 2131230803;

    public static int avatar_06 = 2131230804;

    public static int avatar_07 = 2131230805;

    public static int avatar_08 = 2131230806;

    public static int avatar_09 = 2131230807;

    public static int avatar_10 = 2131230808;

    public static int avatar_11 = 2131230809;

    public static int avatar_12 = 2131230810;

    public static int avatar_13 = 2131230811;

    public static int avatar_14 = 2131230812;

    public static int avatar_15 = 2131230813;

    public static int avatar_16 = 2131230814;

    public static int avatar_17 = 2131230815;

    public static int avatar_18 = 2131230816;

    public static int avatar_19 = 2131230817;

    public static int avatar_20 = 2131230818;

    public static int avatar_21 = 2131230819;

    public static int avatar_22 = 2131230820;

    public static int avatar_23 = 2131230821;

    public static int avatar_24 = 2131230822;

    public static int avatar_25 = 2131230823;

    public static int avatar_26 = 2131230824;

    public static int avatar_27 = 2131230825;

    public static int avatar_28 = 2131230826;

    public static int avatar_29 = 2131230827;

    public static int avatar_30 = 2131230828;

    public static int avatar_31 = 2131230829;

    public static int avatar_32 = 2131230830;

    public static int avatar_33 = 2131230831;

    public static int avatar_34 = 2131230832;

    public static int avatar_35 = 2131230833;

    public static int avatar_36 = 2131230834;

    public static int avatar_37 = 2131230835;

    public static int avatar_38 = 2131230836;

    public static int avatar_39 = 2131230837;

    public static int avatar_40 = 2131230838;

    public static int avatar_41 = 2131230839;

    public static int avatar_42 = 2131230840;

    public static int avatar_43 = 2131230841;

    public static int avatar_44 = 2131230842;

    public static int avatar_45 = 2131230843;

    public static int avatar_46 = 2131230844;

    public static int avatar_47 = 2131230845;

    public static int avatar_48 = 2131230846;

    public static int avatar_49 = 2131230847;

    public static int avatar_50 = 2131230848;

    public static int avatar_51 = 2131230849;

    public static int avatar_52 = 2131230850;

    public static int avatar_53 = 2131230851;

    public static int avatar_54 = 2131230852;

    public static int avatar_55 = 2131230853;

    public static int avatar_56 = 2131230854;

    public static int avatar_57 = 2131230855;

    public static int avatar_58 = 2131230856;

    public static int avatar_59 = 2131230857;

    public static int avatar_60 = 2131230858;

    public static int avatar_61 = 2131230859;

    public static int avatar_62 = 2131230860;

    public static int avatar_63 = 2131230861;

    public static int avatar_64 = 2131230862;

    public static int avatar_65 = 2131230863;

    public static int avatar_66 = 2131230864;

    public static int avatar_67 = 2131230865;

    public static int avatar_68 = 2131230866;

    public static int avatar_69 = 2131230867;

    public static int avatar_eric_max_default = 2131230868;

    public static int avatar_eric_max_robot = 2131230869;

    public static int bg_animals_01 = 2131230870;

    public static int bg_animals_02 = 2131230871;

    public static int bg_animals_03 = 2131230872;

    public static int bg_animals_04 = 2131230873;

    public static int bg_animals_05 = 2131230874;

    public static int bg_animals_06 = 2131230875;

    public static int bg_animals_07 = 2131230876;

    public static int bg_animals_08 = 2131230877;

    public static int bg_animals_09 = 2131230878;

    public static int bg_animals_10 = 2131230879;

    public static int bg_animals_11 = 2131230880;

    public static int bg_animals_12 = 2131230881;

    public static int bg_animals_13 = 2131230882;

    public static int bg_animals_14 = 2131230883;

    public static int bg_animals_15 = 2131230884;

    public static int bg_animals_16 = 2131230885;

    public static int bg_animals_17 = 2131230886;

    public static int bg_autumn = 2131230887;

    public static int bg_autumn_01 = 2131230888;

    public static int bg_autumn_02 = 2131230889;

    public static int bg_autumn_03 = 2131230890;

    public static int bg_autumn_04 = 2131230891;

    public static int bg_autumn_05 = 2131230892;

    public static int bg_autumn_06 = 2131230893;

    public static int bg_autumn_07 = 2131230894;

    public static int bg_spring = 2131230895;

    public static int bg_spring_01 = 2131230896;

    public static int bg_spring_02 = 2131230897;

    public static int bg_spring_03 = 2131230898;

    public static int bg_spring_04 = 2131230899;

    public static int bg_spring_05 = 2131230900;

    public static int bg_spring_06 = 2131230901;

    public static int bg_spring_07 = 2131230902;

    public static int bg_spring_08 = 2131230903;

    public static int bg_summer = 2131230904;

    public static int bg_summer_01 = 2131230905;

    public static int bg_summer_02 = 2131230906;

    public static int bg_summer_03 = 2131230907;

    public static int bg_summer_04 = 2131230908;

    public static int bg_summer_05 = 2131230909;

    public static int bg_summer_06 = 2131230910;

    public static int bg_summer_07 = 2131230911;

    public static int bg_winter = 2131230912;

    public static int bg_winter_01 = 2131230913;

    public static int bg_winter_02 = 2131230914;

    public static int bg_winter_03 = 2131230915;

    public static int bg_winter_04 = 2131230916;

    public static int bg_winter_05 = 2131230917;

    public static int bg_winter_06 = 2131230918;

    public static int bg_winter_07 = 2131230919;

    public static int bg_winter_08 = 2131230920;

    public static int bg_winter_09 = 2131230921;

    public static int eric_max_logo = 2131230930;

    public static int tv_banner_app = 2131231034;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131623936;

    public static int ic_launcher_foreground = 2131623937;

    public static int ic_launcher_legacy = 2131623938;

    public static int ic_launcher_legacy_round = 2131623939;

    public static int ic_launcher_round = 2131623940;

    private mipmap() {}
  }

  public static final class raw {
    public static int radio_music_control_levels = 2131755008;

    public static int radio_music_notes_loop = 2131755009;

    public static int radio_tuning_frequency_vintage = 2131755010;

    public static int radio_tuning_old_fashioned = 2131755011;

    private raw() {}
  }

  public static final class string {
    public static int apk_marker_replay_seek_stale_guard_safe_release = 2131820572;

    public static int apk_marker_replay_seek_stale_guard_safe_release_detail = 2131820573;

    public static int app_name = 2131820574;

    public static int player_already_on_live = 2131820702;

    public static int player_back_to_live = 2131820703;

    public static int player_channel_not_found = 2131820704;

    public static int player_channel_number_not_found = 2131820705;

    public static int player_channel_unavailable = 2131820706;

    public static int player_chip_back10 = 2131820707;

    public static int player_chip_back30 = 2131820708;

    public static int player_chip_forward10 = 2131820709;

    public static int player_chip_forward30 = 2131820710;

    public static int player_chip_play_pause = 2131820711;

    public static int player_chip_restart = 2131820712;

    public static int player_loading = 2131820713;

    public static int player_menu_audio = 2131820714;

    public static int player_menu_format = 2131820715;

    public static int player_menu_guide = 2131820716;

    public static int player_menu_history = 2131820717;

    public static int player_menu_info = 2131820718;

    public static int player_menu_live = 2131820719;

    public static int player_menu_replay = 2131820720;

    public static int player_menu_subtitles = 2131820721;

    public static int player_mini_press_ok_to_expand = 2131820722;

    public static int player_reconnecting = 2131820723;

    public static int player_replay_unavailable = 2131820724;

    public static int player_return_to_live_in_progress = 2131820725;

    public static int player_stability_label = 2131820726;

    public static int player_timeline_live_marker = 2131820727;

    public static int player_timeshift_edge_reached = 2131820728;

    public static int player_timeshift_edge_short = 2131820729;

    public static int player_timeshift_unavailable = 2131820730;

    public static int player_xtream_not_ready = 2131820731;

    public static int qr_public_report_base_url = 2131820732;

    public static int root_back_press_again_to_exit = 2131820735;

    private string() {}
  }

  public static final class style {
    public static int Theme_CallaLorLecteur = 2131886388;

    public static int Theme_EricTVInstaller = 2131886389;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 2132017152;

    public static int network_security_config = 2132017153;

    private xml() {}
  }
}

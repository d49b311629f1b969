package com.jaltarix.passwear;

public final class R
{

  public static final class attr
  {

    public static final int circleCrop = 0x7f010018;
    public static final int circle_border_color = 0x7f010005;
    public static final int circle_border_width = 0x7f010004;
    public static final int circle_color = 0x7f010001;
    public static final int circle_padding = 0x7f010006;
    public static final int circle_radius = 0x7f010002;
    public static final int circle_radius_pressed = 0x7f010003;
    public static final int circular_layout_gravity = 0x7f01001b;
    public static final int circular_text_size = 0x7f01001c;
    public static final int dotColor = 0x7f01000c;
    public static final int dotColorSelected = 0x7f01000d;
    public static final int dotFadeInDuration = 0x7f010011;
    public static final int dotFadeOutDelay = 0x7f01000f;
    public static final int dotFadeOutDuration = 0x7f010010;
    public static final int dotFadeWhenIdle = 0x7f01000e;
    public static final int dotRadius = 0x7f01000a;
    public static final int dotRadiusSelected = 0x7f01000b;
    public static final int dotShadowColor = 0x7f010012;
    public static final int dotShadowDx = 0x7f010014;
    public static final int dotShadowDy = 0x7f010015;
    public static final int dotShadowRadius = 0x7f010013;
    public static final int dotSpacing = 0x7f010009;
    public static final int imageAspectRatio = 0x7f010017;
    public static final int imageAspectRatioAdjust = 0x7f010016;
    public static final int layout_box = 0x7f010000;
    public static final int rectLayout = 0x7f010019;
    public static final int roundLayout = 0x7f01001a;
    public static final int shadow_width = 0x7f010007;
    public static final int update_interval = 0x7f010008;

    public attr()
    {
    }
  }

  public static final class style
  {

    public static final int CardText = 0x7f0a0001;
    public static final int CardTitle = 0x7f0a0002;
    public static final int DismissOverlayText = 0x7f0a0003;
    public static final int DotsPageIndicatorStyle = 0x7f0a0004;
    public static final int PasswearTheme = 0x7f0a0000;
    public static final int TextAppearance_Wearable_Large = 0x7f0a0005;
    public static final int TextAppearance_Wearable_Medium = 0x7f0a0006;
    public static final int TextAppearance_Wearable_Small = 0x7f0a0007;
    public static final int TextView_Large = 0x7f0a0008;
    public static final int TextView_Large_Light = 0x7f0a0009;
    public static final int TextView_Medium = 0x7f0a000a;
    public static final int TextView_Medium_Light = 0x7f0a000b;
    public static final int TextView_Small = 0x7f0a000c;
    public static final int TextView_Small_Light = 0x7f0a000d;
    public static final int Theme_Wearable = 0x7f0a000e;
    public static final int Theme_Wearable_Modal = 0x7f0a000f;

    public style()
    {
    }
  }

  public static final class mipmap
  {

    public static final int ic_launcher = 0x7f030000;

    public mipmap()
    {
    }
  }

  public static final class layout
  {

    public static final int activity_main = 0x7f040000;
    public static final int confirmation_activity_layout = 0x7f040001;
    public static final int dismiss_overlay = 0x7f040002;
    public static final int rect_activity_main = 0x7f040003;
    public static final int round_activity_main = 0x7f040004;
    public static final int watch_card_content = 0x7f040005;

    public layout()
    {
    }
  }

  public static final class id
  {

    public static final int action_error = 0x7f0b000c;
    public static final int action_success = 0x7f0b000e;
    public static final int adjust_height = 0x7f0b0005;
    public static final int adjust_width = 0x7f0b0006;
    public static final int all = 0x7f0b0000;
    public static final int animation = 0x7f0b000f;
    public static final int bottom = 0x7f0b0001;
    public static final int center = 0x7f0b0008;
    public static final int center_horizontal = 0x7f0b0009;
    public static final int center_vertical = 0x7f0b000a;
    public static final int dismiss_overlay_button = 0x7f0b0012;
    public static final int dismiss_overlay_explain = 0x7f0b0011;
    public static final int error_message = 0x7f0b000d;
    public static final int imageView = 0x7f0b0014;
    public static final int imageView2 = 0x7f0b001a;
    public static final int left = 0x7f0b0002;
    public static final int main_view = 0x7f0b0013;
    public static final int message = 0x7f0b0010;
    public static final int none = 0x7f0b0007;
    public static final int qrImageView = 0x7f0b001d;
    public static final int right = 0x7f0b0003;
    public static final int text = 0x7f0b001e;
    public static final int title = 0x7f0b001f;
    public static final int top = 0x7f0b0004;
    public static final int unlockCancel = 0x7f0b0019;
    public static final int unlockConfirm = 0x7f0b001b;
    public static final int unlockControls = 0x7f0b0018;
    public static final int unlockLogo = 0x7f0b0017;
    public static final int unlock_view = 0x7f0b0016;
    public static final int unlocking = 0x7f0b001c;
    public static final int version = 0x7f0b0015;
    public static final int watch_view_stub = 0x7f0b000b;

    public id()
    {
    }
  }

  public static final class drawable
  {

    public static final int card_background = 0x7f020000;
    public static final int card_frame = 0x7f020001;
    public static final int card_frame_pressed = 0x7f020002;
    public static final int check_circle = 0x7f020003;
    public static final int close_button = 0x7f020004;
    public static final int common_full_open_on_phone = 0x7f020005;
    public static final int common_ic_googleplayservices = 0x7f020006;
    public static final int common_signin_btn_icon_dark = 0x7f020007;
    public static final int common_signin_btn_icon_disabled_dark = 0x7f020008;
    public static final int common_signin_btn_icon_disabled_focus_dark = 0x7f020009;
    public static final int common_signin_btn_icon_disabled_focus_light = 0x7f02000a;
    public static final int common_signin_btn_icon_disabled_light = 0x7f02000b;
    public static final int common_signin_btn_icon_focus_dark = 0x7f02000c;
    public static final int common_signin_btn_icon_focus_light = 0x7f02000d;
    public static final int common_signin_btn_icon_light = 0x7f02000e;
    public static final int common_signin_btn_icon_normal_dark = 0x7f02000f;
    public static final int common_signin_btn_icon_normal_light = 0x7f020010;
    public static final int common_signin_btn_icon_pressed_dark = 0x7f020011;
    public static final int common_signin_btn_icon_pressed_light = 0x7f020012;
    public static final int common_signin_btn_text_dark = 0x7f020013;
    public static final int common_signin_btn_text_disabled_dark = 0x7f020014;
    public static final int common_signin_btn_text_disabled_focus_dark = 0x7f020015;
    public static final int common_signin_btn_text_disabled_focus_light = 0x7f020016;
    public static final int common_signin_btn_text_disabled_light = 0x7f020017;
    public static final int common_signin_btn_text_focus_dark = 0x7f020018;
    public static final int common_signin_btn_text_focus_light = 0x7f020019;
    public static final int common_signin_btn_text_light = 0x7f02001a;
    public static final int common_signin_btn_text_normal_dark = 0x7f02001b;
    public static final int common_signin_btn_text_normal_light = 0x7f02001c;
    public static final int common_signin_btn_text_pressed_dark = 0x7f02001d;
    public static final int common_signin_btn_text_pressed_light = 0x7f02001e;
    public static final int confirmation_animation = 0x7f02001f;
    public static final int cross_circle = 0x7f020020;
    public static final int generic_confirmation_00163 = 0x7f020021;
    public static final int generic_confirmation_00164 = 0x7f020022;
    public static final int generic_confirmation_00165 = 0x7f020023;
    public static final int generic_confirmation_00166 = 0x7f020024;
    public static final int generic_confirmation_00167 = 0x7f020025;
    public static final int generic_confirmation_00168 = 0x7f020026;
    public static final int generic_confirmation_00169 = 0x7f020027;
    public static final int generic_confirmation_00170 = 0x7f020028;
    public static final int generic_confirmation_00171 = 0x7f020029;
    public static final int generic_confirmation_00172 = 0x7f02002a;
    public static final int generic_confirmation_00173 = 0x7f02002b;
    public static final int generic_confirmation_00174 = 0x7f02002c;
    public static final int generic_confirmation_00175 = 0x7f02002d;
    public static final int generic_confirmation_00185 = 0x7f02002e;
    public static final int generic_confirmation_00186 = 0x7f02002f;
    public static final int generic_confirmation_00187 = 0x7f020030;
    public static final int generic_confirmation_00188 = 0x7f020031;
    public static final int generic_confirmation_00189 = 0x7f020032;
    public static final int generic_confirmation_00190 = 0x7f020033;
    public static final int generic_confirmation_00191 = 0x7f020034;
    public static final int generic_confirmation_00192 = 0x7f020035;
    public static final int generic_confirmation_00193 = 0x7f020036;
    public static final int go_to_phone_00156 = 0x7f020037;
    public static final int go_to_phone_00157 = 0x7f020038;
    public static final int go_to_phone_00158 = 0x7f020039;
    public static final int go_to_phone_00159 = 0x7f02003a;
    public static final int go_to_phone_00160 = 0x7f02003b;
    public static final int go_to_phone_00161 = 0x7f02003c;
    public static final int go_to_phone_00162 = 0x7f02003d;
    public static final int go_to_phone_00163 = 0x7f02003e;
    public static final int go_to_phone_00164 = 0x7f02003f;
    public static final int go_to_phone_00165 = 0x7f020040;
    public static final int go_to_phone_00166 = 0x7f020041;
    public static final int go_to_phone_00167 = 0x7f020042;
    public static final int go_to_phone_00168 = 0x7f020043;
    public static final int go_to_phone_00169 = 0x7f020044;
    public static final int go_to_phone_00170 = 0x7f020045;
    public static final int go_to_phone_00171 = 0x7f020046;
    public static final int go_to_phone_00172 = 0x7f020047;
    public static final int go_to_phone_00173 = 0x7f020048;
    public static final int go_to_phone_00174 = 0x7f020049;
    public static final int go_to_phone_00175 = 0x7f02004a;
    public static final int go_to_phone_00176 = 0x7f02004b;
    public static final int go_to_phone_00177 = 0x7f02004c;
    public static final int go_to_phone_00178 = 0x7f02004d;
    public static final int go_to_phone_00185 = 0x7f02004e;
    public static final int go_to_phone_00186 = 0x7f02004f;
    public static final int go_to_phone_00187 = 0x7f020050;
    public static final int go_to_phone_00188 = 0x7f020051;
    public static final int go_to_phone_00189 = 0x7f020052;
    public static final int go_to_phone_00190 = 0x7f020053;
    public static final int go_to_phone_00191 = 0x7f020054;
    public static final int go_to_phone_00192 = 0x7f020055;
    public static final int go_to_phone_00193 = 0x7f020056;
    public static final int go_to_phone_00194 = 0x7f020057;
    public static final int go_to_phone_00195 = 0x7f020058;
    public static final int go_to_phone_00196 = 0x7f020059;
    public static final int go_to_phone_00197 = 0x7f02005a;
    public static final int go_to_phone_00198 = 0x7f02005b;
    public static final int go_to_phone_00199 = 0x7f02005c;
    public static final int go_to_phone_00200 = 0x7f02005d;
    public static final int go_to_phone_00210 = 0x7f02005e;
    public static final int go_to_phone_00211 = 0x7f02005f;
    public static final int go_to_phone_00212 = 0x7f020060;
    public static final int go_to_phone_00213 = 0x7f020061;
    public static final int go_to_phone_00214 = 0x7f020062;
    public static final int go_to_phone_00215 = 0x7f020063;
    public static final int go_to_phone_00216 = 0x7f020064;
    public static final int go_to_phone_00217 = 0x7f020065;
    public static final int go_to_phone_00218 = 0x7f020066;
    public static final int go_to_phone_00219 = 0x7f020067;
    public static final int go_to_phone_00220 = 0x7f020068;
    public static final int go_to_phone_00221 = 0x7f020069;
    public static final int go_to_phone_00222 = 0x7f02006a;
    public static final int go_to_phone_00223 = 0x7f02006b;
    public static final int go_to_phone_00224 = 0x7f02006c;
    public static final int go_to_phone_animation = 0x7f02006d;
    public static final int ic_full_cancel = 0x7f02006e;
    public static final int ic_full_sad = 0x7f02006f;
    public static final int ic_plusone_medium_off_client = 0x7f020070;
    public static final int ic_plusone_small_off_client = 0x7f020071;
    public static final int ic_plusone_standard_off_client = 0x7f020072;
    public static final int ic_plusone_tall_off_client = 0x7f020073;
    public static final int jaltarix_logo = 0x7f020074;
    public static final int passwear_logo = 0x7f020075;
    public static final int unlocking = 0x7f020076;

    public drawable()
    {
    }
  }

  public static final class dimen
  {

    public static final int card_content_padding_rect_top = 0x7f070000;
    public static final int close_button_diameter = 0x7f070001;
    public static final int dismiss_padding = 0x7f070002;

    public dimen()
    {
    }
  }

  public static final class color
  {

    public static final int black = 0x7f060000;
    public static final int blue = 0x7f060001;
    public static final int card_default_background = 0x7f060002;
    public static final int common_action_bar_splitter = 0x7f060003;
    public static final int common_signin_btn_dark_text_default = 0x7f060004;
    public static final int common_signin_btn_dark_text_disabled = 0x7f060005;
    public static final int common_signin_btn_dark_text_focused = 0x7f060006;
    public static final int common_signin_btn_dark_text_pressed = 0x7f060007;
    public static final int common_signin_btn_default_background = 0x7f060008;
    public static final int common_signin_btn_light_text_default = 0x7f060009;
    public static final int common_signin_btn_light_text_disabled = 0x7f06000a;
    public static final int common_signin_btn_light_text_focused = 0x7f06000b;
    public static final int common_signin_btn_light_text_pressed = 0x7f06000c;
    public static final int common_signin_btn_text_dark = 0x7f060021;
    public static final int common_signin_btn_text_light = 0x7f060022;
    public static final int darkBlue = 0x7f06000d;
    public static final int darkPink = 0x7f06000e;
    public static final int dark_blue = 0x7f06000f;
    public static final int dark_grey = 0x7f060010;
    public static final int disabled_text_light = 0x7f060011;
    public static final int dismiss_close = 0x7f060012;
    public static final int dismiss_close_pressed = 0x7f060013;
    public static final int dismiss_overlay_bg = 0x7f060014;
    public static final int green = 0x7f060015;
    public static final int grey = 0x7f060016;
    public static final int lightBlue = 0x7f060017;
    public static final int lightPink = 0x7f060018;
    public static final int light_grey = 0x7f060019;
    public static final int orange = 0x7f06001a;
    public static final int primary_text_dark = 0x7f06001b;
    public static final int primary_text_light = 0x7f06001c;
    public static final int red = 0x7f06001d;
    public static final int secondary_text_light = 0x7f06001e;
    public static final int semitransparent_grey = 0x7f06001f;
    public static final int white = 0x7f060020;

    public color()
    {
    }
  }

  public static final class string
  {

    public static final int app_name = 0x7f090000;
    public static final int app_subtitle = 0x7f090001;
    public static final int common_android_wear_notification_needs_update_text = 0x7f090002;
    public static final int common_android_wear_update_text = 0x7f090003;
    public static final int common_android_wear_update_title = 0x7f090004;
    public static final int common_google_play_services_enable_button = 0x7f090005;
    public static final int common_google_play_services_enable_text = 0x7f090006;
    public static final int common_google_play_services_enable_title = 0x7f090007;
    public static final int common_google_play_services_error_notification_requested_by_msg = 0x7f090008;
    public static final int common_google_play_services_install_button = 0x7f090009;
    public static final int common_google_play_services_install_text_phone = 0x7f09000a;
    public static final int common_google_play_services_install_text_tablet = 0x7f09000b;
    public static final int common_google_play_services_install_title = 0x7f09000c;
    public static final int common_google_play_services_invalid_account_text = 0x7f09000d;
    public static final int common_google_play_services_invalid_account_title = 0x7f09000e;
    public static final int common_google_play_services_needs_enabling_title = 0x7f09000f;
    public static final int common_google_play_services_network_error_text = 0x7f090010;
    public static final int common_google_play_services_network_error_title = 0x7f090011;
    public static final int common_google_play_services_notification_needs_installation_title = 0x7f090012;
    public static final int common_google_play_services_notification_needs_update_title = 0x7f090013;
    public static final int common_google_play_services_notification_ticker = 0x7f090014;
    public static final int common_google_play_services_sign_in_failed_text = 0x7f090015;
    public static final int common_google_play_services_sign_in_failed_title = 0x7f090016;
    public static final int common_google_play_services_unknown_issue = 0x7f090017;
    public static final int common_google_play_services_unsupported_text = 0x7f090018;
    public static final int common_google_play_services_unsupported_title = 0x7f090019;
    public static final int common_google_play_services_update_button = 0x7f09001a;
    public static final int common_google_play_services_update_text = 0x7f09001b;
    public static final int common_google_play_services_update_title = 0x7f09001c;
    public static final int common_open_on_phone = 0x7f09001d;
    public static final int common_signin_button_text = 0x7f09001e;
    public static final int common_signin_button_text_long = 0x7f09001f;
    public static final int commono_google_play_services_api_unavailable_text = 0x7f090020;
    public static final int hello_round = 0x7f090021;
    public static final int hello_square = 0x7f090022;
    public static final int title_activity_unlock = 0x7f090023;
    public static final int unlocking = 0x7f090024;

    public string()
    {
    }
  }

  public static final class integer
  {

    public static final int google_play_services_version = 0x7f080000;

    public integer()
    {
    }
  }

  public static final class styleable
  {

    public static final int BoxInsetLayout_Layout_layout_box = 0;
    public static final int CircledImageView_android_src = 0;
    public static final int CircledImageView_circle_border_color = 5;
    public static final int CircledImageView_circle_border_width = 4;
    public static final int CircledImageView_circle_color = 1;
    public static final int CircledImageView_circle_padding = 6;
    public static final int CircledImageView_circle_radius = 2;
    public static final int CircledImageView_circle_radius_pressed = 3;
    public static final int CircledImageView_shadow_width = 7;
    public static final int DelayedConfirmationView_update_interval = 0;
    public static final int DotsPageIndicator_dotColor = 3;
    public static final int DotsPageIndicator_dotColorSelected = 4;
    public static final int DotsPageIndicator_dotFadeInDuration = 8;
    public static final int DotsPageIndicator_dotFadeOutDelay = 6;
    public static final int DotsPageIndicator_dotFadeOutDuration = 7;
    public static final int DotsPageIndicator_dotFadeWhenIdle = 5;
    public static final int DotsPageIndicator_dotRadius = 1;
    public static final int DotsPageIndicator_dotRadiusSelected = 2;
    public static final int DotsPageIndicator_dotShadowColor = 9;
    public static final int DotsPageIndicator_dotShadowDx = 11;
    public static final int DotsPageIndicator_dotShadowDy = 12;
    public static final int DotsPageIndicator_dotShadowRadius = 10;
    public static final int DotsPageIndicator_dotSpacing = 0;
    public static final int LoadingImageView_circleCrop = 2;
    public static final int LoadingImageView_imageAspectRatio = 1;
    public static final int LoadingImageView_imageAspectRatioAdjust = 0;
    public static final int WatchViewStub_rectLayout = 0;
    public static final int WatchViewStub_roundLayout = 1;
    public static final int WearableHeaderTextView_circular_layout_gravity = 0;
    public static final int WearableHeaderTextView_circular_text_size = 1;

    public static final int BoxInsetLayout_Layout[] = {
        2130771968
    };
    public static final int CircledImageView[] = {
        0x1010119, 0x7f010001, 0x7f010002, 0x7f010003, 0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007
    };
    public static final int DelayedConfirmationView[] = {
        0x7f010008
    };
    public static final int DotsPageIndicator[] = {
        0x7f010009, 0x7f01000a, 0x7f01000b, 0x7f01000c, 0x7f01000d, 0x7f01000e, 0x7f01000f, 0x7f010010,
        0x7f010011, 0x7f010012, 0x7f010013, 0x7f010014, 0x7f010015
    };
    public static final int LoadingImageView[] = {
        0x7f010016, 0x7f010017, 0x7f010018
    };
    public static final int WatchViewStub[] = {
        0x7f010019, 0x7f01001a
    };
    public static final int WearableHeaderTextView[] = {
        0x7f01001b, 0x7f01001c
    };

    public styleable()
    {
    }
  }

  public static final class array
  {

    public static final int android_wear_capabilities = 0x7f050000;

    public array()
    {
    }
  }

}

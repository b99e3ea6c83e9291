package androidx.core;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int alpha = 2130903079;
        public static final int font = 2130903164;
        public static final int fontProviderAuthority = 2130903166;
        public static final int fontProviderCerts = 2130903167;
        public static final int fontProviderFetchStrategy = 2130903168;
        public static final int fontProviderFetchTimeout = 2130903169;
        public static final int fontProviderPackage = 2130903170;
        public static final int fontProviderQuery = 2130903171;
        public static final int fontStyle = 2130903172;
        public static final int fontVariationSettings = 2130903173;
        public static final int fontWeight = 2130903174;
        public static final int ttcIndex = 2130903308;

        private attr() {
        }
    }

    public static final class color {
        public static final int notification_action_color_filter = 2131034299;
        public static final int notification_icon_bg_color = 2131034300;
        public static final int ripple_material_light = 2131034310;
        public static final int secondary_text_default_material_light = 2131034312;

        private color() {
        }
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2131099760;
        public static final int compat_button_inset_vertical_material = 2131099761;
        public static final int compat_button_padding_horizontal_material = 2131099762;
        public static final int compat_button_padding_vertical_material = 2131099763;
        public static final int compat_control_corner_material = 2131099764;
        public static final int compat_notification_large_icon_max_height = 2131099765;
        public static final int compat_notification_large_icon_max_width = 2131099766;
        public static final int notification_action_icon_size = 2131099881;
        public static final int notification_action_text_size = 2131099882;
        public static final int notification_big_circle_margin = 2131099883;
        public static final int notification_content_margin_start = 2131099884;
        public static final int notification_large_icon_height = 2131099885;
        public static final int notification_large_icon_width = 2131099886;
        public static final int notification_main_column_padding_top = 2131099887;
        public static final int notification_media_narrow_margin = 2131099888;
        public static final int notification_right_icon_size = 2131099889;
        public static final int notification_right_side_padding_top = 2131099890;
        public static final int notification_small_icon_background_padding = 2131099891;
        public static final int notification_small_icon_size_as_large = 2131099892;
        public static final int notification_subtext_size = 2131099893;
        public static final int notification_top_pad = 2131099894;
        public static final int notification_top_pad_large_text = 2131099895;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int notification_action_background = 2131165771;
        public static final int notification_bg = 2131165772;
        public static final int notification_bg_low = 2131165773;
        public static final int notification_bg_low_normal = 2131165774;
        public static final int notification_bg_low_pressed = 2131165775;
        public static final int notification_bg_normal = 2131165776;
        public static final int notification_bg_normal_pressed = 2131165777;
        public static final int notification_icon_background = 2131165778;
        public static final int notification_template_icon_bg = 2131165779;
        public static final int notification_template_icon_low_bg = 2131165780;
        public static final int notification_tile_bg = 2131165781;
        public static final int notify_panel_notification_icon_bg = 2131165782;

        private drawable() {
        }
    }

    public static final class id {
        public static final int action_container = 2131230733;
        public static final int action_divider = 2131230735;
        public static final int action_image = 2131230736;
        public static final int action_text = 2131230742;
        public static final int actions = 2131230743;
        public static final int async = 2131231061;
        public static final int blocking = 2131231064;
        public static final int chronometer = 2131231074;
        public static final int forever = 2131231125;
        public static final int icon = 2131231129;
        public static final int icon_group = 2131231130;
        public static final int info = 2131231134;
        public static final int italic = 2131231135;
        public static final int line1 = 2131231147;
        public static final int line3 = 2131231148;
        public static final int normal = 2131231574;
        public static final int notification_background = 2131231575;
        public static final int notification_main_column = 2131231576;
        public static final int notification_main_column_container = 2131231577;
        public static final int right_icon = 2131231594;
        public static final int right_side = 2131231595;
        public static final int tag_transition_group = 2131231626;
        public static final int tag_unhandled_key_event_manager = 2131231627;
        public static final int tag_unhandled_key_listeners = 2131231628;
        public static final int text = 2131231632;
        public static final int text2 = 2131231633;
        public static final int time = 2131231636;
        public static final int title = 2131231638;
        // View-tag keys that ViewCompat reads; the ids follow the ones above.
        public static final int accessibility_action_clickable_span = 2131231639;
        public static final int accessibility_custom_action_0 = 2131231640;
        public static final int accessibility_custom_action_1 = 2131231641;
        public static final int accessibility_custom_action_2 = 2131231642;
        public static final int accessibility_custom_action_3 = 2131231643;
        public static final int accessibility_custom_action_4 = 2131231644;
        public static final int accessibility_custom_action_5 = 2131231645;
        public static final int accessibility_custom_action_6 = 2131231646;
        public static final int accessibility_custom_action_7 = 2131231647;
        public static final int accessibility_custom_action_8 = 2131231648;
        public static final int accessibility_custom_action_9 = 2131231649;
        public static final int accessibility_custom_action_10 = 2131231650;
        public static final int accessibility_custom_action_11 = 2131231651;
        public static final int accessibility_custom_action_12 = 2131231652;
        public static final int accessibility_custom_action_13 = 2131231653;
        public static final int accessibility_custom_action_14 = 2131231654;
        public static final int accessibility_custom_action_15 = 2131231655;
        public static final int accessibility_custom_action_16 = 2131231656;
        public static final int accessibility_custom_action_17 = 2131231657;
        public static final int accessibility_custom_action_18 = 2131231658;
        public static final int accessibility_custom_action_19 = 2131231659;
        public static final int accessibility_custom_action_20 = 2131231660;
        public static final int accessibility_custom_action_21 = 2131231661;
        public static final int accessibility_custom_action_22 = 2131231662;
        public static final int accessibility_custom_action_23 = 2131231663;
        public static final int accessibility_custom_action_24 = 2131231664;
        public static final int accessibility_custom_action_25 = 2131231665;
        public static final int accessibility_custom_action_26 = 2131231666;
        public static final int accessibility_custom_action_27 = 2131231667;
        public static final int accessibility_custom_action_28 = 2131231668;
        public static final int accessibility_custom_action_29 = 2131231669;
        public static final int accessibility_custom_action_30 = 2131231670;
        public static final int accessibility_custom_action_31 = 2131231671;
        public static final int tag_accessibility_actions = 2131231672;
        public static final int tag_accessibility_clickable_spans = 2131231673;
        public static final int tag_accessibility_heading = 2131231674;
        public static final int tag_accessibility_pane_title = 2131231675;
        public static final int tag_screen_reader_focusable = 2131231676;

        private id() {
        }
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131296265;

        private integer() {
        }
    }

    public static final class layout {
        public static final int notification_action = 2131362077;
        public static final int notification_action_tombstone = 2131362078;
        public static final int notification_template_custom_big = 2131362079;
        public static final int notification_template_icon_group = 2131362080;
        public static final int notification_template_part_chronometer = 2131362081;
        public static final int notification_template_part_time = 2131362082;

        private layout() {
        }
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131559135;

        private string() {
        }
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131624193;
        public static final int TextAppearance_Compat_Notification_Info = 2131624194;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131624195;
        public static final int TextAppearance_Compat_Notification_Time = 2131624196;
        public static final int TextAppearance_Compat_Notification_Title = 2131624197;
        public static final int Widget_Compat_NotificationActionContainer = 2131624305;
        public static final int Widget_Compat_NotificationActionText = 2131624306;

        private style() {
        }
    }

    public static final class styleable {
        public static final int[] ColorStateListItem;
        public static final int ColorStateListItem_alpha = 2;
        public static final int ColorStateListItem_android_alpha = 1;
        public static final int ColorStateListItem_android_color = 0;
        public static final int[] FontFamily;
        public static final int[] FontFamilyFont;
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] GradientColor;
        public static final int GradientColorItem_android_color = 0;
        public static final int GradientColorItem_android_offset = 1;
        public static final int[] GradientColorItem;
        public static final int GradientColor_android_centerColor = 7;
        public static final int GradientColor_android_centerX = 3;
        public static final int GradientColor_android_centerY = 4;
        public static final int GradientColor_android_endColor = 1;
        public static final int GradientColor_android_endX = 10;
        public static final int GradientColor_android_endY = 11;
        public static final int GradientColor_android_gradientRadius = 5;
        public static final int GradientColor_android_startColor = 0;
        public static final int GradientColor_android_startX = 8;
        public static final int GradientColor_android_startY = 9;
        public static final int GradientColor_android_tileMode = 6;
        public static final int GradientColor_android_type = 2;

        static {
            ColorStateListItem = new int[] {16843173, 16843551, 2130903079};
            FontFamily = new int[] {2130903166, 2130903167, 2130903168, 2130903169, 2130903170, 2130903171};
            FontFamilyFont = new int[] {16844082, 16844083, 16844095, 16844143, 16844144, 2130903164, 2130903172, 2130903173, 2130903174, 2130903308};
            GradientColor = new int[] {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
            GradientColorItem = new int[] {16843173, 16844052};
        }

        private styleable() {
        }
    }
}

/*
 * Maps each drawable name to a fixed int identifier, so code can name a drawable by a compile-time
 * constant instead of a string. All 681 values share the upper half 0x7F07 and differ only in the
 * low 16 bits. Those bits count up by one, from 0x0000 to 0x02A8, as the names go down in sorted
 * order. Nothing here holds state or runs at class load: each field is a constant that callers'
 * compiled code copies in directly, and the class can be neither created nor extended. The table
 * stays correct only while these numbers match the resource table packaged with the same build.
 */
package com.aldevan.bwdjs;

/**
 * Declared final with only a private constructor, so the type acts purely as a namespace for its
 * constants. Callers read a value by qualified name, for example R$drawable.cancel for 0x7F070115,
 * and never need an instance. The dollar sign is a legal Java identifier character, so it is
 * simply part of the class name that source code must spell out.
 */
public final class R$drawable {
   /**
    * Values follow the Android resource-ID layout: the top byte holds the package (0x7F), the next
    * byte the resource type (0x07 for every entry here), and the low 16 bits the entry index. This
    * first name has index 0x0000, so its value equals the shared base 0x7F070000. Each later value
    * is that base plus the name's zero-based position.
    */
   public static final int abc_ab_share_pack_mtrl_alpha = 0x7F070000;
   public static final int abc_action_bar_item_background_material = 0x7F070001;
   public static final int abc_btn_borderless_material = 0x7F070002;
   public static final int abc_btn_check_material = 0x7F070003;
   public static final int abc_btn_check_to_on_mtrl_000 = 0x7F070004;
   public static final int abc_btn_check_to_on_mtrl_015 = 0x7F070005;
   public static final int abc_btn_colored_material = 0x7F070006;
   /**
    * Worked example of base plus position: this name is eighth in the table, zero-based position
    * 7, so 0x7F070000 + 7 gives 0x7F070007. Reading the low 16 bits of any value therefore gives
    * how many names sort before it.
    */
   public static final int abc_btn_default_mtrl_shape = 0x7F070007;
   public static final int abc_btn_radio_material = 0x7F070008;
   public static final int abc_btn_radio_to_on_mtrl_000 = 0x7F070009;
   public static final int abc_btn_radio_to_on_mtrl_015 = 0x7F07000A;
   public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7F07000B;
   public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7F07000C;
   public static final int abc_cab_background_internal_bg = 0x7F07000D;
   public static final int abc_cab_background_top_material = 0x7F07000E;
   public static final int abc_cab_background_top_mtrl_alpha = 0x7F07000F;
   public static final int abc_control_background_material = 0x7F070010;
   public static final int abc_dialog_material_background = 0x7F070011;
   public static final int abc_edit_text_material = 0x7F070012;
   /**
    * Each field is a static final int set from a constant expression, so the Java compiler copies
    * the number itself into every class that reads it. If this value were changed here without
    * recompiling the callers, they would keep 0x7F070013 while the packaged resource table used
    * the new one. Regenerate and rebuild everything together.
    */
   public static final int abc_ic_ab_back_material = 0x7F070013;
   public static final int abc_ic_arrow_drop_right_black_24dp = 0x7F070014;
   public static final int abc_ic_clear_material = 0x7F070015;
   public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7F070016;
   public static final int abc_ic_go_search_api_material = 0x7F070017;
   public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7F070018;
   public static final int abc_ic_menu_cut_mtrl_alpha = 0x7F070019;
   public static final int abc_ic_menu_overflow_material = 0x7F07001A;
   public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7F07001B;
   public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7F07001C;
   public static final int abc_ic_menu_share_mtrl_alpha = 0x7F07001D;
   public static final int abc_ic_search_api_material = 0x7F07001E;
   /**
    * The three star sizes hold neighbouring values 0x1F, 0x20 and 0x21, but that adjacency only
    * reflects sorting. No code should derive one ID by adding 1 to another. A name such as
    * abc_ic_star_black_24dp would sort between 16dp and 36dp, take 0x7F070020, and push 36dp to
    * 0x21 and 48dp to 0x22.
    */
   public static final int abc_ic_star_black_16dp = 0x7F07001F;
   public static final int abc_ic_star_black_36dp = 0x7F070020;
   public static final int abc_ic_star_black_48dp = 0x7F070021;
   public static final int abc_ic_star_half_black_16dp = 0x7F070022;
   public static final int abc_ic_star_half_black_36dp = 0x7F070023;
   public static final int abc_ic_star_half_black_48dp = 0x7F070024;
   public static final int abc_ic_voice_search_api_material = 0x7F070025;
   public static final int abc_item_background_holo_dark = 0x7F070026;
   public static final int abc_item_background_holo_light = 0x7F070027;
   /**
    * Values rise strictly from one name to the next, so no two names share a number. A reverse map
    * from value to name built over this class would therefore have 681 distinct keys, and a value
    * such as 0x7F070028 identifies exactly this one drawable.
    */
   public static final int abc_list_divider_material = 0x7F070028;
   public static final int abc_list_divider_mtrl_alpha = 0x7F070029;
   public static final int abc_list_focused_holo = 0x7F07002A;
   public static final int abc_list_longpressed_holo = 0x7F07002B;
   public static final int abc_list_pressed_holo_dark = 0x7F07002C;
   public static final int abc_list_pressed_holo_light = 0x7F07002D;
   public static final int abc_list_selector_background_transition_holo_dark = 0x7F07002E;
   public static final int abc_list_selector_background_transition_holo_light = 0x7F07002F;
   public static final int abc_list_selector_disabled_holo_dark = 0x7F070030;
   public static final int abc_list_selector_disabled_holo_light = 0x7F070031;
   public static final int abc_list_selector_holo_dark = 0x7F070032;
   public static final int abc_list_selector_holo_light = 0x7F070033;
   public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7F070034;
   public static final int abc_popup_background_mtrl_mult = 0x7F070035;
   /**
    * These three sort by spelling (indicator, material, small) and so hold 0x36, 0x37 and 0x38.
    * Because every field here is a constant variable, any of them may serve as a case label in a
    * switch. Since the values are distinct, such a switch never hits a duplicate-label compile
    * error.
    */
   public static final int abc_ratingbar_indicator_material = 0x7F070036;
   public static final int abc_ratingbar_material = 0x7F070037;
   public static final int abc_ratingbar_small_material = 0x7F070038;
   public static final int abc_scrubber_control_off_mtrl_alpha = 0x7F070039;
   public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7F07003A;
   public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7F07003B;
   public static final int abc_scrubber_primary_mtrl_alpha = 0x7F07003C;
   public static final int abc_scrubber_track_mtrl_alpha = 0x7F07003D;
   public static final int abc_seekbar_thumb_material = 0x7F07003E;
   public static final int abc_seekbar_tick_mark_material = 0x7F07003F;
   public static final int abc_seekbar_track_material = 0x7F070040;
   public static final int abc_spinner_mtrl_am_alpha = 0x7F070041;
   public static final int abc_spinner_textfield_background_material = 0x7F070042;
   public static final int abc_switch_thumb_material = 0x7F070043;
   public static final int abc_switch_track_mtrl_alpha = 0x7F070044;
   public static final int abc_tab_indicator_material = 0x7F070045;
   public static final int abc_tab_indicator_mtrl_alpha = 0x7F070046;
   /**
    * Every value lies between 0x7F070000 and 0x7F0702A8, below Integer.MAX_VALUE 0x7FFFFFFF, so
    * all are positive ints. Comparing them as signed numbers keeps table order. Worked value:
    * 0x7F070000 is 2131165184 in decimal, and this entry, 0x47 = 71 further on, is 2131165255.
    */
   public static final int abc_text_cursor_material = 0x7F070047;
   public static final int abc_text_select_handle_left_mtrl_dark = 0x7F070048;
   public static final int abc_text_select_handle_left_mtrl_light = 0x7F070049;
   public static final int abc_text_select_handle_middle_mtrl_dark = 0x7F07004A;
   public static final int abc_text_select_handle_middle_mtrl_light = 0x7F07004B;
   public static final int abc_text_select_handle_right_mtrl_dark = 0x7F07004C;
   public static final int abc_text_select_handle_right_mtrl_light = 0x7F07004D;
   public static final int abc_textfield_activated_mtrl_alpha = 0x7F07004E;
   public static final int abc_textfield_default_mtrl_alpha = 0x7F07004F;
   public static final int abc_textfield_search_activated_mtrl_alpha = 0x7F070050;
   public static final int abc_textfield_search_default_mtrl_alpha = 0x7F070051;
   public static final int abc_textfield_search_material = 0x7F070052;
   /**
    * The run of names sharing the abc_ prefix ends here at index 0x53, decimal 83. The run
    * therefore holds 84 entries, positions 0 through 83. The next name sorts after it because 'n'
    * in its second letter follows 'b'.
    */
   public static final int abc_vector_test = 0x7F070053;
   /**
    * Next come 10 names, indices 0x54 through 0x5D. A longer name that begins with a shorter one
    * sorts right after it, which is why the _bg variant on the following line takes 0x55, directly
    * after 0x54.
    */
   public static final int antiaddiction_loading = 0x7F070054;
   public static final int antiaddiction_loading_bg = 0x7F070055;
   /**
    * The underscore (0x5F) sorts before every lowercase letter, so the names continuing with '_'
    * after the shared stem (0x54, 0x55) come before the names continuing with 'u' (from 0x56 on).
    * The same character order decides every tie in the table.
    */
   public static final int antiaddictionui_alert_negative_gray_bg = 0x7F070056;
   public static final int antiaddictionui_alert_positive_bg = 0x7F070057;
   public static final int antiaddictionui_bg_white_radius_8dp = 0x7F070058;
   public static final int antiaddictionui_common_bg_toast = 0x7F070059;
   public static final int antiaddictionui_edit_cursor = 0x7F07005A;
   public static final int antiaddictionui_shape_bg_edit_text_18dp = 0x7F07005B;
   public static final int antiaddictionui_shape_bg_switch_account = 0x7F07005C;
   public static final int antiaddictionui_shape_solid_black_bg_12dp = 0x7F07005D;
   /**
    * A run of 182 names sharing one prefix begins here, indices 0x5E through 0x113 (positions 94
    * to 275). It is the second-largest group in the table, so adding or removing a name earlier in
    * the sort order renumbers all of it.
    */
   public static final int anythink_banner_close = 0x7F07005E;
   public static final int anythink_bottom_media_control = 0x7F07005F;
   public static final int anythink_browser_close_icon = 0x7F070060;
   public static final int anythink_browser_left_icon = 0x7F070061;
   public static final int anythink_browser_refresh_icon = 0x7F070062;
   public static final int anythink_browser_right_icon = 0x7F070063;
   public static final int anythink_browser_unleft_icon = 0x7F070064;
   public static final int anythink_browser_unright_icon = 0x7F070065;
   public static final int anythink_btn_close = 0x7F070066;
   public static final int anythink_btn_close_normal = 0x7F070067;
   public static final int anythink_btn_close_pressed = 0x7F070068;
   /**
    * The disabled, nor and selected variants of one image hold 0x69, 0x6A and 0x6B only because
    * their suffixes sort d < n < s and no other name falls between them. The forward set further
    * down follows the same pattern at 0x76 through 0x78.
    */
   public static final int anythink_cm_backward_disabled = 0x7F070069;
   public static final int anythink_cm_backward_nor = 0x7F07006A;
   public static final int anythink_cm_backward_selected = 0x7F07006B;
   public static final int anythink_cm_circle_50black = 0x7F07006C;
   public static final int anythink_cm_end_animation = 0x7F07006D;
   public static final int anythink_cm_exits_nor = 0x7F07006E;
   public static final int anythink_cm_exits_selected = 0x7F07006F;
   public static final int anythink_cm_feedback_btn_bg = 0x7F070070;
   public static final int anythink_cm_feedback_choice_btn_bg = 0x7F070071;
   public static final int anythink_cm_feedback_choice_btn_bg_nor = 0x7F070072;
   public static final int anythink_cm_feedback_choice_btn_bg_pressed = 0x7F070073;
   public static final int anythink_cm_feedback_dialog_view_bg = 0x7F070074;
   public static final int anythink_cm_feedback_dialog_view_btn_bg = 0x7F070075;
   public static final int anythink_cm_forward_disabled = 0x7F070076;
   public static final int anythink_cm_forward_nor = 0x7F070077;
   public static final int anythink_cm_forward_selected = 0x7F070078;
   public static final int anythink_cm_head = 0x7F070079;
   public static final int anythink_cm_highlight = 0x7F07007A;
   public static final int anythink_cm_progress = 0x7F07007B;
   public static final int anythink_cm_refresh_nor = 0x7F07007C;
   public static final int anythink_cm_refresh_selected = 0x7F07007D;
   public static final int anythink_cm_tail = 0x7F07007E;
   public static final int anythink_confirm_dialog_btn_cta = 0x7F07007F;
   public static final int anythink_core_blue_corner_button_bg = 0x7F070080;
   public static final int anythink_core_icon_close = 0x7F070081;
   public static final int anythink_core_loading = 0x7F070082;
   public static final int anythink_core_warn_icon = 0x7F070083;
   public static final int anythink_expressad_alertview_bg = 0x7F070084;
   public static final int anythink_expressad_alertview_cancel_bg = 0x7F070085;
   public static final int anythink_expressad_alertview_cancel_bg_nor = 0x7F070086;
   public static final int anythink_expressad_alertview_cancel_bg_pressed = 0x7F070087;
   public static final int anythink_expressad_alertview_confirm_bg = 0x7F070088;
   public static final int anythink_expressad_alertview_confirm_bg_nor = 0x7F070089;
   public static final int anythink_expressad_alertview_confirm_bg_pressed = 0x7F07008A;
   public static final int anythink_expressad_backward = 0x7F07008B;
   public static final int anythink_expressad_exits = 0x7F07008C;
   public static final int anythink_expressad_forward = 0x7F07008D;
   public static final int anythink_expressad_progress_drawable = 0x7F07008E;
   public static final int anythink_expressad_refresh = 0x7F07008F;
   public static final int anythink_finger_media_control = 0x7F070090;
   public static final int anythink_icon_click_circle = 0x7F070091;
   public static final int anythink_icon_click_hand = 0x7F070092;
   public static final int anythink_icon_play_bg = 0x7F070093;
   public static final int anythink_interstitial_loading_default = 0x7F070094;
   public static final int anythink_myoffer_ad_logo = 0x7F070095;
   public static final int anythink_myoffer_arrow_up = 0x7F070096;
   public static final int anythink_myoffer_banner_close = 0x7F070097;
   public static final int anythink_myoffer_base_close_icon = 0x7F070098;
   public static final int anythink_myoffer_bg_banner = 0x7F070099;
   public static final int anythink_myoffer_bg_banner_ad_choice = 0x7F07009A;
   public static final int anythink_myoffer_bg_banner_native = 0x7F07009B;
   public static final int anythink_myoffer_bg_bottom_banner = 0x7F07009C;
   public static final int anythink_myoffer_bg_btn_cta_banner = 0x7F07009D;
   public static final int anythink_myoffer_bg_btn_cta_banner_radius_24 = 0x7F07009E;
   public static final int anythink_myoffer_bg_button_round_border_white = 0x7F07009F;
   public static final int anythink_myoffer_bg_circle_white = 0x7F0700A0;
   public static final int anythink_myoffer_bg_feedback_button = 0x7F0700A1;
   public static final int anythink_myoffer_bg_feedback_dialog = 0x7F0700A2;
   public static final int anythink_myoffer_bg_feedback_submit = 0x7F0700A3;
   public static final int anythink_myoffer_bg_feedback_submit_normal = 0x7F0700A4;
   public static final int anythink_myoffer_bg_feedback_submit_pressed = 0x7F0700A5;
   public static final int anythink_myoffer_bg_feedback_textview = 0x7F0700A6;
   public static final int anythink_myoffer_bg_feedback_textview_color = 0x7F0700A7;
   public static final int anythink_myoffer_bg_feedback_textview_normal = 0x7F0700A8;
   public static final int anythink_myoffer_bg_feedback_textview_pressed = 0x7F0700A9;
   public static final int anythink_myoffer_bg_shake_border_thumb = 0x7F0700AA;
   public static final int anythink_myoffer_close_icon = 0x7F0700AB;
   public static final int anythink_myoffer_dash_white_line = 0x7F0700AC;
   public static final int anythink_myoffer_feedback_dialog_close = 0x7F0700AD;
   public static final int anythink_myoffer_feedback_icon = 0x7F0700AE;
   public static final int anythink_myoffer_g2c_fullori_bg = 0x7F0700AF;
   public static final int anythink_myoffer_g2c_fullori_corner_bg = 0x7F0700B0;
   public static final int anythink_myoffer_g2c_fullori_finger = 0x7F0700B1;
   public static final int anythink_myoffer_g2c_gesture_bg = 0x7F0700B2;
   public static final int anythink_myoffer_g2c_jump_confirm_bg = 0x7F0700B3;
   public static final int anythink_myoffer_g2c_jump_confirm_cta_bg = 0x7F0700B4;
   public static final int anythink_myoffer_g2c_question_dialog_bg = 0x7F0700B5;
   public static final int anythink_myoffer_g2c_question_dialog_cta_bg = 0x7F0700B6;
   public static final int anythink_myoffer_g2c_seek_bar_bg = 0x7F0700B7;
   public static final int anythink_myoffer_g2c_slide_finger = 0x7F0700B8;
   public static final int anythink_myoffer_guide_to_click_finger = 0x7F0700B9;
   public static final int anythink_myoffer_half_screen_bg_feedback_normal = 0x7F0700BA;
   public static final int anythink_myoffer_half_screen_bg_feedback_pressed = 0x7F0700BB;
   public static final int anythink_myoffer_icon_red_packet = 0x7F0700BC;
   public static final int anythink_myoffer_invalid_button_shape = 0x7F0700BD;
   public static final int anythink_myoffer_invalid_button_shape_radius_24 = 0x7F0700BE;
   public static final int anythink_myoffer_left_white_arrow = 0x7F0700BF;
   public static final int anythink_myoffer_letter_bottom = 0x7F0700C0;
   public static final int anythink_myoffer_letter_tip = 0x7F0700C1;
   public static final int anythink_myoffer_letter_top = 0x7F0700C2;
   public static final int anythink_myoffer_loading = 0x7F0700C3;
   public static final int anythink_myoffer_panel_textview_2 = 0x7F0700C4;
   public static final int anythink_myoffer_panel_textview_banner = 0x7F0700C5;
   public static final int anythink_myoffer_reward_icon = 0x7F0700C6;
   public static final int anythink_myoffer_right_arrow = 0x7F0700C7;
   public static final int anythink_myoffer_seek_bar_icon = 0x7F0700C8;
   public static final int anythink_myoffer_shake_icon = 0x7F0700C9;
   public static final int anythink_myoffer_splash_ad_label_bg = 0x7F0700CA;
   public static final int anythink_myoffer_splash_bg_info = 0x7F0700CB;
   public static final int anythink_myoffer_splash_bg_rectangle_btn_cta_asseblem = 0x7F0700CC;
   public static final int anythink_myoffer_splash_bg_rectangle_btn_cta_directly_asseblem = 0x7F0700CD;
   public static final int anythink_myoffer_splash_bg_shake_hint_text = 0x7F0700CE;
   public static final int anythink_myoffer_splash_bg_skip = 0x7F0700CF;
   public static final int anythink_myoffer_splash_star = 0x7F0700D0;
   public static final int anythink_myoffer_splash_star_gray = 0x7F0700D1;
   public static final int anythink_myoffer_video_mute_icon = 0x7F0700D2;
   public static final int anythink_myoffer_video_mute_v2 = 0x7F0700D3;
   public static final int anythink_myoffer_video_no_mute_v2 = 0x7F0700D4;
   public static final int anythink_myoffer_webview_bg_reload_button = 0x7F0700D5;
   public static final int anythink_myoffer_webview_reload_icon = 0x7F0700D6;
   public static final int anythink_native_advanced_close_icon = 0x7F0700D7;
   public static final int anythink_order_layout_list_bg = 0x7F0700D8;
   public static final int anythink_reward_activity_ad_end_land_des_rl_hot = 0x7F0700D9;
   public static final int anythink_reward_close = 0x7F0700DA;
   public static final int anythink_reward_close_ec = 0x7F0700DB;
   public static final int anythink_reward_end_close_shape_oval = 0x7F0700DC;
   public static final int anythink_reward_end_land_shape = 0x7F0700DD;
   public static final int anythink_reward_end_pager_logo = 0x7F0700DE;
   public static final int anythink_reward_end_shape_oval = 0x7F0700DF;
   public static final int anythink_reward_flag_cn = 0x7F0700E0;
   public static final int anythink_reward_flag_en = 0x7F0700E1;
   public static final int anythink_reward_more_offer_default_bg = 0x7F0700E2;
   public static final int anythink_reward_notice = 0x7F0700E3;
   public static final int anythink_reward_popview_close = 0x7F0700E4;
   public static final int anythink_reward_shape_choice = 0x7F0700E5;
   public static final int anythink_reward_shape_choice_rl = 0x7F0700E6;
   public static final int anythink_reward_shape_end_pager = 0x7F0700E7;
   public static final int anythink_reward_shape_mf_selector = 0x7F0700E8;
   public static final int anythink_reward_shape_mof_like_normal = 0x7F0700E9;
   public static final int anythink_reward_shape_mof_like_pressed = 0x7F0700EA;
   public static final int anythink_reward_shape_order = 0x7F0700EB;
   public static final int anythink_reward_shape_order_history = 0x7F0700EC;
   public static final int anythink_reward_shape_progress = 0x7F0700ED;
   public static final int anythink_reward_shape_videoend_buttonbg = 0x7F0700EE;
   public static final int anythink_reward_sound_close = 0x7F0700EF;
   public static final int anythink_reward_sound_open = 0x7F0700F0;
   public static final int anythink_reward_user = 0x7F0700F1;
   public static final int anythink_reward_vast_end_close = 0x7F0700F2;
   public static final int anythink_reward_vast_end_ok = 0x7F0700F3;
   public static final int anythink_reward_video_icon = 0x7F0700F4;
   public static final int anythink_reward_video_progressbar_bg = 0x7F0700F5;
   public static final int anythink_reward_video_time_count_num_bg = 0x7F0700F6;
   public static final int anythink_shape_corners_bg = 0x7F0700F7;
   public static final int anythink_shape_splash_circle_14 = 0x7F0700F8;
   public static final int anythink_shape_splash_corners_14 = 0x7F0700F9;
   public static final int anythink_shape_splash_rightbottom_corners_10 = 0x7F0700FA;
   public static final int anythink_slide_hand = 0x7F0700FB;
   public static final int anythink_slide_rightarrow = 0x7F0700FC;
   public static final int anythink_splash_ad = 0x7F0700FD;
   public static final int anythink_splash_ad_en = 0x7F0700FE;
   public static final int anythink_splash_ad_right_bottom_corner_en = 0x7F0700FF;
   /**
    * The index carries from 0x0FF on the line above to 0x100 here. The entry field is 16 bits
    * wide, so the carry stays inside it and the type byte 0x07 is unchanged. The same holds up to
    * 0xFFFF, far above the 0x2A8 used in total.
    */
   public static final int anythink_splash_ad_right_bottom_corner_zh = 0x7F070100;
   public static final int anythink_splash_btn_arrow_right = 0x7F070101;
   public static final int anythink_splash_btn_circle = 0x7F070102;
   public static final int anythink_splash_btn_finger = 0x7F070103;
   public static final int anythink_splash_btn_go = 0x7F070104;
   public static final int anythink_splash_btn_light = 0x7F070105;
   public static final int anythink_splash_btn_shake = 0x7F070106;
   public static final int anythink_splash_button_bg_gray = 0x7F070107;
   public static final int anythink_splash_button_bg_gray_55 = 0x7F070108;
   public static final int anythink_splash_button_bg_green = 0x7F070109;
   public static final int anythink_splash_close_bg = 0x7F07010A;
   public static final int anythink_splash_m_circle = 0x7F07010B;
   public static final int anythink_splash_notice = 0x7F07010C;
   public static final int anythink_splash_pop_ad = 0x7F07010D;
   public static final int anythink_splash_pop_ad_en = 0x7F07010E;
   public static final int anythink_splash_popview_close = 0x7F07010F;
   public static final int anythink_splash_popview_default = 0x7F070110;
   public static final int anythink_video_common_full_star = 0x7F070111;
   public static final int anythink_video_common_full_while_star = 0x7F070112;
   public static final int anythink_video_common_half_star = 0x7F070113;
   /**
    * Three unprefixed names sit between two prefix runs because plain sorting places "bg" and
    * "cancel" after the run above and before the "ct" names. Their positions are 276, 277 and 278
    * (0x114 to 0x116). Any name sorting into this gap shifts every later value.
    */
   public static final int bg_loading = 0x7F070114;
   public static final int cancel = 0x7F070115;
   public static final int cancel_pressed = 0x7F070116;
   /**
    * A run of 15 names, indices 0x117 through 0x125 (positions 279 to 293). Its default_app_logo
    * entry, 0x11F, is a different ID from the other names ending the same way further down. A
    * shared name tail never implies a shared value.
    */
   public static final int ct_account_auth_login_btn_selector = 0x7F070117;
   public static final int ct_account_auth_privacy_checkbox = 0x7F070118;
   public static final int ct_account_auth_privacy_checked = 0x7F070119;
   public static final int ct_account_auth_privacy_uncheck = 0x7F07011A;
   public static final int ct_account_auth_return_normal = 0x7F07011B;
   public static final int ct_account_auth_return_press = 0x7F07011C;
   public static final int ct_account_auth_return_selector = 0x7F07011D;
   public static final int ct_account_brand_logo = 0x7F07011E;
   public static final int ct_account_default_app_logo = 0x7F07011F;
   public static final int ct_account_dialog_cancel_selector = 0x7F070120;
   public static final int ct_account_dialog_confirm_selector = 0x7F070121;
   public static final int ct_account_dialog_conner_bg = 0x7F070122;
   public static final int ct_account_login_loading_icon = 0x7F070123;
   public static final int ct_account_logo_circle_shade = 0x7F070124;
   public static final int ct_account_progressbar_gradient = 0x7F070125;
   /**
    * A run of 25 names, indices 0x126 through 0x13E. Inside it, the express_ names sort after
    * exit_fullscreen because "exi" precedes "exp". They therefore start at 0x12B rather than next
    * to the other express-free icons.
    */
   public static final int gdt_ic_back = 0x7F070126;
   public static final int gdt_ic_browse = 0x7F070127;
   public static final int gdt_ic_download = 0x7F070128;
   public static final int gdt_ic_enter_fullscreen = 0x7F070129;
   public static final int gdt_ic_exit_fullscreen = 0x7F07012A;
   public static final int gdt_ic_express_back_to_port = 0x7F07012B;
   public static final int gdt_ic_express_close = 0x7F07012C;
   public static final int gdt_ic_express_enter_fullscreen = 0x7F07012D;
   public static final int gdt_ic_express_pause = 0x7F07012E;
   public static final int gdt_ic_express_play = 0x7F07012F;
   public static final int gdt_ic_express_volume_off = 0x7F070130;
   public static final int gdt_ic_express_volume_on = 0x7F070131;
   public static final int gdt_ic_native_back = 0x7F070132;
   public static final int gdt_ic_native_download = 0x7F070133;
   public static final int gdt_ic_native_volume_off = 0x7F070134;
   public static final int gdt_ic_native_volume_on = 0x7F070135;
   public static final int gdt_ic_pause = 0x7F070136;
   public static final int gdt_ic_play = 0x7F070137;
   public static final int gdt_ic_progress_thumb_normal = 0x7F070138;
   public static final int gdt_ic_replay = 0x7F070139;
   public static final int gdt_ic_seekbar_background = 0x7F07013A;
   public static final int gdt_ic_seekbar_progress = 0x7F07013B;
   public static final int gdt_ic_video_detail_close = 0x7F07013C;
   public static final int gdt_ic_volume_off = 0x7F07013D;
   public static final int gdt_ic_volume_on = 0x7F07013E;
   /**
    * This name takes 0x13F and sorts before the icon_ names at 0x140 to 0x142, because after "ic"
    * the underscore precedes the letter 'o'. A shorter stem followed by an underscore always lands
    * ahead of a longer word sharing that stem.
    */
   public static final int ic_webview_close = 0x7F07013F;
   public static final int icon_back = 0x7F070140;
   public static final int icon_close = 0x7F070141;
   public static final int icon_triangle = 0x7F070142;
   public static final int logo_tap_certification_service = 0x7F070143;
   /**
    * The largest run starts here: 262 names, indices 0x144 through 0x249 (positions 324 to 585),
    * about 38 percent of the table. Its internal order is purely by spelling, so neighbouring
    * values carry no meaning beyond their sort position.
    */
   public static final int m4399_ea_activation_9patch_paste_bg = 0x7F070144;
   public static final int m4399_ea_activation_dialog_confirm_bg = 0x7F070145;
   public static final int m4399_ea_activation_dialog_get_cdk_bg = 0x7F070146;
   public static final int m4399_ea_activation_shape_input_bg = 0x7F070147;
   public static final int m4399_ea_ic_activation_more = 0x7F070148;
   public static final int m4399_mobile_account_default_app_logo = 0x7F070149;
   public static final int m4399_ope_aga_selector_btn_bg = 0x7F07014A;
   public static final int m4399_ope_aga_selector_btn_text = 0x7F07014B;
   public static final int m4399_ope_aga_visitor_auth_tips = 0x7F07014C;
   public static final int m4399_ope_announcement_rec_ic_select = 0x7F07014D;
   public static final int m4399_ope_announcement_rec_ic_selected = 0x7F07014E;
   public static final int m4399_ope_anti_change_account = 0x7F07014F;
   public static final int m4399_ope_arrow_right_green = 0x7F070150;
   public static final int m4399_ope_arrow_right_grey = 0x7F070151;
   public static final int m4399_ope_avatar_default = 0x7F070152;
   public static final int m4399_ope_ball_pop_delete = 0x7F070153;
   public static final int m4399_ope_ball_rubbish = 0x7F070154;
   public static final int m4399_ope_ball_rubbish_in = 0x7F070155;
   public static final int m4399_ope_banner_bg = 0x7F070156;
   public static final int m4399_ope_banner_bg_login = 0x7F070157;
   public static final int m4399_ope_block_captcha_bar_fail = 0x7F070158;
   public static final int m4399_ope_block_captcha_bar_start = 0x7F070159;
   public static final int m4399_ope_block_captcha_bar_success = 0x7F07015A;
   public static final int m4399_ope_block_captcha_bg = 0x7F07015B;
   public static final int m4399_ope_captcha_loading_bg = 0x7F07015C;
   public static final int m4399_ope_captcha_refresh = 0x7F07015D;
   public static final int m4399_ope_checkbox_selector_not_tip = 0x7F07015E;
   public static final int m4399_ope_click_catpcha_text_bar_fail_bg = 0x7F07015F;
   public static final int m4399_ope_contact_nav = 0x7F070160;
   public static final int m4399_ope_coupon_dialog_shape_bg = 0x7F070161;
   public static final int m4399_ope_coupon_shape_content_bg_left_white = 0x7F070162;
   public static final int m4399_ope_coupon_shape_content_bg_left_yellow = 0x7F070163;
   public static final int m4399_ope_coupon_shape_content_bg_right = 0x7F070164;
   public static final int m4399_ope_coupon_shape_icon_available_exclusive = 0x7F070165;
   public static final int m4399_ope_coupon_shape_icon_available_vip = 0x7F070166;
   public static final int m4399_ope_coupon_tip_ic_close = 0x7F070167;
   public static final int m4399_ope_customer_service_btn_bg = 0x7F070168;
   public static final int m4399_ope_customer_service_input_bg = 0x7F070169;
   public static final int m4399_ope_dialog_bg = 0x7F07016A;
   public static final int m4399_ope_dialog_submit_loading = 0x7F07016B;
   public static final int m4399_ope_fab_hide_checkbox_selector = 0x7F07016C;
   public static final int m4399_ope_fab_hide_no_reminder = 0x7F07016D;
   public static final int m4399_ope_fab_hide_no_reminder_pressed = 0x7F07016E;
   public static final int m4399_ope_face_verify = 0x7F07016F;
   public static final int m4399_ope_face_verify_failure = 0x7F070170;
   public static final int m4399_ope_face_verify_maintenance = 0x7F070171;
   public static final int m4399_ope_face_verify_success = 0x7F070172;
   public static final int m4399_ope_ic_close = 0x7F070173;
   public static final int m4399_ope_ic_play_nomal = 0x7F070174;
   public static final int m4399_ope_ic_refresh = 0x7F070175;
   public static final int m4399_ope_ic_tips_warning = 0x7F070176;
   public static final int m4399_ope_ic_video_edit_slider = 0x7F070177;
   public static final int m4399_ope_notice_dialog_shape_bg = 0x7F070178;
   public static final int m4399_ope_notice_layer_scrollbar_vertical_thumb = 0x7F070179;
   public static final int m4399_ope_notice_layer_scrollbar_vertical_track = 0x7F07017A;
   public static final int m4399_ope_pay_arrow_grey_down = 0x7F07017B;
   public static final int m4399_ope_pay_btn_confirm_bg_2 = 0x7F07017C;
   public static final int m4399_ope_pay_card_editor_bg = 0x7F07017D;
   public static final int m4399_ope_pay_card_editor_cursor = 0x7F07017E;
   public static final int m4399_ope_pay_card_exceed_label_bg = 0x7F07017F;
   public static final int m4399_ope_pay_channel_radio = 0x7F070180;
   /**
    * The three numbered variants take 0x181, 0x182 and 0x183, in the order of their final digits.
    * That holds only because single digits sort in numeric order. A tenth variant ending in _10
    * would sort between _1 and _2.
    */
   public static final int m4399_ope_pay_channel_state_bg_1 = 0x7F070181;
   public static final int m4399_ope_pay_channel_state_bg_2 = 0x7F070182;
   public static final int m4399_ope_pay_channel_state_bg_3 = 0x7F070183;
   public static final int m4399_ope_pay_coupon_arrow_red = 0x7F070184;
   public static final int m4399_ope_pay_coupon_shape_icon = 0x7F070185;
   public static final int m4399_ope_pay_coupon_shape_icon_vip = 0x7F070186;
   public static final int m4399_ope_pay_coupon_tip_shape_icon = 0x7F070187;
   public static final int m4399_ope_pay_coupon_title_icon = 0x7F070188;
   public static final int m4399_ope_pay_finger_1 = 0x7F070189;
   public static final int m4399_ope_pay_finger_2 = 0x7F07018A;
   public static final int m4399_ope_pay_history_empty_ic = 0x7F07018B;
   public static final int m4399_ope_pay_history_record_divider = 0x7F07018C;
   public static final int m4399_ope_pay_history_record_failed_ic = 0x7F07018D;
   public static final int m4399_ope_pay_history_record_processing_ic = 0x7F07018E;
   public static final int m4399_ope_pay_money_item_bg = 0x7F07018F;
   public static final int m4399_ope_pay_radio_normal = 0x7F070190;
   public static final int m4399_ope_pay_radio_selected = 0x7F070191;
   public static final int m4399_ope_pay_recommend_activities_icon = 0x7F070192;
   public static final int m4399_ope_pay_retain_arrow_right = 0x7F070193;
   public static final int m4399_ope_pay_retain_dialog_ip = 0x7F070194;
   public static final int m4399_ope_pay_shape_btn_confirm_l = 0x7F070195;
   public static final int m4399_ope_pay_shape_btn_confirm_r = 0x7F070196;
   public static final int m4399_ope_pay_shape_panel = 0x7F070197;
   public static final int m4399_ope_pay_shape_vip_container = 0x7F070198;
   public static final int m4399_ope_pay_shape_vip_label = 0x7F070199;
   public static final int m4399_ope_pay_small_ftnn_logo = 0x7F07019A;
   public static final int m4399_ope_pay_status_failed = 0x7F07019B;
   public static final int m4399_ope_pay_status_fragment_bottom_bg = 0x7F07019C;
   public static final int m4399_ope_pay_status_processing = 0x7F07019D;
   public static final int m4399_ope_pay_status_success = 0x7F07019E;
   public static final int m4399_ope_pay_status_success_coupon_completed_bg = 0x7F07019F;
   public static final int m4399_ope_pay_status_success_coupon_gap_bg = 0x7F0701A0;
   public static final int m4399_ope_pay_status_success_coupon_incomplete_bg = 0x7F0701A1;
   public static final int m4399_ope_pay_status_success_coupon_left_bg = 0x7F0701A2;
   public static final int m4399_ope_pay_status_success_coupon_right_bg = 0x7F0701A3;
   public static final int m4399_ope_pay_vip_card_bg = 0x7F0701A4;
   public static final int m4399_ope_pay_vip_card_bg_port = 0x7F0701A5;
   public static final int m4399_ope_pay_vip_level_upgrade_icon = 0x7F0701A6;
   public static final int m4399_ope_pay_vip_progress_in_bg = 0x7F0701A7;
   public static final int m4399_ope_pay_vip_progress_out_bg = 0x7F0701A8;
   /**
    * The pop_logo names follow spelling, not count: four 0x1A9, one_hide 0x1AA, one_normal 0x1AB,
    * three 0x1AC, two_hide 0x1AD, two_normal 0x1AE. Code that walks these by value visits them in
    * that alphabetical order, not one, two, three, four.
    */
   public static final int m4399_ope_pop_logo_four_normal = 0x7F0701A9;
   public static final int m4399_ope_pop_logo_one_hide = 0x7F0701AA;
   public static final int m4399_ope_pop_logo_one_normal = 0x7F0701AB;
   public static final int m4399_ope_pop_logo_three_normal = 0x7F0701AC;
   public static final int m4399_ope_pop_logo_two_hide = 0x7F0701AD;
   public static final int m4399_ope_pop_logo_two_normal = 0x7F0701AE;
   public static final int m4399_ope_question = 0x7F0701AF;
   public static final int m4399_ope_quick_auth_check_selector = 0x7F0701B0;
   public static final int m4399_ope_quick_auth_ic_selected = 0x7F0701B1;
   public static final int m4399_ope_quick_auth_ic_unselect = 0x7F0701B2;
   public static final int m4399_ope_quit_dialog_item_activitys = 0x7F0701B3;
   public static final int m4399_ope_quit_dialog_item_arrow = 0x7F0701B4;
   public static final int m4399_ope_quit_dialog_item_coupon = 0x7F0701B5;
   public static final int m4399_ope_quit_dialog_item_empty = 0x7F0701B6;
   public static final int m4399_ope_quit_dialog_item_forum = 0x7F0701B7;
   public static final int m4399_ope_quit_dialog_item_gift = 0x7F0701B8;
   public static final int m4399_ope_quit_dialog_item_strategy = 0x7F0701B9;
   public static final int m4399_ope_quit_dialog_main_ip = 0x7F0701BA;
   public static final int m4399_ope_quit_dialog_title_bg = 0x7F0701BB;
   public static final int m4399_ope_record_menu_item_arrow = 0x7F0701BC;
   public static final int m4399_ope_refresh = 0x7F0701BD;
   public static final int m4399_ope_ripple_borderless_grey = 0x7F0701BE;
   public static final int m4399_ope_ripple_coupon_dialog_btn = 0x7F0701BF;
   public static final int m4399_ope_ripple_coupon_dialog_btn_cancel_bg = 0x7F0701C0;
   public static final int m4399_ope_ripple_pay_success_coupon_obtain = 0x7F0701C1;
   public static final int m4399_ope_ripple_pay_success_coupon_use = 0x7F0701C2;
   public static final int m4399_ope_ripple_quit_item_bg = 0x7F0701C3;
   public static final int m4399_ope_ripple_r10_white = 0x7F0701C4;
   public static final int m4399_ope_ripple_r18_27c089 = 0x7F0701C5;
   /**
    * Digits sort before the underscore, so r18 (0x1C5) and the two r45 names (0x1C6, 0x1C7) come
    * before the r4_ names (0x1C8, 0x1C9). Within each prefix the comparison is character by
    * character, not numeric.
    */
   public static final int m4399_ope_ripple_r45_666666 = 0x7F0701C6;
   public static final int m4399_ope_ripple_r45_green = 0x7F0701C7;
   public static final int m4399_ope_ripple_r4_ff5b45 = 0x7F0701C8;
   public static final int m4399_ope_ripple_r4_green = 0x7F0701C9;
   public static final int m4399_ope_ripple_rectangle_gray = 0x7F0701CA;
   public static final int m4399_ope_ripple_rectangle_white = 0x7F0701CB;
   public static final int m4399_ope_ripple_stroke_r45 = 0x7F0701CC;
   public static final int m4399_ope_ripple_verify_sms_btn_confirm_bg = 0x7F0701CD;
   public static final int m4399_ope_ripple_verify_sms_outline_bg = 0x7F0701CE;
   public static final int m4399_ope_ripple_video_edit_btn_bg = 0x7F0701CF;
   public static final int m4399_ope_shape_edt_cursor = 0x7F0701D0;
   public static final int m4399_ope_shape_network_error_btn_bg = 0x7F0701D1;
   public static final int m4399_ope_shape_quit_dialog_empty_bg = 0x7F0701D2;
   public static final int m4399_ope_shape_quit_dialog_item_activitys = 0x7F0701D3;
   public static final int m4399_ope_shape_quit_dialog_item_coupon = 0x7F0701D4;
   public static final int m4399_ope_shape_quit_dialog_item_forum = 0x7F0701D5;
   public static final int m4399_ope_shape_quit_dialog_item_gift = 0x7F0701D6;
   public static final int m4399_ope_shape_quit_dialog_item_strategy = 0x7F0701D7;
   /**
    * The same character-by-character rule gives r10 at 0x1D8, r12 at 0x1D9, r1_ at 0x1DA and r2_
    * at 0x1DB. A "r1" followed by a digit sorts before "r1" followed by an underscore.
    */
   public static final int m4399_ope_shape_r10_outline_white = 0x7F0701D8;
   public static final int m4399_ope_shape_r12_gray = 0x7F0701D9;
   public static final int m4399_ope_shape_r1_white = 0x7F0701DA;
   public static final int m4399_ope_shape_r2_27c089 = 0x7F0701DB;
   public static final int m4399_ope_shape_r2_black = 0x7F0701DC;
   public static final int m4399_ope_shape_r2_outline_gray = 0x7F0701DD;
   public static final int m4399_ope_shape_r45_f2f2f2 = 0x7F0701DE;
   public static final int m4399_ope_shape_r4_black = 0x7F0701DF;
   public static final int m4399_ope_shape_r4_gray = 0x7F0701E0;
   public static final int m4399_ope_shape_r4_green = 0x7F0701E1;
   public static final int m4399_ope_shape_r4_green_dark = 0x7F0701E2;
   public static final int m4399_ope_shape_r4_left_green = 0x7F0701E3;
   public static final int m4399_ope_shape_r4_right_green = 0x7F0701E4;
   public static final int m4399_ope_shape_r4_transparent_outline_green = 0x7F0701E5;
   public static final int m4399_ope_shape_r4_video_edit_tips_bg = 0x7F0701E6;
   public static final int m4399_ope_shape_r8_gray = 0x7F0701E7;
   public static final int m4399_ope_shape_record_r8_gray = 0x7F0701E8;
   public static final int m4399_ope_shape_record_r8_white = 0x7F0701E9;
   public static final int m4399_ope_shape_retain_content_bg = 0x7F0701EA;
   public static final int m4399_ope_shape_vip_upgrade_dialog_stationery_bg = 0x7F0701EB;
   public static final int m4399_ope_shape_vip_upgrade_envelope_bg_below = 0x7F0701EC;
   public static final int m4399_ope_shape_vip_upgrade_envelope_bg_top = 0x7F0701ED;
   public static final int m4399_ope_share_dialog_bg = 0x7F0701EE;
   public static final int m4399_ope_share_feed_icon = 0x7F0701EF;
   public static final int m4399_ope_share_gamebox_icon = 0x7F0701F0;
   public static final int m4399_ope_share_generate_icon = 0x7F0701F1;
   public static final int m4399_ope_share_group_icon = 0x7F0701F2;
   public static final int m4399_ope_share_label_bg = 0x7F0701F3;
   public static final int m4399_ope_share_placeholder = 0x7F0701F4;
   public static final int m4399_ope_share_pm_icon = 0x7F0701F5;
   public static final int m4399_ope_share_qq_icon = 0x7F0701F6;
   public static final int m4399_ope_share_qzone_icon = 0x7F0701F7;
   public static final int m4399_ope_share_save_icon = 0x7F0701F8;
   public static final int m4399_ope_share_wechat_icon = 0x7F0701F9;
   public static final int m4399_ope_share_weixin = 0x7F0701FA;
   public static final int m4399_ope_share_wzone_icon = 0x7F0701FB;
   public static final int m4399_ope_support_dialog_bg = 0x7F0701FC;
   public static final int m4399_ope_support_dialog_btn_negative_bg = 0x7F0701FD;
   public static final int m4399_ope_support_dialog_btn_positive_bg = 0x7F0701FE;
   public static final int m4399_ope_support_dialog_btn_single_bg = 0x7F0701FF;
   public static final int m4399_ope_support_ic_close = 0x7F070200;
   public static final int m4399_ope_support_ic_left_arrow = 0x7F070201;
   public static final int m4399_ope_support_item_bg = 0x7F070202;
   public static final int m4399_ope_support_nav_icon_bg = 0x7F070203;
   public static final int m4399_ope_support_network_abnormal_large = 0x7F070204;
   public static final int m4399_ope_support_network_abnormal_small = 0x7F070205;
   public static final int m4399_ope_support_progress_bar_h_drawable = 0x7F070206;
   public static final int m4399_ope_support_right_arrow_yellow = 0x7F070207;
   public static final int m4399_ope_support_ripple_border_radius_grey = 0x7F070208;
   public static final int m4399_ope_support_scroll_thumb_v = 0x7F070209;
   public static final int m4399_ope_support_webview_backward = 0x7F07020A;
   public static final int m4399_ope_support_webview_backward_focused = 0x7F07020B;
   public static final int m4399_ope_support_webview_backward_normal = 0x7F07020C;
   public static final int m4399_ope_support_webview_close = 0x7F07020D;
   public static final int m4399_ope_support_webview_close_focused = 0x7F07020E;
   public static final int m4399_ope_support_webview_close_normal = 0x7F07020F;
   /**
    * Paired landscape and port close icons take 0x210 and 0x211, and the placeholder set follows
    * at 0x212 through 0x219. The position of each depends only on spelling, so renaming any of
    * them can move its number even if no name is added.
    */
   public static final int m4399_ope_uc_ic_close_landscape = 0x7F070210;
   public static final int m4399_ope_uc_ic_close_port = 0x7F070211;
   public static final int m4399_ope_uc_placeholder_action = 0x7F070212;
   public static final int m4399_ope_uc_placeholder_avatar = 0x7F070213;
   public static final int m4399_ope_uc_placeholder_banner = 0x7F070214;
   public static final int m4399_ope_uc_placeholder_content = 0x7F070215;
   public static final int m4399_ope_uc_placeholder_tab = 0x7F070216;
   public static final int m4399_ope_uc_placeholder_top = 0x7F070217;
   public static final int m4399_ope_uc_placeholder_union = 0x7F070218;
   public static final int m4399_ope_uc_placeholder_user_info = 0x7F070219;
   public static final int m4399_ope_upd_prg_outside_bg = 0x7F07021A;
   public static final int m4399_ope_upd_scroll_bar_bg = 0x7F07021B;
   public static final int m4399_ope_upgrade_vip_icon_close_gray = 0x7F07021C;
   public static final int m4399_ope_upgrade_vip_upgrade_bg_gloss = 0x7F07021D;
   public static final int m4399_ope_verify_cancel_btn_selector = 0x7F07021E;
   public static final int m4399_ope_verify_confirm_btn_selector = 0x7F07021F;
   public static final int m4399_ope_verify_confirm_text_selector = 0x7F070220;
   public static final int m4399_ope_verify_shape_editor = 0x7F070221;
   public static final int m4399_ope_vip_coupon_dialog_shape_bg = 0x7F070222;
   public static final int m4399_ope_vip_coupon_shape_content_bg_left_yellow = 0x7F070223;
   public static final int m4399_ope_vip_coupon_shape_content_bg_right = 0x7F070224;
   public static final int m4399_ope_vip_upgrade_dialog_arrow = 0x7F070225;
   public static final int m4399_ope_vip_upgrade_dialog_get_bg = 0x7F070226;
   public static final int m4399_ope_vip_upgrade_dialog_left_silk = 0x7F070227;
   public static final int m4399_ope_vip_upgrade_dialog_light_bar = 0x7F070228;
   public static final int m4399_ope_vip_upgrade_dialog_right_silk = 0x7F070229;
   public static final int m4399_ope_vip_upgrade_dialog_star = 0x7F07022A;
   public static final int m4399_ope_vip_upgrade_dialog_stroke = 0x7F07022B;
   public static final int m4399_ope_vip_upgrade_item_corner_bg = 0x7F07022C;
   public static final int m4399_ope_vip_upgrade_scroll_bar_bg = 0x7F07022D;
   public static final int m4399_ope_white_translucent_back = 0x7F07022E;
   public static final int m4399_pad_game_box_logo = 0x7F07022F;
   public static final int m4399_pad_ic_ok = 0x7F070230;
   public static final int m4399_pad_layer_shadow_bg = 0x7F070231;
   public static final int m4399_pad_loading = 0x7F070232;
   public static final int m4399_pad_selector_btn_bg = 0x7F070233;
   public static final int m4399_pad_shape_round_gray = 0x7F070234;
   public static final int m4399_pad_shape_virtual_horizontal_line_gray = 0x7F070235;
   public static final int m4399_pad_success = 0x7F070236;
   public static final int m4399_progress_dialog_drawable = 0x7F070237;
   public static final int m4399_record_help_guide = 0x7F070238;
   public static final int m4399_record_help_icon = 0x7F070239;
   public static final int m4399_record_menu_close_icon = 0x7F07023A;
   public static final int m4399_record_menu_edit = 0x7F07023B;
   public static final int m4399_record_menu_enter = 0x7F07023C;
   public static final int m4399_record_permission_audio = 0x7F07023D;
   public static final int m4399_record_permission_video = 0x7F07023E;
   public static final int m4399_record_publish_play_icon = 0x7F07023F;
   public static final int m4399_record_selector_setting_duration_item = 0x7F070240;
   public static final int m4399_record_set_quit = 0x7F070241;
   public static final int m4399_record_set_voice_switch_on = 0x7F070242;
   /**
    * This name differs from the line above by one extra 't' in its second word. Because '_'
    * precedes 't', every set_ name (0x241, 0x242) sorts before it, so it lands at 0x243 after
    * both, not beside the switch_on entry it resembles.
    */
   public static final int m4399_record_sett_voice_switch_off = 0x7F070243;
   public static final int m4399_record_sus_arrow = 0x7F070244;
   public static final int m4399_record_sus_edit = 0x7F070245;
   public static final int m4399_record_sus_edit_run = 0x7F070246;
   public static final int m4399_record_sus_edit_stop = 0x7F070247;
   public static final int m4399_record_sus_menu_more = 0x7F070248;
   public static final int m4399_record_video_shape_icon = 0x7F070249;
   /**
    * This unprefixed name takes 0x24A, distinct from 0x11F, 0x149 and 0x292 held by the other
    * names that end in account_default_app_logo. Each must be referenced by its full name; none
    * can stand in for another by value.
    */
   public static final int mobile_account_default_app_logo = 0x7F07024A;
   /**
    * The next 12 names, indices 0x24B through 0x256, include the final notify_ entry. It sorts
    * last because "notify" follows "notification" at the sixth letter, 'y' after 'i'.
    */
   public static final int notification_action_background = 0x7F07024B;
   public static final int notification_bg = 0x7F07024C;
   public static final int notification_bg_low = 0x7F07024D;
   public static final int notification_bg_low_normal = 0x7F07024E;
   public static final int notification_bg_low_pressed = 0x7F07024F;
   public static final int notification_bg_normal = 0x7F070250;
   public static final int notification_bg_normal_pressed = 0x7F070251;
   public static final int notification_icon_background = 0x7F070252;
   public static final int notification_template_icon_bg = 0x7F070253;
   public static final int notification_template_icon_low_bg = 0x7F070254;
   public static final int notification_tile_bg = 0x7F070255;
   public static final int notify_panel_notification_icon_bg = 0x7F070256;
   /**
    * A run of 20 names, indices 0x257 through 0x26A (positions 599 to 618). Like every group, its
    * start depends on how many names sort before it, so it would move by one for each name added
    * earlier.
    */
   public static final int tds_common_alert_negative_gray_bg = 0x7F070257;
   public static final int tds_common_alert_positive_bg = 0x7F070258;
   public static final int tds_common_authorize_cancel = 0x7F070259;
   public static final int tds_common_authorize_cancel_pressed = 0x7F07025A;
   public static final int tds_common_bg_gray_radius_8dp = 0x7F07025B;
   public static final int tds_common_bg_loading = 0x7F07025C;
   public static final int tds_common_bg_tap_toast = 0x7F07025D;
   public static final int tds_common_bg_toast = 0x7F07025E;
   public static final int tds_common_bg_white_radius_8dp = 0x7F07025F;
   public static final int tds_common_btn_close = 0x7F070260;
   public static final int tds_common_ic_avatar_default = 0x7F070261;
   public static final int tds_common_ic_preloading_avatar = 0x7F070262;
   public static final int tds_common_ic_refresh = 0x7F070263;
   public static final int tds_common_loading_toast = 0x7F070264;
   public static final int tds_common_permission_alert_bg = 0x7F070265;
   public static final int tds_common_permission_close = 0x7F070266;
   public static final int tds_common_permission_negative_bg = 0x7F070267;
   public static final int tds_common_permission_positive_bg = 0x7F070268;
   public static final int tds_common_tap_toast_avatar = 0x7F070269;
   public static final int tds_common_webview_close = 0x7F07026A;
   /**
    * The dark and light frames hold adjacent values 0x26B and 0x26C, in that order because 'd'
    * precedes 'l'. As elsewhere, code should name each one directly rather than derive one from
    * the other.
    */
   public static final int tooltip_frame_dark = 0x7F07026B;
   public static final int tooltip_frame_light = 0x7F07026C;
   /**
    * The 7 names from here, 0x26D through 0x273, share a stem with the 11 names at 0x274 through
    * 0x27E. This group comes first because an underscore after the shared two letters sorts before
    * the letter 'd'.
    */
   public static final int tt_appdownloader_action_bg = 0x7F07026D;
   public static final int tt_appdownloader_action_new_bg = 0x7F07026E;
   public static final int tt_appdownloader_ad_detail_download_progress = 0x7F07026F;
   public static final int tt_appdownloader_detail_download_success_bg = 0x7F070270;
   public static final int tt_appdownloader_download_progress_bar_horizontal = 0x7F070271;
   public static final int tt_appdownloader_download_progress_bar_horizontal_new = 0x7F070272;
   public static final int tt_appdownloader_download_progress_bar_horizontal_night = 0x7F070273;
   public static final int ttdownloader_bg_appinfo_btn = 0x7F070274;
   public static final int ttdownloader_bg_appinfo_dialog = 0x7F070275;
   public static final int ttdownloader_bg_button_blue_corner = 0x7F070276;
   public static final int ttdownloader_bg_kllk_btn1 = 0x7F070277;
   public static final int ttdownloader_bg_kllk_btn2 = 0x7F070278;
   public static final int ttdownloader_bg_transparent = 0x7F070279;
   public static final int ttdownloader_bg_white_corner = 0x7F07027A;
   public static final int ttdownloader_dash_line = 0x7F07027B;
   public static final int ttdownloader_icon_back_arrow = 0x7F07027C;
   public static final int ttdownloader_icon_download = 0x7F07027D;
   public static final int ttdownloader_icon_yes = 0x7F07027E;
   /**
    * A run of 18 names, indices 0x27F through 0x290. The login button has normal, press and unable
    * variants at 0x286 to 0x288, in sorted order. No value in the table is 0, which
    * View.setBackgroundResource and similar platform calls treat as no resource.
    */
   public static final int umcsdk_check_image = 0x7F07027F;
   public static final int umcsdk_exception_bg = 0x7F070280;
   public static final int umcsdk_exception_icon = 0x7F070281;
   public static final int umcsdk_get_smscode_btn_bg = 0x7F070282;
   public static final int umcsdk_load_complete_w = 0x7F070283;
   public static final int umcsdk_load_dot_white = 0x7F070284;
   public static final int umcsdk_login_btn_bg = 0x7F070285;
   public static final int umcsdk_login_btn_normal = 0x7F070286;
   public static final int umcsdk_login_btn_press = 0x7F070287;
   public static final int umcsdk_login_btn_unable = 0x7F070288;
   public static final int umcsdk_mobile_logo = 0x7F070289;
   public static final int umcsdk_return_bg = 0x7F07028A;
   public static final int umcsdk_shape_input = 0x7F07028B;
   public static final int umcsdk_sms_normal = 0x7F07028C;
   public static final int umcsdk_sms_press = 0x7F07028D;
   public static final int umcsdk_sms_unable = 0x7F07028E;
   public static final int umcsdk_toast_bg = 0x7F07028F;
   public static final int umcsdk_uncheck_image = 0x7F070290;
   public static final int unicom_account_brand_logo = 0x7F070291;
   public static final int unicom_account_default_app_logo = 0x7F070292;
   /**
    * The last run, 22 names, indices 0x293 through 0x2A8. A bare name sorts before longer names
    * that extend it, so the entry at 0x2A3 precedes the round_corner entries from 0x2A4. Likewise
    * custom_ (to 0x29A) precedes customer_ (from 0x29B).
    */
   public static final int wbcf_button_bg = 0x7F070293;
   public static final int wbcf_checkbox_style_b = 0x7F070294;
   public static final int wbcf_custom_auth_btn_checked = 0x7F070295;
   public static final int wbcf_custom_auth_btn_unchecked = 0x7F070296;
   public static final int wbcf_custom_long_tip_bg = 0x7F070297;
   public static final int wbcf_custom_protocol_text_bg = 0x7F070298;
   public static final int wbcf_custom_result_cancel_btn = 0x7F070299;
   public static final int wbcf_custom_result_yes_btn = 0x7F07029A;
   public static final int wbcf_customer_long_tip_bg = 0x7F07029B;
   public static final int wbcf_customer_long_tip_bg_white = 0x7F07029C;
   public static final int wbcf_network_retry_tip_bg = 0x7F07029D;
   public static final int wbcf_permission_tip_bg = 0x7F07029E;
   public static final int wbcf_protocol_btn_checked = 0x7F07029F;
   public static final int wbcf_protocol_btn_unchecked = 0x7F0702A0;
   public static final int wbcf_protocol_text_bg = 0x7F0702A1;
   public static final int wbcf_protocol_text_bg_white = 0x7F0702A2;
   public static final int wbcf_round = 0x7F0702A3;
   public static final int wbcf_round_corner_bg = 0x7F0702A4;
   public static final int wbcf_round_corner_bg_cancel = 0x7F0702A5;
   public static final int wbcf_round_corner_bg_cancel_white = 0x7F0702A6;
   public static final int wbcf_round_corner_bg_press = 0x7F0702A7;
   /**
    * Final entry at index 0x2A8, decimal 680, which confirms 681 names in total. A new name
    * sorting after this one would take 0x7F0702A9. One sorting anywhere earlier would instead
    * raise every following value by one.
    */
   public static final int wbcf_round_corner_dialog_bg = 0x7F0702A8;

   /**
    * Being private, this is the only constructor and is unreachable from outside, so no instance
    * can be made by ordinary code. Combined with the final modifier, this leaves the static
    * constants as the only way the class is used.
    */
   private R$drawable() {
   }
}

package com.tradplus.ads.baidu;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int bd_bg_app_icon = 2131165266;
        public static final int bd_bg_black_round_rectangle = 2131165267;
        public static final int bd_bg_blur_white = 2131165268;
        public static final int bd_bg_hot_recommendation = 2131165269;
        public static final int bd_bg_red_circle = 2131165270;
        public static final int bd_bg_red_rect = 2131165271;
        public static final int bd_bg_red_ribbon_circle = 2131165272;
        public static final int bd_bg_red_ribbon_rect = 2131165273;
        public static final int bd_bg_round_corner_blue = 2131165274;
        public static final int bd_bg_square_round_corner_blue = 2131165275;
        public static final int bd_ic_arrow_up = 2131165276;
        public static final int bd_ic_black_arrow_left = 2131165277;
        public static final int bd_ic_black_cross = 2131165278;
        public static final int bd_ic_black_three_points = 2131165279;
        public static final int bd_ic_blue_no_ad = 2131165280;
        public static final int bd_ic_fallback = 2131165281;
        public static final int bd_ic_fallback_gray = 2131165282;
        public static final int bd_ic_gift_box = 2131165283;
        public static final int bd_ic_gift_ribbon = 2131165284;
        public static final int bd_ic_gold_star = 2131165285;
        public static final int bd_ic_gray_ad = 2131165286;
        public static final int bd_ic_gray_ad_logo = 2131165287;
        public static final int bd_ic_gray_bqt_logo = 2131165288;
        public static final int bd_ic_gray_complaints = 2131165289;
        public static final int bd_ic_gray_cross = 2131165290;
        public static final int bd_ic_gray_cross_black_round = 2131165291;
        public static final int bd_ic_gray_cross_white_oval = 2131165292;
        public static final int bd_ic_gray_left_quot = 2131165293;
        public static final int bd_ic_gray_logo = 2131165294;
        public static final int bd_ic_gray_low_quality = 2131165295;
        public static final int bd_ic_gray_repeat = 2131165296;
        public static final int bd_ic_gray_right_quot = 2131165297;
        public static final int bd_ic_gray_star = 2131165298;
        public static final int bd_ic_gray_unlike = 2131165299;
        public static final int bd_ic_guide_circle = 2131165300;
        public static final int bd_ic_guide_finger = 2131165301;
        public static final int bd_ic_half_gold_star = 2131165302;
        public static final int bd_ic_light_gray_cross = 2131165303;
        public static final int bd_ic_orange_cross = 2131165304;
        public static final int bd_ic_slide_arrow_duplicate = 2131165305;
        public static final int bd_ic_slide_arrow_point = 2131165306;
        public static final int bd_ic_stars = 2131165307;
        public static final int bd_ic_twist_phone = 2131165308;
        public static final int bd_ic_video_play = 2131165309;
        public static final int bd_ic_white_ad_gray_bg = 2131165310;
        public static final int bd_ic_white_ad_logo = 2131165311;
        public static final int bd_ic_white_ad_logo_gray_bg = 2131165312;
        public static final int bd_ic_white_answer_error = 2131165313;
        public static final int bd_ic_white_answer_right = 2131165314;
        public static final int bd_ic_white_apo = 2131165315;
        public static final int bd_ic_white_arrow_left = 2131165316;
        public static final int bd_ic_white_arrow_right = 2131165317;
        public static final int bd_ic_white_bqt_gray_bg = 2131165318;
        public static final int bd_ic_white_bqt_logo = 2131165319;
        public static final int bd_ic_white_bqt_logo_gray_bg = 2131165320;
        public static final int bd_ic_white_comments = 2131165321;
        public static final int bd_ic_white_cross = 2131165322;
        public static final int bd_ic_white_cross_circle_shadow = 2131165323;
        public static final int bd_ic_white_cross_dark_round = 2131165324;
        public static final int bd_ic_white_cross_in_circle = 2131165325;
        public static final int bd_ic_white_dl = 2131165326;
        public static final int bd_ic_white_finger_shadow = 2131165327;
        public static final int bd_ic_white_fullscreen_shrink = 2131165328;
        public static final int bd_ic_white_fullscreen_stretch = 2131165329;
        public static final int bd_ic_white_link = 2131165330;
        public static final int bd_ic_white_logo = 2131165331;
        public static final int bd_ic_white_logo_gray_bg = 2131165332;
        public static final int bd_ic_white_pause = 2131165333;
        public static final int bd_ic_white_pause_gray_round = 2131165334;
        public static final int bd_ic_white_play = 2131165335;
        public static final int bd_ic_white_replay = 2131165336;
        public static final int bd_ic_white_replay_gray_round = 2131165337;
        public static final int bd_ic_white_shake_gesture = 2131165338;
        public static final int bd_ic_white_speed075 = 2131165339;
        public static final int bd_ic_white_speed100 = 2131165340;
        public static final int bd_ic_white_speed125 = 2131165341;
        public static final int bd_ic_white_speed150 = 2131165342;
        public static final int bd_ic_white_speed175 = 2131165343;
        public static final int bd_ic_white_speed200 = 2131165344;
        public static final int bd_ic_white_three_points = 2131165345;
        public static final int bd_ic_white_voice = 2131165346;
        public static final int bd_ic_white_voice_mute = 2131165347;
        public static final int bd_ic_yellow_dl_black_bg = 2131165348;
        public static final int bd_ic_yellow_lp_black_bg = 2131165349;
        public static final int bd_progress_bar_horizontal_blue = 2131165350;
        public static final int bd_rsp_big_red_heart = 2131165351;
        public static final int bd_rsp_small_red_heart = 2131165352;
        public static final int core_icon_close = 2131165415;
        public static final int core_loading = 2131165416;
        public static final int ic_stat_bd_notif_download = 2131165455;
        public static final int tp_icon = 2131165826;


        private drawable() {
        }
    }

    public static final class id {
        public static final int btn_action = 2131231012;
        public static final int btn_close = 2131231014;
        public static final int button1 = 2131231023;
        public static final int button2 = 2131231024;
        public static final int content_layout = 2131231077;
        public static final int content_status = 2131231078;
        public static final int content_text = 2131231079;
        public static final int desc = 2131231126;
        public static final int icon = 2131231211;
        public static final int left_icon = 2131231954;
        public static final int notification_container = 2131232009;
        public static final int notification_title = 2131232012;
        public static final int progress = 2131232066;
        public static final int progress_bar = 2131232067;
        public static final int title = 2131232306;
        public static final int tp_drag_buttom = 2131232329;
        public static final int tp_layout_info = 2131232377;
        public static final int tp_policy_agree_view = 2131232395;
        public static final int tp_policy_content_view = 2131232396;
        public static final int tp_policy_loading_view = 2131232397;
        public static final int tp_policy_reject_view = 2131232398;
        public static final int tp_policy_webview_area = 2131232399;
        public static final int tp_tips = 2131232405;
        public static final int tp_tx_appname = 2131232414;

        private id() {
        }
    }

    public static final class layout {
        public static final int baidu_mobads_notification_layout = 2131427360;
        public static final int mobads_cutom_notification_layout = 2131427576;
        public static final int tp_layout_adinfo = 2131427708;
        public static final int tp_layout_consent = 2131427709;
        public static final int tp_layout_drap = 2131427710;
        public static final int tp_privace_policy_layout = 2131427717;

        private layout() {
        }
    }

    public static final class style {
        public static final int bd_activity_dialog_theme = 2131755404;
        public static final int bd_custom_notification_text = 2131755405;
        public static final int bd_custom_notification_title = 2131755406;
        public static final int bd_custom_progress_bar = 2131755407;

        private style() {
        }
    }

    public static final class xml {
        public static final int bd_file_paths = 2131886080;
        public static final int tp_network_security_config = 2131886090;

        private xml() {
        }
    }
}

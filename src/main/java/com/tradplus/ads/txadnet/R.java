package com.tradplus.ads.txadnet;

public final class R {
    private R() {
    }

    public static final class anim {
        public static final int slide_right_in = 0x7f01003d;
        public static final int slide_up = 0x7f01003e;
        private anim() {}
    }
    public static final class drawable {
        /**
         * 叉号
         */
        public static final int core_icon_close = 0x7f0700e7;
        public static final int core_loading = 0x7f0700e8;
        public static final int gdt_ic_express_pause = 0x7f070105;
        public static final int gdt_ic_express_play = 0x7f070106;
        public static final int tp_icon = 0x7f070282;
        private drawable() {}
    }
    public static final class id {
        /**
         * 关闭按钮
         */
        public static final int btn_close = 0x7f080126;
        /**
         * 拖动条的的滑动的按钮
         */
        public static final int tp_drag_buttom = 0x7f080649;
        public static final int tp_layout_info = 0x7f080679;
        /**
         * 隐私协议同意界面
         */
        public static final int tp_policy_agree_view = 0x7f08068b;
        /**
         * 隐私协议界面
         */
        public static final int tp_policy_content_view = 0x7f08068c;
        /**
         * 隐私协议加载状态
         */
        public static final int tp_policy_loading_view = 0x7f08068d;
        /**
         * 隐私协议拒绝界面
         */
        public static final int tp_policy_reject_view = 0x7f08068e;
        public static final int tp_policy_webview_area = 0x7f08068f;
        public static final int tp_tips = 0x7f080695;
        public static final int tp_tx_appname = 0x7f08069e;
        private id() {}
    }
    public static final class integer {
        public static final int min_screen_width_bucket = 0x7f090008;
        private integer() {}
    }
    public static final class layout {
        public static final int tp_layout_adinfo = 0x7f0b017c;
        public static final int tp_layout_consent = 0x7f0b017d;
        public static final int tp_layout_drap = 0x7f0b017e;
        public static final int tp_privace_policy_layout = 0x7f0b0185;
        private layout() {}
    }
    public static final class string {
        public static final int app_name = 0x7f0f0021;
        private string() {}
    }
    public static final class style {

        public static final int DialogAnimationRight = 0x7f1000b3;
        public static final int DialogAnimationUp = 0x7f1000b4;
        public static final int DialogFullScreen = 0x7f1000b5;

        private style() {}
    }
    public static final class xml {
        public static final int gdt_file_path = 0x7f120004;
        public static final int tp_network_security_config = 0x7f12000a;
        private xml() {}
    }
}

package com.rallerel.musicapp;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 2131034168;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_btn_later = 2131165264;
        public static int bg_btn_update = 2131165265;
        public static int bg_update_dialog = 2131165266;
        public static int ic_launcher_background = 2131165283;
        public static int ic_launcher_foreground = 2131165284;
        public static int ic_pause = 2131165285;
        public static int ic_play_arrow = 2131165286;
        public static int ic_skip_next = 2131165287;
        public static int ic_skip_previous = 2131165288;
        public static int ic_update_sparkle = 2131165289;
        public static int splash = 2131165304;

        private drawable() {
        }
    }

    public static final class id {
        public static int btn_update_later = 2131230787;
        public static int btn_update_now = 2131230788;
        public static int iv_update_icon = 2131230829;
        public static int tv_update_message = 2131230911;
        public static int tv_update_title = 2131230912;
        public static int tv_update_version = 2131230913;
        public static int webview = 2131230923;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int bridge_layout_main = 2131427357;
        public static int dialog_update_available = 2131427359;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_round = 2131492866;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131558428;
        public static int custom_url_scheme = 2131558436;
        public static int package_name = 2131558438;
        public static int title_activity_main = 2131558441;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131623941;
        public static int AppTheme_NoActionBar = 2131623942;
        public static int AppTheme_NoActionBarLaunch = 2131623943;

        private style() {
        }
    }

    public static final class xml {
        public static int config = 2131755008;
        public static int file_paths = 2131755009;

        private xml() {
        }
    }
}

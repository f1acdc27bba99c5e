package org.velrato.app;

public final class R {
    private R() {}

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {}
    }

    public static final class id {
        public static int swipe_refresh = 2131230866;
        public static int webview       = 2131230900;
        public static int no_internet   = 2131230823;
        public static int btn_retry     = 2131230785;
        public static int progress_bar  = 2131230832;
        public static int splash_cover  = 2131230859;

        private id() {}
    }

    public static final class string {
        public static int app_name             = 2131558428;
        public static int no_internet_title    = 2131558434;
        public static int no_internet_body     = 2131558433;
        public static int retry                = 2131558438;
        public static int no_app               = 2131558432;
        public static int cannot_open_file     = 2131558429;
        public static int press_back_again     = 2131558437;
        public static int org_name             = 2131558436;
        public static int new_version          = 2131558430;
        public static int ok                   = 2131558435;
        public static int no                   = 2131558431;
        public static int yes                  = 2131558441;

        private string() {}
    }

    /** Styles. */
    public static final class style {
        public static int AppTheme        = 2131623941;
        public static int AppTheme_Launch = 2131623942;

        private style() {}
    }

    /** Colors. */
    public static final class color {
        public static int brand               = 2131034145;
        public static int brand_dark          = 2131034146;
        public static int page_bg             = 2131034180;
        public static int splash_bg           = 2131034195;
        public static int ic_launcher_background = 2131034165;

        private color() {}
    }

    /** Drawables / app icons. */
    public static final class drawable {
        public static int ic_launcher_logo = 2131165271;
        public static int ic_notification  = 2131165272;
        public static int splash_logo      = 2131165286;
        public static int splash           = 2131165285;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher       = 2131492864;
        public static int ic_launcher_round = 2131492865;

        private mipmap() {}
    }

    public static final class xml {
        public static int share_paths      = 2131755009;
        public static int network_security = 2131755008;

        private xml() {}
    }
}

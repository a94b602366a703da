package cl.lormenex.heartbeat;

public final class R {
    private R() {}

    public static final class color {
        public static int brand_accent  = 2131034145;
        public static int brand_primary = 2131034146;
        public static int muted         = 2131034179;
        public static int offline       = 2131034182;
        public static int online        = 2131034183;
        public static int white         = 2131034206;

        private color() {}
    }

    public static final class drawable {
        public static int ic_radar = 2131165277;

        private drawable() {}
    }

    public static final class id {
        public static int badgeVersion    = 2131230782;
        public static int btnCloseSession = 2131230786;
        public static int btnSearchDevice = 2131230787;
        public static int btnStart        = 2131230788;
        public static int btnUpdate       = 2131230789;
        public static int lblDevice       = 2131230821;
        public static int lblFooter       = 2131230822;
        public static int lblLastPing     = 2131230823;
        public static int lblState        = 2131230824;
        public static int linkPrivacy     = 2131230827;
        public static int linkTerms       = 2131230828;
        public static int subtitle        = 2131230876;
        public static int updateBanner    = 2131230904;
        public static int updateText      = 2131230905;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher       = 2131492864;
        public static int ic_launcher_round = 2131492865;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name              = 2131558428;
        public static int hb_channel_desc       = 2131558436;
        public static int hb_channel_name       = 2131558437;

        private string() {}
    }

    public static final class xml {
        public static int file_paths = 2131755008;

        private xml() {}
    }
}

package app.calnevex;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background=0x7f050043;
        public static int window_bg=0x7f050068;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background=0x7f070075;
        public static int ic_launcher_foreground=0x7f070076;
        public static int ic_notify=0x7f070077;
        public static int ic_tracking=0x7f070078;
        public static int splash=0x7f070088;
        private drawable() {}
    }

    public static final class layout {
        public static int activity_main=0x7f0b001c;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher=0x7f0c0000;
        public static int ic_launcher_bg=0x7f0c0001;
        public static int ic_launcher_foreground=0x7f0c0002;
        public static int ic_launcher_round=0x7f0c0003;
        private mipmap() {}
    }

    public static final class string {
        public static int about_emoji=0x7f0d001b;
        public static int about_tagline=0x7f0d001c;
        public static int app_name=0x7f0d001e;
        public static int capacitor_background_geolocation_notification_channel_name=0x7f0d0026;
        public static int capacitor_background_geolocation_notification_color=0x7f0d0027;
        public static int capacitor_background_geolocation_notification_icon=0x7f0d0028;
        public static int contact_email=0x7f0d003b;
        public static int custom_url_scheme=0x7f0d003c;
        public static int package_name=0x7f0d003e;
        public static int title_activity_main=0x7f0d0041;
        private string() {}
    }

    public static final class style {
        public static int AppTheme=0x7f0e0005;
        public static int AppTheme_NoActionBar=0x7f0e0006;
        public static int AppTheme_NoActionBarLaunch=0x7f0e0007;
        private style() {}
    }

    public static final class xml {
        public static int config=0x7f100000;
        public static int file_paths=0x7f100001;
        private xml() {}
    }
}

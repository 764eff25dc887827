package ee.galnorix.sammuvarav;

public final class R {
    private R(){}
    public static final class string {
        public static int package_name=0x7f0e003e, gcm_defaultSenderId=0x7f0e0038,
        google_storage_bucket=0x7f0e003c, google_app_id=0x7f0e003a,
        google_crash_reporting_api_key=0x7f0e003b, google_api_key=0x7f0e0039,
        project_id=0x7f0e003f, custom_url_scheme=0x7f0e0036,
        app_name=0x7f0e001c, title_activity_main=0x7f0e0042;
        private string(){}
    }
    public static final class drawable {
        public static int splash=0x7f070086, ic_stat_sammu=0x7f070077,
        ic_launcher_foreground=0x7f070076, ic_launcher_background=0x7f070075;
        private drawable(){}
    }
    public static final class style {
        public static int AppTheme_NoActionBar=0x7f0f0006, AppTheme_NoActionBarLaunch=0x7f0f0007,
        AppTheme=0x7f0f0005;
        private style(){}
    }
    public static final class layout {
        public static int activity_main=0x7f0b001c;
        private layout(){}
    }
    public static final class xml {
        public static int file_paths=0x7f110002, device_admin=0x7f110001, config=0x7f110000;
        private xml(){}
    }
    public static final class mipmap {
        public static int ic_launcher=0x7f0c0000, ic_launcher_round=0x7f0c0002, ic_launcher_foreground=0x7f0c0001;
        private mipmap(){}
    }
    public static final class color {
        public static int ic_launcher_background=0x7f050043;
        private color(){}
    }
}

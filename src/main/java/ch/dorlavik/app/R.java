package ch.dorlavik.app;

public final class R {
    private R() {}

    public static final class color {
        public static int background = 0x7f05001d;
        public static int muted = 0x7f050042;
        public static int navy = 0x7f050043;
        public static int navy_light = 0x7f050044;
        public static int pink = 0x7f050047;
        public static int white = 0x7f05005e;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f07005d;
        public static int ic_launcher_foreground = 0x7f07005e;
        public static int ic_notification = 0x7f07005f;
        private drawable() {}
    }

    public static final class id {
        public static int btnRetry = 0x7f080041;
        public static int offlineView = 0x7f08006f;
        public static int swipeRefresh = 0x7f080093;
        public static int webView = 0x7f0800b5;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0d001c;
        public static int offline_message = 0x7f0d0024;
        public static int offline_title = 0x7f0d0025;
        public static int retry = 0x7f0d0026;
        private string() {}
    }

    public static final class style {
        public static int Theme_Dorlavik = 0x7f0e010a;
        private style() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f100000;
        public static int network_security_config = 0x7f100001;
        private xml() {}
    }
}

package dev.evrerix.live;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int app_icon = 0x7f050000;
        public static int ic_evrerix_cast = 0x7f050058;
        public static int ic_evrerix_fit = 0x7f050059;
        public static int ic_evrerix_rotate = 0x7f05005a;
        public static int logo_background = 0x7f05005b;
        public static int logo_mark = 0x7f05005c;
        public static int evrerix_sports_icon = 0x7f05005d;
    }

    public static final class font {
        private font() {}
        public static int cairo = 0x7f060000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0b0001;
    }

    public static final class style {
        private style() {}
        public static int Theme_EvreRixLive = 0x7f0c002a;
    }
}

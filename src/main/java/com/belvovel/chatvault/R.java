package com.belvovel.chatvault;

public final class R {
    private R() {}

    public static final class color {
        public static int brand = 0x7f030002;
        public static int window_bg = 0x7f030009;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f050006;
        public static int ic_stat = 0x7f050007;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;
        public static int channel_backup = 0x7f0a000a;

        private string() {}
    }

    public static final class style {
        public static int Theme_ChatVault = 0x7f0b0009;

        private style() {}
    }
}

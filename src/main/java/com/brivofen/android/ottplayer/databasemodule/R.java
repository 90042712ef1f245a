package com.brivofen.android.ottplayer.databasemodule;

public final class R {
    private R() {}

    public static final class color {
        public static final int colorAccent = 2131099744;
        public static final int colorPrimary = 2131099745;
        public static final int colorPrimaryDark = 2131099746;

        private color() {}
    }

    public static final class drawable {
        public static final int ic_launcher_background = 2131231137;
        public static final int ic_launcher_foreground = 2131231138;

        private drawable() {}
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131755009;
        public static final int ic_launcher_round = 2131755010;

        private mipmap() {}
    }

    public static final class string {
        public static final int app_name = 2131951656;
        public static final int sqlite_access_exception_message = 2131952276;

        private string() {}
    }

    public static final class style {
        public static final int AppTheme = 2132017159;

        private style() {}
    }
}

package com.solrovo.beta;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 2131492865;

        private string() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131361792;

        private mipmap() {}
    }

    public static final class drawable {
        public static int solrovo_launcher_foreground = 2131034113;

        private drawable() {}
    }

    public static final class color {
        public static int solrovo_icon_background = 2130903044;

        private color() {}
    }

    public static final class style {
        public static int Theme_SolroVo = 2131558442;

        private style() {}
    }
}

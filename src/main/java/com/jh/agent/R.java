package com.jh.agent;

/**
 * 고정 R 상수: drawable·mipmap·style 리소스 id.
 */
public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_bg   = 0x7f08005e;
        public static int ic_launcher_fg   = 0x7f08005f;
        public static int ic_launcher_mono = 0x7f080060;
        public static int ic_stat          = 0x7f080061;
        public static int ic_app           = 0x7f080057;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher       = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;

        private mipmap() {}
    }

    public static final class style {
        public static int Theme_JHAgent = 0x7f0e010a;

        private style() {}
    }
}

package com.sollator.jxing;

public final class R {
    private R() { }

    public static final class drawable {
        private drawable() { }

        public static final int scan_line = 2131231070;

        public static final int wx_scan_line = 2131231126;

        public static final int zfb_grid_scan_line = 2131231147;
    }

    public static final class string {
        private string() { }

        public static final int app_name = 2131820606;
    }
}

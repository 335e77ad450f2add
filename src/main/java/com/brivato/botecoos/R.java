package com.brivato.botecoos;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int coco_loco_logo = 0x7f010000;
        public static int ic_botecoos = 0x7f010001;
    }

    public static final class string {
        private string() {}
        public static int connection_back_hint = 0x7f020000;
        public static int connection_blocked_hint = 0x7f020001;
        public static int connection_blocked_title = 0x7f020002;
        public static int connection_brand = 0x7f020003;
        public static int connection_failed_hint = 0x7f020004;
        public static int connection_failed_title = 0x7f020005;
        public static int connection_http_hint = 0x7f020006;
        public static int connection_http_title = 0x7f020007;
        public static int connection_loading_hint = 0x7f020008;
        public static int connection_loading_title = 0x7f020009;
        public static int connection_retry = 0x7f02000a;
        public static int connection_server_label = 0x7f02000b;
        public static int connection_ssl_hint = 0x7f02000c;
        public static int connection_ssl_title = 0x7f02000d;
        public static int connection_timeout_hint = 0x7f02000e;
        public static int connection_timeout_title = 0x7f02000f;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 0x7f030000;
    }
}

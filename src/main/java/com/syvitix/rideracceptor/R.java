package com.syvitix.rideracceptor;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 0x7f050021;
        public static int purple_200 = 0x7f050307;
        public static int purple_500 = 0x7f050308;
        public static int purple_700 = 0x7f050309;
        public static int teal_200 = 0x7f050316;
        public static int teal_700 = 0x7f050317;
        public static int white = 0x7f05031a;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 0x7f0700a6;
        public static int ic_launcher_foreground = 0x7f0700a7;
        public static int payment_qr_placeholder = 0x7f070104;
        public static int premium_header = 0x7f070105;
        public static int rider_acceptor_icon = 0x7f070106;
        public static int ic_vec_dashboard = 0x7f0700b6;
        public static int ic_vec_ride = 0x7f0700ba;
        public static int ic_vec_apps = 0x7f0700b4;
        public static int ic_vec_accessibility = 0x7f0700b3;
        public static int ic_vec_overlay = 0x7f0700b9;
        public static int ic_vec_battery = 0x7f0700b5;
        public static int ic_vec_history = 0x7f0700b7;
        public static int ic_vec_notification = 0x7f0700b8;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f10001f;
        public static int accessibility_service_description = 0x7f10001b;
        public static int google_web_client_id = 0x7f100052;
        public static int firebase_api_key = 0x7f10004e;
        public static int firebase_application_id = 0x7f10004f;
        public static int firebase_project_id = 0x7f100050;
        public static int firebase_storage_bucket = 0x7f100051;
        public static int payment_upi_id = 0x7f1000c0;
        public static int payment_qr_note = 0x7f1000bf;
    }

    public static final class style {
        private style() {}

        public static int Theme_RiderAcceptor = 0x7f110276;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f130000;
        public static int data_extraction_rules = 0x7f130001;
        public static int ride_automation_accessibility = 0x7f130003;
    }
}

package com.bradero;

public final class R {

    public static final class array {
        public static int com_google_firebase_crashlytics_build_ids_arch = 2130903042;
        public static int com_google_firebase_crashlytics_build_ids_build_id = 2130903043;
        public static int com_google_firebase_crashlytics_build_ids_lib = 2130903044;

        private array() {
        }
    }

    public static final class color {
        public static int black = 2131099715;
        public static int hm4_ui_blue = 2131099762;
        public static int hm4_ui_dark_blue = 2131099763;
        public static int white = 2131099818;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_onesignal_large_icon_default = 2131231012;
        public static int ic_stat_onesignal_default = 2131231018;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_background = 2131689473;
        public static int ic_launcher_foreground = 2131689474;
        public static int ic_launcher_round = 2131689475;
        public static int ic_stat_ic_notification = 2131689476;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_base = 2131886166;
        public static int app_id = 2131886167;
        public static int app_misconfigured = 2131886168;
        public static int app_name = 2131886169;
        public static int appsflyer_dev_key = 2131886203;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131886205;
        public static int default_notification_channel_id = 2131886225;
        public static int default_web_client_id = 2131886226;
        public static int devstage = 2131886227;
        public static int facebook_app_id = 2131886231;
        public static int facebook_client_token = 2131886232;
        public static int firebase_database_url = 2131886237;
        public static int gcm_defaultSenderId = 2131886238;
        public static int google_api_key = 2131886244;
        public static int google_app_id = 2131886245;
        public static int google_crash_reporting_api_key = 2131886246;
        public static int google_storage_bucket = 2131886247;
        public static int language_code = 2131886254;
        public static int license_failed = 2131886255;
        public static int onesignal_app_id = 2131886277;
        public static int package_name = 2131886278;
        public static int project_id = 2131886282;
        public static int sign_in_failed = 2131886291;
        public static int unknown_error = 2131886297;

        private string() {
        }
    }

    public static final class xml {
        public static int network_security_config = 2132082692;

        private xml() {
        }
    }

    private R() {
    }
}

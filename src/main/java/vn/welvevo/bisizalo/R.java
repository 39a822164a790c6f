package vn.welvevo.bisizalo;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int bisizalo_accent = 2131034145;
        public static int bisizalo_bg_dark = 2131034146;
        public static int bisizalo_blue = 2131034147;
        public static int bisizalo_blue_dark = 2131034148;
        public static int bisizalo_icon_bg = 2131034149;
        public static int black = 2131034150;
        public static int text_primary = 2131034884;
        public static int text_secondary = 2131034885;
        public static int white = 2131034888;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int bg_version_badge = 2131165305;
        public static int bg_version_badge_update = 2131165306;
        public static int dot_status_amber = 2131165320;
        public static int dot_status_green = 2131165321;
        public static int ic_launcher_foreground_img = 2131165326;
        public static int ic_notification = 2131165334;
        public static int ic_update = 2131165336;
        public static int progress_bar_horizontal = 2131165408;
    }

    public static final class id {
        private id() {
        }

        public static int btn_retry = 2131230808;
        public static int btn_update_error = 2131230809;
        public static int error_layout = 2131230877;
        public static int error_text = 2131230878;
        public static int fullscreen_container = 2131230897;
        public static int main_coordinator = 2131230936;
        public static int progress_bar = 2131231042;
        public static int swipe_refresh = 2131231111;
        public static int tv_app_version = 2131231158;
        public static int version_badge_container = 2131231164;
        public static int version_status_dot = 2131231165;
        public static int web_view = 2131231173;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_main = 2131427356;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131689500;
        public static int btn_update = 2131689508;
        public static int cannot_open_link = 2131689509;
        public static int checking_update = 2131689513;
        public static int copy_image_link = 2131689515;
        public static int download_channel_desc = 2131689516;
        public static int download_channel_name = 2131689517;
        public static int download_complete_title = 2131689518;
        public static int download_tap_to_open = 2131689519;
        public static int error_loading = 2131689522;
        public static int file_downloading = 2131689526;
        public static int file_saved_success = 2131689527;
        public static int image_options_title = 2131689530;
        public static int image_save_failed = 2131689531;
        public static int image_saved_success = 2131689532;
        public static int link_copied = 2131689534;
        public static int notification_channel_desc = 2131689635;
        public static int notification_channel_name = 2131689636;
        public static int notification_new_message_title = 2131689637;
        public static int notification_unread_multiple = 2131689638;
        public static int notification_unread_single = 2131689639;
        public static int open_image_in_browser = 2131689640;
        public static int open_update_link_in_browser = 2131689641;
        public static int open_with_browser = 2131689642;
        public static int permission_rationale = 2131689648;
        public static int retry = 2131689649;
        public static int save_image_to_device = 2131689650;
        public static int update_available_title = 2131689658;
        public static int update_cancel = 2131689659;
        public static int update_close = 2131689660;
        public static int update_downloading = 2131689661;
        public static int update_error = 2131689662;
        public static int update_install_now = 2131689663;
        public static int update_later = 2131689664;
        public static int update_latest_msg = 2131689665;
        public static int update_latest_title = 2131689666;
        public static int update_reinstall = 2131689667;
        public static int version_format = 2131689668;
        public static int version_update_available = 2131689669;
        public static int video_saved_success = 2131689670;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_Bisizalo = 2131755553;
    }

    public static final class xml {
        private xml() {
        }

        public static int file_paths = 2131886080;
    }
}

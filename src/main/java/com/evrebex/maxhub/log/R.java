package com.evrebex.maxhub.log;

/**
 * 资源ID
 *
 */
public final class R {

    public static final class string {
        public static final int button_apply = 2131755039;
        public static final int button_back = 2131755040;
        public static final int button_cancel = 2131755041;
        public static final int button_delete = 2131755042;
        public static final int button_ok = 2131755043;
        public static final int button_save = 2131755044;
        public static final int default_content = 2131755056;
        public static final int default_title = 2131755057;
        public static final int dial_num_0 = 2131755058;
        public static final int dial_num_1 = 2131755059;
        public static final int dial_num_2 = 2131755060;
        public static final int dial_num_3 = 2131755061;
        public static final int dial_num_4 = 2131755062;
        public static final int dial_num_5 = 2131755063;
        public static final int dial_num_6 = 2131755064;
        public static final int dial_num_7 = 2131755065;
        public static final int dial_num_8 = 2131755066;
        public static final int dial_num_9 = 2131755067;
        public static final int dial_num_del = 2131755068;
        public static final int download_fail = 2131755069;
        /* 应用程序Crash的提示语 */
        public static final int error_application_crash = 2131755070;
        public static final int loading = 2131755098;
        public static final int password_dialog_detail_title = 2131755111;
        public static final int password_dialog_hint = 2131755112;
        public static final int password_dialog_title = 2131755113;
        public static final int password_error = 2131755114;
        public static final int password_error_tips = 2131755115;
        public static final int qrcode_create_info = 2131755116;
        public static final int qrcode_error_info = 2131755117;
        public static final int qrcode_error_retry = 2131755118;
        public static final int qrcode_info_share = 2131755119;
        public static final int qrcode_lock = 2131755120;
        public static final int qrcode_network_unavailable = 2131755121;
        public static final int qrcode_pwd_hint = 2131755122;
        public static final int qrcode_pwd_info_title = 2131755123;
        public static final int qrcode_unlock = 2131755124;
        public static final int software_downloading = 2131755131;
        public static final int software_installing = 2131755132;
        public static final int software_update = 2131755133;
        public static final int system_update = 2131755135;
        public static final int unknown_app_name = 2131755140;
        public static final int update_info = 2131755141;
        public static final int upload_file_note = 2131755142;
        public static final int upload_file_title = 2131755143;

        private string() {
        }
    }

    public static final class color {
        public static final int color_black = 2131099689;
        public static final int color_white = 2131099690;

        private color() {
        }
    }

    private R() {
    }
}

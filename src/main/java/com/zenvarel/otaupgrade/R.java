package com.zenvarel.otaupgrade;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static final int bg = 2131230900;

        public static final int blue_btn_selector = 2131230905;

        public static final int button_install_active = 2131230918;

        public static final int button_install_unactive = 2131230919;

        public static final int container_texts = 2131230956;

        public static final int dialog_title_image = 2131230981;

        public static final int ic_icon = 2131231131;

        public static final int ic_launcher = 2131231136;

        public static final int icon_update_scr = 2131231226;

        public static final int progress_drawable = 2131231338;

        public static final int update_bckground_ota = 2131231398;

        public static final int update_install_button = 2131231401;
    }

    public static final class color {
        private color() {}

        public static final int blanchedalmond = 2131099695;

        public static final int categories_menu_color = 2131099714;

        public static final int lightyellow = 2131099901;

        public static final int progress_bar_blue = 2131099983;

        public static final int progress_dark_red = 2131099985;

        public static final int progress_light_red = 2131099986;

        public static final int snow = 2131100013;

        public static final int white = 2131100036;

        public static final int yellow = 2131100040;
    }

    public static final class menu {
        private menu() {}

        public static final int main = 2131689472;
    }

    public static final class layout {
        private layout() {}

        public static final int download_update_new = 2131624019;

        public static final int install_ota_new = 2131624044;

        public static final int medium_text = 2131624153;

        public static final int update_checking = 2131624199;
    }

    public static final class mipmap {
        private mipmap() {}

        public static final int ic_launcher = 2131755009;
    }

    public static final class id {
        private id() {}

        public static final int activity_main_tv_container_install_view = 2131427403;

        public static final int about = 2131427339;

        public static final int activity_main_iv_main_icon = 2131427401;

        public static final int activity_main_tv_container = 2131427402;

        public static final int check_update = 2131427553;

        public static final int checking_progress = 2131427556;

        public static final int checking_status = 2131427557;

        public static final int confirm_cancel = 2131427582;

        public static final int confirm_update = 2131427583;

        public static final int download_pause_and_update = 2131427672;

        public static final int download_progress = 2131427673;

        public static final int linearLayout1 = 2131427947;

        public static final int new_version_description = 2131428034;

        public static final int output_field = 2131428053;

        public static final int percent = 2131428067;

        public static final int settings = 2131428164;

        public static final int verify_progress = 2131428349;
    }

    public static final class font {
        private font() {}

        public static final int blogger_sans = 2131296256;
    }

    public static final class string {
        private string() {}

        public static final int Download_failed = 2131951616;

        public static final int Download_succeed = 2131951617;

        public static final int ota_update = 2131952138;

        public static final int system_update = 2131952295;

        public static final int init_check = 2131951966;

        public static final int init_update = 2131951967;

        public static final int check_summary = 2131951772;

        public static final int check_connecting = 2131951766;

        public static final int check_succeed = 2131951771;

        public static final int menu_check = 2131952094;

        public static final int download_title = 2131951850;

        public static final int download_update = 2131951851;

        public static final int download_summary = 2131951849;

        public static final int download_ing = 2131951842;

        public static final int download_ok = 2131951845;

        public static final int backup_title = 2131951695;

        public static final int update_title = 2131952336;

        public static final int verifying = 2131952341;

        public static final int backup = 2131951688;

        public static final int menu_download = 2131952095;

        public static final int check_now = 2131951770;

        public static final int check_new_version = 2131951769;

        public static final int install_ota_help = 2131951969;

        public static final int version_info = 2131952343;

        public static final int check_exit = 2131951767;

        public static final int check_update = 2131951775;

        public static final int backuptitle = 2131951696;

        public static final int restore = 2131952193;

        public static final int backup_cancel = 2131951689;

        public static final int restore_desc = 2131952197;

        public static final int download_back = 2131951837;

        public static final int restore_result = 2131952200;

        public static final int download_cancel = 2131951838;

        public static final int cancel = 2131951736;

        public static final int remove_hit = 2131952176;

        public static final int noti_msg = 2131952131;

        public static final int backup_desc = 2131951690;

        public static final int backup_result = 2131951694;

        public static final int update_online = 2131952335;

        public static final int backup_info = 2131951692;

        public static final int backup_ok = 2131951693;

        public static final int update_local = 2131952333;

        public static final int update_locale = 2131952334;

        public static final int warnning = 2131952348;

        public static final int warnning_title = 2131952349;

        public static final int confirm_cancel = 2131951804;

        public static final int sdcard_cancel = 2131952212;

        public static final int sdcard_fileexist = 2131952213;

        public static final int sdcard_fileinsert = 2131952214;

        public static final int sdcard_info = 2131952215;

        public static final int sure = 2131952293;

        public static final int confirm_update = 2131951805;

        public static final int select_cancel = 2131952222;

        public static final int whait_for_files_to_download = 2131952353;

        public static final int select_ok = 2131952223;

        public static final int download_suc = 2131951848;

        public static final int backup_file = 2131951691;

        public static final int download_message = 2131951844;

        public static final int select = 2131952221;

        public static final int sdcard_ok = 2131952216;

        public static final int file_not_exist = 2131951939;

        public static final int file_selector = 2131951940;

        public static final int check_title = 2131951773;

        public static final int sdcard_title = 2131952217;

        public static final int notification_download_title = 2131952132;

        public static final int new_version_is_downloaded = 2131952116;

        public static final int install_ota_output_checking = 2131951972;

        public static final int install_ota_output_check_ok = 2131951971;

        public static final int install_ota_output_check_error = 2131951970;

        public static final int start_copy = 2131952278;

        public static final int install_ota_output_start = 2131951978;

        public static final int check_failed = 2131951768;

        public static final int install_ota_output_copying = 2131951976;

        public static final int copying = 2131951820;

        public static final int auto_check = 2131951685;

        public static final int auto_check_close = 2131951686;

        public static final int install_ota_output_copy_ok = 2131951975;

        public static final int install_ota_output_copy_failed = 2131951974;

        public static final int install_ota_output_confirm = 2131951973;

        public static final int install_ota_output_restart = 2131951977;

        public static final int stop_low_battery = 2131952281;

        public static final int dont_shut_down = 2131951836;

        public static final int prepare_waitting = 2131952159;

        public static final int install_prepare = 2131951979;

        public static final int scan_title = 2131952211;

        public static final int start = 2131952277;

        public static final int scan_tip = 2131952210;

        public static final int net_error = 2131952108;

        public static final int already_installed = 2131951654;

        public static final int prepare_copy = 2131952158;

        public static final int check_update_bg = 2131951776;

        public static final int copy_failed_restart = 2131951819;

        public static final int capacty_not_enough = 2131951737;

        public static final int restart_system = 2131952192;

        public static final int wipe_data = 2131952355;

        public static final int wipe_media = 2131952356;

        public static final int wipe_cache = 2131952354;

        public static final int check_unknown = 2131951774;

        public static final int net_status_change = 2131952109;

        public static final int pause = 2131952148;

        public static final int stop_download_first = 2131952280;

        public static final int btn_reload = 2131951734;

        public static final int download_err = 2131951840;

        public static final int download_pause = 2131951846;

        public static final int download_error = 2131951841;

        public static final int download_download = 2131951839;

        public static final int download_install = 2131951843;

        public static final int new_version_faund = 2131952115;

        public static final int menu_has_newversion = 2131952096;

        public static final int download_resume = 2131951847;

        public static final int menu_has_not_newnewsion = 2131952097;

    }

    public static final class style {
        private style() {}

        public static final int AppBaseTheme = 2132017158;

        public static final int Theme_dialog = 2132017722;

        public static final int WarningDialog = 2132017723;

        public static final int dialog = 2132017949;
    }
}

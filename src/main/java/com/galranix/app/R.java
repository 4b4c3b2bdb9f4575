package com.galranix.app;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 0x7f050021;
        public static int ic_launcher_background = 0x7f050060;
        public static int purple_200 = 0x7f0502f6;
        public static int purple_500 = 0x7f0502f7;
        public static int purple_700 = 0x7f0502f8;
        public static int splash_amber = 0x7f0502ff;
        public static int teal_200 = 0x7f050306;
        public static int teal_700 = 0x7f050307;
        public static int white = 0x7f05030c;
        private color() {}
    }
    public static final class drawable {
        public static int logo = 0x7f070098;
        public static int logo108 = 0x7f070099;
        private drawable() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_foreground = 0x7f080001;
        public static int ic_launcher_round = 0x7f080002;
        private mipmap() {}
    }
    public static final class string {
        public static int app_name = 0x7f0a001c;
        public static int usb_backup_format_required_detail = 0x7f0a00f6;
        public static int usb_backup_format_required_message = 0x7f0a00f7;
        public static int usb_backup_format_required_title = 0x7f0a00f8;
        public static int usb_backup_format_warning = 0x7f0a00f9;
        public static int usb_checking = 0x7f0a00fa;
        public static int usb_device_connect_failed = 0x7f0a00fb;
        public static int usb_device_connected = 0x7f0a00fc;
        public static int usb_device_connecting = 0x7f0a00fd;
        public static int usb_device_detected = 0x7f0a00fe;
        public static int usb_device_disconnected = 0x7f0a00ff;
        public static int usb_device_not_detected = 0x7f0a0100;
        public static int usb_error_init_failed = 0x7f0a0101;
        public static int usb_error_init_timeout = 0x7f0a0102;
        public static int usb_error_no_device = 0x7f0a0103;
        public static int usb_error_no_partition = 0x7f0a0104;
        public static int usb_error_no_permission = 0x7f0a0105;
        public static int usb_error_retry = 0x7f0a0106;
        public static int usb_error_unsupported_fs = 0x7f0a0107;
        public static int usb_format_confirm = 0x7f0a0108;
        public static int usb_format_detected_prefix = 0x7f0a0109;
        public static int usb_format_fat32_only = 0x7f0a010a;
        public static int usb_format_guide_close = 0x7f0a010b;
        public static int usb_format_guide_title = 0x7f0a010c;
        public static int usb_format_learn_more = 0x7f0a010d;
        public static int usb_format_method_third_party_steps = 0x7f0a010e;
        public static int usb_format_method_third_party_title = 0x7f0a010f;
        public static int usb_format_method_windows_steps = 0x7f0a0110;
        public static int usb_format_method_windows_title = 0x7f0a0111;
        public static int usb_format_required_message = 0x7f0a0112;
        public static int usb_format_required_title = 0x7f0a0113;
        public static int usb_format_warning_data_loss = 0x7f0a0114;
        public static int usb_import_copy_failed = 0x7f0a0115;
        public static int usb_import_empty_selection = 0x7f0a0116;
        public static int usb_import_failed = 0x7f0a0117;
        public static int usb_import_fallback_format_button = 0x7f0a0118;
        public static int usb_import_fallback_format_desc = 0x7f0a0119;
        public static int usb_import_fallback_format_title = 0x7f0a011a;
        public static int usb_import_fallback_format_warning = 0x7f0a011b;
        public static int usb_import_fallback_gallery_button = 0x7f0a011c;
        public static int usb_import_fallback_title = 0x7f0a011d;
        public static int usb_import_fallback_via_gallery_desc = 0x7f0a011e;
        public static int usb_import_fallback_via_gallery_title = 0x7f0a011f;
        public static int usb_import_processing = 0x7f0a0120;
        public static int usb_import_success = 0x7f0a0121;
        public static int usb_no_media_found = 0x7f0a0122;
        public static int usb_no_media_tip = 0x7f0a0123;
        public static int usb_permission_cancel = 0x7f0a0124;
        public static int usb_permission_denied = 0x7f0a0125;
        public static int usb_permission_granted = 0x7f0a0126;
        public static int usb_permission_ready = 0x7f0a0127;
        public static int usb_permission_required = 0x7f0a0128;
        public static int usb_permission_retry = 0x7f0a0129;
        public static int usb_permission_timeout = 0x7f0a012a;
        public static int usb_permission_waiting = 0x7f0a012b;
        public static int usb_replug_tip = 0x7f0a012c;
        public static int usb_rescan = 0x7f0a012d;
        public static int usb_retry_connect = 0x7f0a012e;
        public static int usb_scan_complete = 0x7f0a012f;
        public static int usb_scan_copying = 0x7f0a0130;
        public static int usb_scan_initializing = 0x7f0a0131;
        public static int usb_scanning_title = 0x7f0a0132;
        private string() {}
    }
    public static final class style {
        public static int Theme_Galranix = 0x7f0b0275;
        private style() {}
    }
    public static final class xml {
        public static int backup_rules = 0x7f0d0000;
        public static int data_extraction_rules = 0x7f0d0001;
        public static int file_paths = 0x7f0d0002;
        public static int usb_device_filter = 0x7f0d0003;
        private xml() {}
    }
}

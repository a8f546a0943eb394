package com.fennobex.clavier;

public final class R {
    private R() {}

    public static final class color {
        public static int kb_accent = 0x7f010000;
        public static int kb_accent_pressed = 0x7f010001;
        public static int kb_background = 0x7f010002;
        public static int kb_key = 0x7f010003;
        public static int kb_key_pressed = 0x7f010004;
        public static int kb_key_special = 0x7f010005;
        public static int kb_panel = 0x7f010006;
        public static int kb_recording = 0x7f010007;
        public static int kb_text = 0x7f010008;
        public static int kb_text_detail = 0x7f010009;
        public static int kb_text_muted = 0x7f01000a;
        public static int kb_warning = 0x7f01000b;
        private color() {}
    }

    public static final class dimen {
        public static int key_gap = 0x7f020000;
        public static int key_height = 0x7f020001;
        public static int key_radius = 0x7f020002;
        private dimen() {}
    }

    public static final class drawable {
        public static int ad_default = 0x7f030000;
        public static int ad_qfort = 0x7f030001;
        public static int chip_background = 0x7f030002;
        public static int ic_keyboard = 0x7f030003;
        public static int key_action_background = 0x7f030004;
        public static int key_background = 0x7f030005;
        public static int key_special_background = 0x7f030006;
        public static int language_badge = 0x7f030007;
        public static int row_background = 0x7f030008;
        public static int row_selected_background = 0x7f030009;
        private drawable() {}
    }

    public static final class id {
        public static int ad_choose = 0x7f040000;
        public static int ad_preset_fennobex = 0x7f040001;
        public static int ad_preset_qfort = 0x7f040002;
        public static int ad_preview = 0x7f040003;
        public static int ad_reset = 0x7f040004;
        public static int ad_result = 0x7f040005;
        public static int ad_state = 0x7f040006;
        public static int autosend_open_settings = 0x7f040007;
        public static int autosend_state = 0x7f040008;
        public static int client_token = 0x7f040009;
        public static int clone_device = 0x7f04000a;
        public static int clone_forget = 0x7f04000b;
        public static int clone_language = 0x7f04000c;
        public static int clone_languages = 0x7f04000d;
        public static int clone_passage = 0x7f04000e;
        public static int clone_record = 0x7f04000f;
        public static int clone_result = 0x7f040010;
        public static int clone_retry = 0x7f040011;
        public static int clone_state = 0x7f040012;
        public static int composition_panel = 0x7f040013;
        public static int insert_toggle = 0x7f040014;
        public static int key_vibration = 0x7f040015;
        public static int keyboard = 0x7f040016;
        public static int mode_after = 0x7f040017;
        public static int mode_group = 0x7f040018;
        public static int mode_live = 0x7f040019;
        public static int open_settings = 0x7f04001a;
        public static int quota_detail = 0x7f04001b;
        public static int quota_today = 0x7f04001c;
        public static int record_voice = 0x7f04001d;
        public static int server_test = 0x7f04001e;
        public static int server_test_result = 0x7f04001f;
        public static int server_url = 0x7f040020;
        public static int setup_choose = 0x7f040021;
        public static int setup_enable = 0x7f040022;
        public static int setup_state = 0x7f040023;
        public static int source_group = 0x7f040024;
        public static int source_row = 0x7f040025;
        public static int source_text = 0x7f040026;
        public static int status = 0x7f040027;
        public static int target_group = 0x7f040028;
        public static int translate_now = 0x7f040029;
        public static int vibration_android_settings = 0x7f04002a;
        public static int vocal_dismiss = 0x7f04002b;
        public static int vocal_retry = 0x7f04002c;
        public static int vocal_row = 0x7f04002d;
        public static int voice_choice = 0x7f04002e;
        public static int voice_choice_group = 0x7f04002f;
        public static int whatsapp_video = 0x7f040030;
        private id() {}
    }

    public static final class layout {
        public static int activity_settings = 0x7f050000;
        public static int keyboard_root = 0x7f050001;
        private layout() {}
    }

    public static final class string {
        public static int ad_choose = 0x7f060000;
        public static int ad_detail = 0x7f060001;
        public static int ad_done = 0x7f060002;
        public static int ad_error_too_large = 0x7f060003;
        public static int ad_error_unreachable = 0x7f060004;
        public static int ad_error_unreadable = 0x7f060005;
        public static int ad_preset_label_fennobex = 0x7f060006;
        public static int ad_preset_label_qfort = 0x7f060007;
        public static int ad_reset = 0x7f060008;
        public static int ad_section = 0x7f060009;
        public static int ad_sending = 0x7f06000a;
        public static int ad_state_custom = 0x7f06000b;
        public static int ad_state_default = 0x7f06000c;
        public static int ad_state_preset = 0x7f06000d;
        public static int app_name = 0x7f06000e;
        public static int autosend_description = 0x7f06000f;
        public static int autosend_detail = 0x7f060010;
        public static int autosend_label = 0x7f060011;
        public static int autosend_open_settings = 0x7f060012;
        public static int autosend_section = 0x7f060013;
        public static int autosend_state_off = 0x7f060014;
        public static int autosend_state_on = 0x7f060015;
        public static int autosend_stopped = 0x7f060016;
        public static int cancel = 0x7f060017;
        public static int client_token_label = 0x7f060018;
        public static int clone_busy = 0x7f060019;
        public static int clone_consent = 0x7f06001a;
        public static int clone_consent_title = 0x7f06001b;
        public static int clone_consent_yes = 0x7f06001c;
        public static int clone_detail = 0x7f06001d;
        public static int clone_device = 0x7f06001e;
        public static int clone_forget = 0x7f06001f;
        public static int clone_forget_confirm = 0x7f060020;
        public static int clone_forget_confirm_again = 0x7f060021;
        public static int clone_forget_confirm_title = 0x7f060022;
        public static int clone_forget_definitely = 0x7f060023;
        public static int clone_forget_failed = 0x7f060024;
        public static int clone_forget_yes = 0x7f060025;
        public static int clone_forgetting = 0x7f060026;
        public static int clone_forgotten = 0x7f060027;
        public static int clone_language_button = 0x7f060028;
        public static int clone_language_pick = 0x7f060029;
        public static int clone_languages_hint = 0x7f06002a;
        public static int clone_languages_title = 0x7f06002b;
        public static int clone_mic_denied = 0x7f06002c;
        public static int clone_mic_failed = 0x7f06002d;
        public static int clone_native_hint = 0x7f06002e;
        public static int clone_nothing_to_forget = 0x7f06002f;
        public static int clone_read_hint = 0x7f060030;
        public static int clone_read_start = 0x7f060031;
        public static int clone_read_title = 0x7f060032;
        public static int clone_record = 0x7f060033;
        public static int clone_recording = 0x7f060034;
        public static int clone_retry = 0x7f060035;
        public static int clone_saved = 0x7f060036;
        public static int clone_section = 0x7f060037;
        public static int clone_sending = 0x7f060038;
        public static int clone_server_error = 0x7f060039;
        public static int clone_state_none = 0x7f06003a;
        public static int clone_state_saved = 0x7f06003b;
        public static int clone_stop = 0x7f06003c;
        public static int clone_too_short = 0x7f06003d;
        public static int clone_unreachable = 0x7f06003e;
        public static int compose_hint = 0x7f06003f;
        public static int direction_detail = 0x7f060040;
        public static int error_token_invalid = 0x7f060041;
        public static int ime_name = 0x7f060042;
        public static int insert_language = 0x7f060043;
        public static int insert_language_description = 0x7f060044;
        public static int insert_toggle_description = 0x7f060045;
        public static int key_letters_latin = 0x7f060046;
        public static int key_symbols = 0x7f060047;
        public static int mic_description = 0x7f060048;
        public static int mic_label = 0x7f060049;
        public static int mic_permission_blocked = 0x7f06004a;
        public static int mic_permission_denied = 0x7f06004b;
        public static int mic_permission_granted = 0x7f06004c;
        public static int mode_after = 0x7f06004d;
        public static int mode_after_detail = 0x7f06004e;
        public static int mode_live = 0x7f06004f;
        public static int mode_live_detail = 0x7f060050;
        public static int mode_section = 0x7f060051;
        public static int privacy_note = 0x7f060052;
        public static int quota_detail = 0x7f060053;
        public static int quota_title = 0x7f060054;
        public static int quota_today = 0x7f060055;
        public static int server_section = 0x7f060056;
        public static int server_test = 0x7f060057;
        public static int server_test_error = 0x7f060058;
        public static int server_test_invalid = 0x7f060059;
        public static int server_test_ok = 0x7f06005a;
        public static int server_test_unreachable = 0x7f06005b;
        public static int server_testing = 0x7f06005c;
        public static int server_url_invalid = 0x7f06005d;
        public static int server_url_label = 0x7f06005e;
        public static int settings_description = 0x7f06005f;
        public static int settings_symbol = 0x7f060060;
        public static int settings_title = 0x7f060061;
        public static int setup_choose = 0x7f060062;
        public static int setup_enable = 0x7f060063;
        public static int setup_section = 0x7f060064;
        public static int setup_state_disabled = 0x7f060065;
        public static int setup_state_enabled = 0x7f060066;
        public static int setup_state_ready = 0x7f060067;
        public static int source_section = 0x7f060068;
        public static int status_committing = 0x7f060069;
        public static int status_dictating = 0x7f06006a;
        public static int status_dictionaries_failed = 0x7f06006b;
        public static int status_direct = 0x7f06006c;
        public static int status_inserted_original = 0x7f06006d;
        public static int status_invalid_response = 0x7f06006e;
        public static int status_live_kept = 0x7f06006f;
        public static int status_loading_dictionaries = 0x7f060070;
        public static int status_mic_failed = 0x7f060071;
        public static int status_mic_hold_hint = 0x7f060072;
        public static int status_mic_permission = 0x7f060073;
        public static int status_mic_too_short = 0x7f060074;
        public static int status_password = 0x7f060075;
        public static int status_quota_reached = 0x7f060076;
        public static int status_server_error = 0x7f060077;
        public static int status_share_failed = 0x7f060078;
        public static int status_unreachable = 0x7f060079;
        public static int status_unreachable_voice = 0x7f06007a;
        public static int status_voice_inserted = 0x7f06007b;
        public static int status_voice_ready = 0x7f06007c;
        public static int status_voice_translating = 0x7f06007d;
        public static int subtype_label = 0x7f06007e;
        public static int target_section = 0x7f06007f;
        public static int translate_now = 0x7f060080;
        public static int translate_now_description = 0x7f060081;
        public static int vibration_android_settings = 0x7f060082;
        public static int vibration_detail = 0x7f060083;
        public static int vibration_option = 0x7f060084;
        public static int vibration_section = 0x7f060085;
        public static int video_option_detail = 0x7f060086;
        public static int video_option_title = 0x7f060087;
        public static int vocal_dismiss_symbol = 0x7f060088;
        public static int voice_choice_auto = 0x7f060089;
        public static int voice_choice_clone = 0x7f06008a;
        public static int voice_choice_description = 0x7f06008b;
        public static int voice_choice_f1 = 0x7f06008c;
        public static int voice_choice_f2 = 0x7f06008d;
        public static int voice_choice_f3 = 0x7f06008e;
        public static int voice_choice_hint = 0x7f06008f;
        public static int voice_choice_m1 = 0x7f060090;
        public static int voice_choice_m2 = 0x7f060091;
        public static int voice_choice_m3 = 0x7f060092;
        public static int voice_choice_section = 0x7f060093;
        public static int voice_dismiss_description = 0x7f060094;
        public static int voice_error_no_sample = 0x7f060095;
        public static int voice_error_no_speech = 0x7f060096;
        public static int voice_error_rate_limited = 0x7f060097;
        public static int voice_error_secret_rejected = 0x7f060098;
        public static int voice_error_server = 0x7f060099;
        public static int voice_error_too_large = 0x7f06009a;
        public static int voice_error_unreachable = 0x7f06009b;
        public static int voice_kind_clone = 0x7f06009c;
        public static int voice_kind_default = 0x7f06009d;
        public static int voice_retry = 0x7f06009e;
        public static int voice_share_title = 0x7f06009f;
        private string() {}
    }

    public static final class style {
        public static int Chip = 0x7f070000;
        public static int LanguageBadge = 0x7f070001;
        public static int SettingsDetail = 0x7f070002;
        public static int SettingsSection = 0x7f070003;
        public static int Suggestion = 0x7f070004;
        private style() {}
    }

    public static final class xml {
        public static int accessibility_service = 0x7f080000;
        public static int method = 0x7f080001;
        private xml() {}
    }
}

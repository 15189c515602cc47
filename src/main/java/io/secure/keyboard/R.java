package io.secure.keyboard;

public final class R {
    private R() {
    }

    public static final class color {
        public static int s_key_icon_background = 0x7f020006;
        public static int settings_accent = 0x7f020007;
        public static int settings_background = 0x7f020008;
        public static int settings_error = 0x7f020009;
        public static int settings_functional = 0x7f02000a;
        public static int settings_ink = 0x7f02000b;
        public static int settings_outline = 0x7f02000c;
        public static int settings_secondary_text = 0x7f02000d;
        public static int settings_surface = 0x7f02000e;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_keyboard_arrow_back = 0x7f040006;
        public static int ic_keyboard_arrow_downward = 0x7f040007;
        public static int ic_keyboard_arrow_forward = 0x7f040008;
        public static int ic_keyboard_arrow_upward = 0x7f040009;
        public static int ic_keyboard_auto_awesome = 0x7f04000a;
        public static int ic_keyboard_backspace = 0x7f04000b;
        public static int ic_keyboard_content_paste = 0x7f04000c;
        public static int ic_keyboard_dictionary = 0x7f04000d;
        public static int ic_keyboard_dock_to_bottom = 0x7f04000e;
        public static int ic_keyboard_drag_handle = 0x7f04000f;
        public static int ic_keyboard_edit_note = 0x7f040010;
        public static int ic_keyboard_floating_enter = 0x7f040011;
        public static int ic_keyboard_floating_exit = 0x7f040012;
        public static int ic_keyboard_keyboard = 0x7f040013;
        public static int ic_keyboard_keyboard_arrow_down = 0x7f040014;
        public static int ic_keyboard_keyboard_capslock = 0x7f040015;
        public static int ic_keyboard_keyboard_hide = 0x7f040016;
        public static int ic_keyboard_keyboard_return = 0x7f040017;
        public static int ic_keyboard_language = 0x7f040018;
        public static int ic_keyboard_link = 0x7f040019;
        public static int ic_keyboard_menu_book = 0x7f04001a;
        public static int ic_keyboard_mood = 0x7f04001b;
        public static int ic_keyboard_open_in_full = 0x7f04001c;
        public static int ic_keyboard_picture_in_picture_alt = 0x7f04001d;
        public static int ic_keyboard_psychology = 0x7f04001e;
        public static int ic_keyboard_resize_diagonal = 0x7f04001f;
        public static int ic_keyboard_shift = 0x7f040020;
        public static int ic_keyboard_split_keyboard = 0x7f040021;
        public static int ic_keyboard_vertical_split = 0x7f040022;
        public static int ic_miuix_back = 0x7f040023;
        public static int ic_miuix_chevrondown = 0x7f040024;
        public static int ic_miuix_chevronforward = 0x7f040025;
        public static int ic_miuix_chevronprevious = 0x7f040026;
        public static int ic_miuix_clear = 0x7f040027;
        public static int ic_miuix_close = 0x7f040028;
        public static int ic_miuix_community = 0x7f040029;
        public static int ic_miuix_contactsbook = 0x7f04002a;
        public static int ic_miuix_delete = 0x7f04002b;
        public static int ic_miuix_edit = 0x7f04002c;
        public static int ic_miuix_expandless = 0x7f04002d;
        public static int ic_miuix_expandmore = 0x7f04002e;
        public static int ic_miuix_forward = 0x7f04002f;
        public static int ic_miuix_gridview = 0x7f040030;
        public static int ic_miuix_horizontalsplit = 0x7f040031;
        public static int ic_miuix_mic = 0x7f040032;
        public static int ic_miuix_more = 0x7f040033;
        public static int ic_miuix_notes = 0x7f040034;
        public static int ic_miuix_ok = 0x7f040035;
        public static int ic_miuix_paste = 0x7f040036;
        public static int ic_miuix_pin = 0x7f040037;
        public static int ic_miuix_recent = 0x7f040038;
        public static int ic_miuix_reply = 0x7f040039;
        public static int ic_miuix_screencapture = 0x7f04003a;
        public static int ic_miuix_screenmirroring = 0x7f04003b;
        public static int ic_miuix_settings = 0x7f04003c;
        public static int ic_miuix_show = 0x7f04003d;
        public static int ic_miuix_sidebar = 0x7f04003e;
        public static int ic_miuix_theme = 0x7f04003f;
        public static int ic_miuix_topdownloads = 0x7f040040;
        public static int ic_miuix_translate = 0x7f040041;
        public static int ic_miuix_tune = 0x7f040042;
        public static int ic_miuix_undo = 0x7f040043;
        public static int ic_miuix_unpin = 0x7f040044;
        public static int ic_miuix_verticalsplit = 0x7f040045;
        public static int ic_miuix_worldclock = 0x7f040046;
        public static int ic_s_key_foreground = 0x7f040047;
        public static int ic_s_key_monochrome = 0x7f040048;
        public static int settings_dialog_background = 0x7f040056;

        private drawable() {
        }
    }

    public static final class id {
        public static int settings_dictionary_reading = 0x7f05004e;
        public static int settings_dictionary_word = 0x7f05004f;
        public static int settings_launcher_test_input = 0x7f050050;
        public static int settings_numeric_input = 0x7f050051;
        public static int settings_phrase_input = 0x7f050052;

        private id() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {
        }
    }

    public static final class style {
        public static int Base_Theme_SKey_Settings = 0x7f0a0000;
        public static int Base_Theme_SKey_Settings_Dialog = 0x7f0a0001;
        public static int Theme_SKey_Settings = 0x7f0a000a;
        public static int Theme_SKey_Settings_Dialog = 0x7f0a000b;

        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0c0000;
        public static int input_method = 0x7f0c0001;

        private xml() {
        }
    }
}

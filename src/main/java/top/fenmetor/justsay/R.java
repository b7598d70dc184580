package top.fenmetor.justsay;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int avatar_page_enter = 0x7f010000;
        public static int avatar_page_exit = 0x7f010001;
        public static int avatar_return_enter = 0x7f010002;
        public static int avatar_return_exit = 0x7f010003;

        private anim() {
        }
    }

    public static final class color {
        public static int icon_blue = 0x7f020000;
        public static int transparent = 0x7f020001;

        private color() {
        }
    }

    public static final class drawable {
        public static int ai_call_record = 0x7f030000;
        public static int bottom_nav_home_selected = 0x7f030001;
        public static int bottom_nav_home_unselected = 0x7f030002;
        public static int bottom_nav_materials_selected = 0x7f030003;
        public static int bottom_nav_materials_unselected = 0x7f030004;
        public static int bottom_nav_me_selected = 0x7f030005;
        public static int bottom_nav_me_unselected = 0x7f030006;
        public static int bottom_nav_models_selected = 0x7f030007;
        public static int bottom_nav_models_unselected = 0x7f030008;
        public static int bottom_nav_roles_selected = 0x7f030009;
        public static int bottom_nav_roles_unselected = 0x7f03000a;
        public static int devkit_bag = 0x7f03000b;
        public static int devkit_history = 0x7f03000c;
        public static int devkit_info = 0x7f03000d;
        public static int devkit_mic = 0x7f03000e;
        public static int devkit_plus = 0x7f03000f;
        public static int devkit_right = 0x7f030010;
        public static int devkit_scan = 0x7f030011;
        public static int devkit_spark = 0x7f030012;
        public static int devkit_user = 0x7f030013;
        public static int devkit_wallet = 0x7f030014;
        public static int document_add = 0x7f030015;
        public static int document_back = 0x7f030016;
        public static int guest_default_avatar = 0x7f030017;
        public static int home_permission_accessibility = 0x7f030018;
        public static int home_permission_microphone = 0x7f030019;
        public static int home_permission_overlay = 0x7f03001a;
        public static int home_voice_banner = 0x7f03001b;
        public static int ic_app_update = 0x7f03001c;
        public static int ic_avatar_replace = 0x7f03001d;
        public static int ic_document = 0x7f03001e;
        public static int ic_launcher_background = 0x7f03001f;
        public static int ic_launcher_foreground = 0x7f030020;
        public static int ic_launcher_monochrome = 0x7f030021;
        public static int ic_refresh_status = 0x7f030022;
        public static int ic_wave = 0x7f030023;
        public static int ic_wave_lines = 0x7f030024;
        public static int justsay_app_icon = 0x7f030025;
        public static int justsay_floating_icon = 0x7f030026;
        public static int payment_alipay = 0x7f030027;
        public static int payment_wechat = 0x7f030028;
        public static int plus_card_background = 0x7f030029;
        public static int plus_crown = 0x7f03002a;
        public static int settings_plus_pattern = 0x7f03002b;
        public static int settings_plus_pattern_transparent = 0x7f03002c;
        public static int tile_accessibility = 0x7f03002d;
        public static int tile_basic_membership = 0x7f03002e;
        public static int tile_current_role = 0x7f03002f;
        public static int tile_floating_window = 0x7f030030;
        public static int tile_markdown_document = 0x7f030031;
        public static int tile_material_role = 0x7f030032;
        public static int tile_microphone = 0x7f030033;
        public static int tile_online_speech_recognition = 0x7f030034;
        public static int tool_avatar_replace = 0x7f030035;
        public static int tool_chat_screenshot = 0x7f030036;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f040000;
        public static int ic_launcher_round = 0x7f040001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int accessibility_description = 0x7f050000;
        public static int app_name = 0x7f050001;
        public static int diagnostic_device_id = 0x7f050002;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f060000;

        private style() {
        }
    }

    public static final class xml {
        public static int accessibility_service_config = 0x7f070000;

        private xml() {
        }
    }
}

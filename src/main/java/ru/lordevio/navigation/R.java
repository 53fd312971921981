package ru.lordevio.navigation;

public final class R {

    public static final class color {
        public static final int dialog_alarm_border = 2130771968;
        public static final int dialog_marine_accent = 2130771969;
        public static final int dialog_marine_border = 2130771970;
        public static final int dialog_marine_button = 2130771971;
        public static final int dialog_marine_button_pressed = 2130771972;
        public static final int dialog_marine_surface = 2130771973;
        public static final int dialog_marine_text = 2130771974;
        public static final int dialog_marine_text_secondary = 2130771975;
    }

    public static final class drawable {
        public static final int dialog_action_button = 2130837504;
        public static final int dialog_alarm_background = 2130837505;
        public static final int dialog_marine_background = 2130837506;
        public static final int dialog_segment_selected = 2130837507;
        public static final int ic_add = 2130837508;
        public static final int ic_ais = 2130837509;
        public static final int ic_anchor = 2130837510;
        public static final int ic_compass = 2130837511;
        public static final int ic_day_night = 2130837512;
        public static final int ic_folder_open = 2130837513;
        public static final int ic_info = 2130837514;
        public static final int ic_layers = 2130837515;
        public static final int ic_lock = 2130837516;
        public static final int ic_map_tools = 2130837517;
        public static final int ic_mob = 2130837518;
        public static final int ic_my_location = 2130837519;
        public static final int ic_palette = 2130837520;
        public static final int ic_panel_collapse = 2130837521;
        public static final int ic_panel_expand = 2130837522;
        public static final int ic_radar = 2130837523;
        public static final int ic_remove = 2130837524;
        public static final int ic_rotate_panel = 2130837525;
        public static final int ic_route = 2130837526;
        public static final int ic_ruler = 2130837527;
        public static final int ic_settings = 2130837528;
        public static final int ic_store = 2130837529;
        public static final int ic_track = 2130837530;
        public static final int ic_vectors_rings = 2130837531;
        public static final int ic_waypoint = 2130837532;
        public static final int ic_weather = 2130837533;
    }

    public static final class mipmap {
        public static final int ic_launcher = 2130903040;
    }

    public static final class raw {
        public static final int anchor_siren_pulse = 2130968576;
        public static final int anchor_siren_steady = 2130968577;
        public static final int anchor_siren_sweep = 2130968578;
        public static final int mfd_license_issuer_keyring = 2130968579;
        public static final int mfd_map_issuer_keyring = 2130968580;
        public static final int pc_vessel_bassboat_model = 2130968581;
        public static final int pc_vessel_bassboat_texture = 2130968582;
        public static final int pc_vessel_consoleboat_model = 2130968583;
        public static final int pc_vessel_consoleboat_texture = 2130968584;
        public static final int pc_vessel_sailboat_model = 2130968585;
        public static final int pc_vessel_sailboat_texture = 2130968586;
        public static final int weather_ca_harica_2015 = 2130968587;
        public static final int weather_ca_isrg_x1 = 2130968588;
    }

    public static final class string {
        public static final int app_name = 2131034112;
    }

    public static final class style {
        public static final int AppAlarmDialogTheme = 2131099648;
        public static final int AppDialogButton = 2131099649;
        public static final int AppDialogTheme = 2131099650;
        public static final int AppTheme = 2131099651;
    }

    public static final class xml {
        public static final int network_security_config = 2131165184;
    }
}

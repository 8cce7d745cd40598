package com.gardarel.ftmrtt;

public final class R {
    private R() {}

    public static final class color {
        public static int colorAccent = 2131034157;
        public static int colorPrimary = 2131034158;
        public static int colorPrimaryDark = 2131034159;

        private color() {}
    }

    public static final class dimen {
        public static int fab_margin = 2131099792;

        private dimen() {}
    }

    public static final class drawable {
        public static int asterisk = 2131165304;
        public static int circlemagenta = 2131165315;
        public static int go_top = 2131165321;
        public static int ic_launcher_background = 2131165326;
        public static int ic_launcher_foreground = 2131165327;
        public static int x_mark = 2131165410;
        public static int x_mark_old = 2131165411;
        public static int x_mark_trial = 2131165412;

        private drawable() {}
    }

    public static final class id {
        public static int MenuCheckBoxes = 2131230726;
        public static int coordinatorLayout = 2131230851;
        public static int fab = 2131230903;
        public static int fab1 = 2131230904;
        public static int fab2 = 2131230905;
        public static int imageView = 2131230943;
        public static int layout_main = 2131230956;
        public static int menuExit = 2131230991;
        public static int menuFilePicker = 2131230992;
        public static int menuFloorPlan = 2131230993;
        public static int menuForce = 2131230994;
        public static int menuIgnore24 = 2131230995;
        public static int menuIgnore5 = 2131230996;
        public static int menuIgnore6 = 2131230997;
        public static int menuIgnoreDFS = 2131230998;
        public static int menuNonResponders = 2131230999;
        public static int menuRange = 2131231000;
        public static int menuSave = 2131231001;
        public static int menuShowText = 2131231002;
        public static int menuTwoSided = 2131231003;
        public static int menuUseRangeProbes = 2131231004;
        public static int menuUseSortOnDistance = 2131231005;
        public static int menuUseSortOnLastSeen = 2131231006;
        public static int menuUseSortOnRssi = 2131231007;
        public static int menuUseWifiScans = 2131231008;
        public static int menuVersion = 2131231009;
        public static int txt_message_0 = 2131231216;
        public static int txt_message_1 = 2131231217;
        public static int txt_message_10 = 2131231218;
        public static int txt_message_11 = 2131231219;
        public static int txt_message_12 = 2131231220;
        public static int txt_message_13 = 2131231221;
        public static int txt_message_14 = 2131231222;
        public static int txt_message_15 = 2131231223;
        public static int txt_message_16 = 2131231224;
        public static int txt_message_17 = 2131231225;
        public static int txt_message_18 = 2131231226;
        public static int txt_message_19 = 2131231227;
        public static int txt_message_2 = 2131231228;
        public static int txt_message_20 = 2131231229;
        public static int txt_message_21 = 2131231230;
        public static int txt_message_22 = 2131231231;
        public static int txt_message_23 = 2131231232;
        public static int txt_message_24 = 2131231233;
        public static int txt_message_25 = 2131231234;
        public static int txt_message_26 = 2131231235;
        public static int txt_message_27 = 2131231236;
        public static int txt_message_28 = 2131231237;
        public static int txt_message_29 = 2131231238;
        public static int txt_message_3 = 2131231239;
        public static int txt_message_30 = 2131231240;
        public static int txt_message_31 = 2131231241;
        public static int txt_message_32 = 2131231242;
        public static int txt_message_33 = 2131231243;
        public static int txt_message_34 = 2131231244;
        public static int txt_message_35 = 2131231245;
        public static int txt_message_36 = 2131231246;
        public static int txt_message_37 = 2131231247;
        public static int txt_message_38 = 2131231248;
        public static int txt_message_39 = 2131231249;
        public static int txt_message_4 = 2131231250;
        public static int txt_message_40 = 2131231251;
        public static int txt_message_41 = 2131231252;
        public static int txt_message_42 = 2131231253;
        public static int txt_message_43 = 2131231254;
        public static int txt_message_44 = 2131231255;
        public static int txt_message_45 = 2131231256;
        public static int txt_message_5 = 2131231257;
        public static int txt_message_6 = 2131231258;
        public static int txt_message_7 = 2131231259;
        public static int txt_message_8 = 2131231260;
        public static int txt_message_9 = 2131231261;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_wifi_floorpan = 2131427357;
        public static int content_floorplan = 2131427358;
        public static int content_main = 2131427359;

        private layout() {}
    }

    public static final class menu {
        public static int menu_main = 2131558400;

        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;

        private mipmap() {}
    }

    public static final class string {
        public static int BBoxFileName1 = 2131755008;
        public static int BBoxFileName2 = 2131755009;
        public static int Background = 2131755010;
        public static int Difference = 2131755011;
        public static int DimScreen = 2131755012;
        public static int Exit = 2131755013;
        public static int FloorPlansFileName = 2131755014;
        public static int GetLocation = 2131755015;
        public static int OneSided = 2131755016;
        public static int ParametersFileName = 2131755017;
        public static int Range = 2131755018;
        public static int ResponderFileName = 2131755019;
        public static int Save = 2131755020;
        public static int StartService = 2131755021;
        public static int TwoSided = 2131755022;
        public static int Verbose = 2131755023;
        public static int Version = 2131755024;
        public static int WriteLog = 2131755025;
        public static int action_settings = 2131755053;
        public static int app_name = 2131755055;
        public static int avoidDFS = 2131755057;
        public static int file_picker = 2131755073;
        public static int fixed = 2131755074;
        public static int floating_action_button_1 = 2131755075;
        public static int floating_action_button_2 = 2131755076;
        public static int floating_button = 2131755077;
        public static int floorplan = 2131755078;
        public static int force = 2131755079;
        public static int ignore24 = 2131755082;
        public static int ignore5 = 2131755083;
        public static int ignore6 = 2131755084;
        public static int ignorenon = 2131755085;
        public static int logging = 2131755087;
        public static int marker = 2131755103;
        public static int position = 2131755193;
        public static int ranging = 2131755194;
        public static int service_description = 2131755199;
        public static int show_floorplan = 2131755200;
        public static int show_text = 2131755201;
        public static int sortOnDistance = 2131755204;
        public static int sortOnLastSeen = 2131755205;
        public static int sortOnRssi = 2131755206;
        public static int specialMarker = 2131755207;
        public static int use_main_screen = 2131755209;
        public static int use_notification = 2131755210;
        public static int use_range_probes = 2131755211;
        public static int use_service = 2131755212;
        public static int use_wifi_scans = 2131755213;
        public static int wifi_scan = 2131755214;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131820553;
        public static int AppTheme_AppBarOverlay = 2131820554;
        public static int AppTheme_NoActionBar = 2131820555;
        public static int AppTheme_PopupOverlay = 2131820556;

        private style() {}
    }

    public static final class xml {
        public static int backup_descriptor = 2131951616;

        private xml() {}
    }
}

package fenrelio.bongda.vuabongda.football.kingoffootball.trochoi.mienphi.game.online.vtc;

public final class R {
    private R() {
    }

    public static final class array {
        public static int TDDisPresetProperties = 2130903040;

        private array() {
        }
    }

    public static final class id {
        public static int unitySurfaceView = 2131296905;

        private id() {
        }
    }

    public static final class mipmap {
        public static int app_icon = 2131558400;
        public static int app_icon_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class string {
        public static int FreeformWindowOrientation_landscape = 2131755008;
        public static int FreeformWindowOrientation_portrait = 2131755009;
        public static int FreeformWindowSize_maximize = 2131755010;
        public static int FreeformWindowSize_phone = 2131755011;
        public static int FreeformWindowSize_tablet = 2131755012;
        public static int app_name = 2131755043;
        public static int game_view_content_description = 2131755105;
        public static int gcm_defaultSenderId = 2131755106;
        public static int google_api_key = 2131755108;
        public static int google_app_id = 2131755109;
        public static int google_crash_reporting_api_key = 2131755110;
        public static int google_storage_bucket = 2131755111;
        public static int project_id = 2131755217;

        private string() {
        }
    }

    public static final class style {
        public static int BaseUnityTheme = 2131820818;
        public static int UnityThemeSelector = 2131821242;
        public static int UnityThemeSelector_Translucent = 2131821243;

        private style() {
        }
    }
}

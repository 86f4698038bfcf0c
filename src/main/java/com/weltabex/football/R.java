package com.weltabex.football;

public final class R {
    public static final class string {
        public static int FreeformWindowOrientation_landscape = 2131755008;
        public static int FreeformWindowOrientation_portrait = 2131755009;
        public static int FreeformWindowSize_maximize = 2131755010;
        public static int FreeformWindowSize_phone = 2131755011;
        public static int FreeformWindowSize_tablet = 2131755012;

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

    private R() {
    }
}

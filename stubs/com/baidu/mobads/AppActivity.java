package com.baidu.mobads;

/** Stand-in for the Baidu Mobads SDK (an ad service, not rebuilt): the in-app browser's theme. */
public class AppActivity {
    public enum ActionBarColorTheme {
        ACTION_BAR_BLUE_THEME
    }

    /** The stand-in has no in-app browser, so the theme changes nothing. */
    public static void setActionBarColorTheme(ActionBarColorTheme theme) {
    }
}

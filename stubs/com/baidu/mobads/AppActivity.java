package com.baidu.mobads;

/** Stand-in for the Baidu Mobads SDK (an ad service, not rebuilt): the in-app browser's theme. */
public class AppActivity {
    public enum ActionBarColorTheme {
        ACTION_BAR_BLUE_THEME
    }

    private static ActionBarColorTheme theme;

    public static void setActionBarColorTheme(ActionBarColorTheme t) {
        theme = t;
    }
}

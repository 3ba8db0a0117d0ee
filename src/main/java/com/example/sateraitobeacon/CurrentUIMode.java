package com.example.sateraitobeacon;

/**
 * Whether the system is in dark mode, as the last screen that checked uiMode found it. The flag is
 * static, so every screen reads what any instance set.
 */
public class CurrentUIMode {
    private static boolean isCurrentUiModeDark = false;

    public void setIsCurrentUiModeDark(boolean isDark) {
        isCurrentUiModeDark = isDark;
    }

    public static boolean getIsCurrentUiModeDark() {
        return isCurrentUiModeDark;
    }
}

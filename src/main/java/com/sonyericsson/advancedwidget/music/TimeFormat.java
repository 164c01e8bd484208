package com.sonyericsson.advancedwidget.music;

/** The text of the elapsed and duration labels. */
public final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * Minutes and two-digit seconds ("3:05"), with hours in front from an hour on ("1:02:03"), or
     * always when alwaysShowHours is set.
     */
    public static String getFormattedTime(long millis, boolean alwaysShowHours) {
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        if (hours > 0 || alwaysShowHours) {
            return String.format("%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60);
        }
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }
}

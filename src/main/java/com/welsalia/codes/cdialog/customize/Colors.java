/*
 * Supplies fixed colour values as hex strings through static getters that hold no state and take
 * no input, so every call returns the same literal. Values come in two widths: eight hex digits,
 * where by the usual #AARRGGBB convention the first pair is alpha, and six digits with no alpha
 * pair.
 */
package com.welsalia.codes.cdialog.customize;

public class Colors {

    public static String getTitleTextColor() {
        return "#ffffffff";
    }

    public static String getSubtitleTextColor() {
        return "#ffebebeb";
    }

    public static String getMessageTextColor() {
        return "#fffefefe";
    }

    public static String getButtonTextColor() {
        return "#ffffffff";
    }

    public static String getSwitchTextColor() {
        return "#ffdce4f0";
    }

    /**
     * The same two values recur in the dialog, title, message and button pairs below, so changing
     * the palette means editing each pair separately.
     */
    public static String getDialogBgTopColor() {
        return "#2196F3";
    }

    public static String getDialogBgBottomColor() {
        return "#21CBF3";
    }

    /**
     * Under the usual alpha convention the low leading pair over black gives a faint dark tint
     * rather than opaque black.
     */
    public static String getTitleBoxBgColor() {
        return "#16000000";
    }

    public static String getTitleBgLeftColor() {
        return "#2196F3";
    }

    public static String getTitleBgRightColor() {
        return "#21CBF3";
    }

    public static String getMessageBgTopColor() {
        return "#2196F3";
    }

    public static String getMessageBgBottomColor() {
        return "#21CBF3";
    }

    public static String getButtonBgTopColor() {
        return "#2196F3";
    }

    public static String getButtonBgBottomColor() {
        return "#21CBF3";
    }

    public static String getSwitchBgColor() {
        return "#34000000";
    }

    public static String getSeparatorColor() {
        return "#DDDDDD";
    }

    public static String getStrokeColor() {
        return "#DDDDDD";
    }

    public static String getIconStrokeColor() {
        return "#DDDDDD";
    }

    public static String getSwitchTrackColor() {
        return "#ffcccccc";
    }

    public static String getSwitchThumbColor() {
        return "#ffeeeeee";
    }

    public static String getSwitchCheckedTrackColor() {
        return "#ff2196f3";
    }

    public static String getSwitchCheckedThumbColor() {
        return "#ffffffff";
    }

}

/*
 * Declares eight static int fields. activity_custom_webview shares its name with the layout that
 * CustomWebViewActivity passes to setContentView; the rest are named after their values.
 */
package com.obnenia.clipglider3;

public final class R$layout {

    public static int activity_custom_webview = 0x7f0d001d;

    public static int layout_7f0d0020 = 0x7f0d0020;

    public static int layout_7f0d0021 = 0x7f0d0021;

    public static int layout_7f0d00ee = 0x7f0d00ee;

    public static int layout_7f0d00ef = 0x7f0d00ef;

    public static int layout_7f0d00f0 = 0x7f0d00f0;

    public static int layout_7f0d01ac = 0x7f0d01ac;

    public static int layout_7f0d01b4 = 0x7f0d01b4;

}

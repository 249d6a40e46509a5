/*
 * Declares 26 static int fields with values in the 0x7f0a range. Six of them carry readable names
 * matching the view lookups in CustomWebViewActivity; the rest are named after their own values.
 */
package com.obnenia.clipglider3;

public final class R$id {

    public static int id_7f0a0011 = 0x7f0a0011;

    /**
     * The fields are static but not final, so they are not compile-time constants: they cannot
     * serve as switch case labels and could be reassigned.
     */
    public static int back_button = 0x7f0a0087;

    public static int id_7f0a0088 = 0x7f0a0088;

    public static int id_7f0a00f9 = 0x7f0a00f9;

    public static int id_7f0a00fa = 0x7f0a00fa;

    public static int close_button = 0x7f0a00fb;

    public static int id_7f0a010e = 0x7f0a010e;

    public static int id_7f0a0111 = 0x7f0a0111;

    public static int id_7f0a014c = 0x7f0a014c;

    public static int id_7f0a015b = 0x7f0a015b;

    public static int id_7f0a015c = 0x7f0a015c;

    public static int id_7f0a015d = 0x7f0a015d;

    public static int id_7f0a0180 = 0x7f0a0180;

    public static int id_7f0a0414 = 0x7f0a0414;

    public static int id_7f0a0415 = 0x7f0a0415;

    public static int id_7f0a0416 = 0x7f0a0416;

    public static int id_7f0a0419 = 0x7f0a0419;

    public static int progress_bar = 0x7f0a041b;

    public static int id_7f0a0429 = 0x7f0a0429;

    public static int id_7f0a043b = 0x7f0a043b;

    public static int id_7f0a0496 = 0x7f0a0496;

    public static int id_7f0a04b1 = 0x7f0a04b1;

    public static int id_7f0a04c6 = 0x7f0a04c6;

    public static int title_text = 0x7f0a04c9;

    public static int panel_header_top_layout = 0x7f0a04cb;

    public static int webview = 0x7f0a0500;

}

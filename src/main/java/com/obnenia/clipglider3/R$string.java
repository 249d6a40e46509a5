/*
 * Declares 48 static int fields, each named after its own value, from 0x7f130001 to 0x7f1302c3.
 * None is final, so the values are not compile-time constants and can be reassigned at run time.
 */
package com.obnenia.clipglider3;

public final class R$string {

    /**
     * Values rise in listing order but skip some numbers. For example, 0x7f130005, 0x7f130007 and
     * 0x7f130008 have no field, so a value cannot be found by counting fields.
     */
    public static int string_7f130001 = 0x7f130001;

    public static int string_7f130002 = 0x7f130002;

    public static int string_7f130003 = 0x7f130003;

    public static int string_7f130004 = 0x7f130004;

    public static int string_7f130006 = 0x7f130006;

    public static int string_7f130009 = 0x7f130009;

    public static int string_7f13000a = 0x7f13000a;

    public static int string_7f13000b = 0x7f13000b;

    public static int string_7f13000d = 0x7f13000d;

    public static int string_7f13000e = 0x7f13000e;

    /**
     * From 0x7f130011 to 0x7f13002e the run is unbroken: 30 consecutive values.
     */
    public static int string_7f130011 = 0x7f130011;

    public static int string_7f130012 = 0x7f130012;

    public static int string_7f130013 = 0x7f130013;

    public static int string_7f130014 = 0x7f130014;

    public static int string_7f130015 = 0x7f130015;

    public static int string_7f130016 = 0x7f130016;

    public static int string_7f130017 = 0x7f130017;

    public static int string_7f130018 = 0x7f130018;

    public static int string_7f130019 = 0x7f130019;

    public static int string_7f13001a = 0x7f13001a;

    public static int string_7f13001b = 0x7f13001b;

    public static int string_7f13001c = 0x7f13001c;

    public static int string_7f13001d = 0x7f13001d;

    public static int string_7f13001e = 0x7f13001e;

    public static int string_7f13001f = 0x7f13001f;

    public static int string_7f130020 = 0x7f130020;

    public static int string_7f130021 = 0x7f130021;

    public static int string_7f130022 = 0x7f130022;

    public static int string_7f130023 = 0x7f130023;

    public static int string_7f130024 = 0x7f130024;

    public static int string_7f130025 = 0x7f130025;

    public static int string_7f130026 = 0x7f130026;

    public static int string_7f130027 = 0x7f130027;

    public static int string_7f130028 = 0x7f130028;

    public static int string_7f130029 = 0x7f130029;

    public static int string_7f13002a = 0x7f13002a;

    public static int string_7f13002b = 0x7f13002b;

    public static int string_7f13002c = 0x7f13002c;

    public static int string_7f13002d = 0x7f13002d;

    public static int string_7f13002e = 0x7f13002e;

    /**
     * The sequence jumps here from 0x7f13002e to 0x7f130124, and later to 0x7f130237 and
     * 0x7f1302c0, so the fields span widely separated blocks.
     */
    public static int string_7f130124 = 0x7f130124;

    public static int string_7f130126 = 0x7f130126;

    public static int string_7f130127 = 0x7f130127;

    public static int string_7f130237 = 0x7f130237;

    /**
     * The last four values run without gaps from 0x7f1302c0 to 0x7f1302c3.
     */
    public static int string_7f1302c0 = 0x7f1302c0;

    public static int string_7f1302c1 = 0x7f1302c1;

    public static int string_7f1302c2 = 0x7f1302c2;

    public static int string_7f1302c3 = 0x7f1302c3;

}

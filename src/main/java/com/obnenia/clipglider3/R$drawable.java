/*
 * Declares three static int fields, each set to the hex value in its own name.
 */
package com.obnenia.clipglider3;

public final class R$drawable {

    public static int drawable_7f0800c4 = 0x7f0800c4;

    public static int drawable_7f080306 = 0x7f080306;

    public static int drawable_7f080307 = 0x7f080307;

}

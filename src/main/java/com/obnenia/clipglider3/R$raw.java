/*
 * Declares a single static int field named after its own value.
 */
package com.obnenia.clipglider3;

public final class R$raw {

    public static int raw_7f120040 = 0x7f120040;

}

/*
 * Empty final class that declares no fields, so it defines no constants.
 */
package com.obnenia.clipglider3;

public final class R$mipmap {
}

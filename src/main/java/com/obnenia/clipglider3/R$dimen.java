/*
 * Empty final class that declares no fields and defines no constants.
 */
package com.obnenia.clipglider3;

public final class R$dimen {
}

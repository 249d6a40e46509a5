/*
 * Empty final class with no fields, so it holds no constants.
 */
package com.obnenia.clipglider3;

public final class R$color {
}

/*
 * Success outcome built with InitResult code 0. equals accepts any SuccessResult and hashCode is a
 * fixed constant, so every instance, including the shared SUCCESS, compares and hashes equal.
 */
package com.yandex.mobile.ads.quality;

public final class SuccessResult extends InitResult {

    public static final SuccessResult SUCCESS = new SuccessResult();

    public SuccessResult() {
        super(0);
    }

    @Override
    public boolean equals(Object that) {
        if (this == that) return true;
        if (!(that instanceof SuccessResult)) return false;
        return true;
    }

    @Override
    public String toString() {
        return "Success";
    }

    @Override
    public int hashCode() {
        return 2040932856;
    }
}

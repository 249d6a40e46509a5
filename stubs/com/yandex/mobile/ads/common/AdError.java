// Stand-in for the Yandex Mobile Ads SDK show error (com.yandex.mobile.ads.common.AdError).
// The app only receives it as a listener parameter.
package com.yandex.mobile.ads.common;

public class AdError {
}

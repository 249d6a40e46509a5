// Stand-in for the Yandex Mobile Ads SDK load error (com.yandex.mobile.ads.common.AdRequestError).
// The app only receives it as a listener parameter; the stand-in loaders never fail.
package com.yandex.mobile.ads.common;

public class AdRequestError {
}

// Stand-in for the Yandex Mobile Ads SDK impression record (com.yandex.mobile.ads.common.ImpressionData).
// The app only receives it as a listener parameter and reads nothing from it.
package com.yandex.mobile.ads.common;

public class ImpressionData {
}

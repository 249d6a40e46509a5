// Stand-in for the Apphud SDK user (com.apphud.sdk.domain.ApphudUser). The app only receives it
// in ApphudListener.userDidLoad and reads nothing from it, so it carries no data.
package com.apphud.sdk.domain;

public class ApphudUser {
}

// Stand-in for the Apphud SDK product kind (com.apphud.sdk.domain.ApphudProductType):
// subscriptions and one-time in-app products.
package com.apphud.sdk.domain;

public enum ApphudProductType {
    SUBS,
    INAPP
}

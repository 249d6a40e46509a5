package com.yandex.mobile.ads.quality;

import d7.i_2;
import d7.j_2;

/**
 * Process-wide service locator for the MibeFen SDK–backed implementation.
 *
 * @property managerFactoryLazy Lazy holder for the [AdQualityComponentsFactory].
 * @property verifierFactoryLazy Lazy holder for the [AdQualityBridge] implementation.
 */
public abstract class ServiceLocator {

    public static final i_2 managerFactoryLazy = j_2.b(
        MibeFenSdkFactory.INSTANCE);
    public static final i_2 verifierFactoryLazy = j_2.b(
        VerifierServiceFactory.INSTANCE);

    /**
     * The cast is checked only at run time. If the held value is not an AdQualityBridge, this
     * throws ClassCastException.
     */
    public static AdQualityBridge getVerifier() {
        return (AdQualityBridge) verifierFactoryLazy.getValue();
    }

    /**
     * Same as getVerifier: a value of another type fails the cast here.
     */
    public static AdQualityComponentsFactory getComponents() {
        return (AdQualityComponentsFactory) managerFactoryLazy.getValue();
    }
}

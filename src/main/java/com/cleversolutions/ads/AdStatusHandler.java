/*
 * A read-only view of one network's ad: price, identifiers, network, status and error, cache state
 * and impression numbers, plus an ignore-mode toggle.
 */
package com.cleversolutions.ads;

/**
 * The state of one network's ad.
 */
public interface AdStatusHandler {
    AdType getAdType();

    double getCpm();

    String getCreativeIdentifier();

    String getError();

    String getIdentifier();

    int getImpressionDepth();

    double getLifetimeRevenue();

    String getNetwork();

    int getPriceAccuracy();

    String getStatus();

    String getVersionInfo();

    boolean isAdCached();

    void toggleIgnoreMode();
}

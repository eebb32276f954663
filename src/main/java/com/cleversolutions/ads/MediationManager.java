/*
 * The contract an app uses for one manager ID. Through it the app can toggle ad types, subscribe
 * to load and status events, and load and show the interstitial and rewarded ads. It also controls
 * the ad shown on return to the app and the last-page ad. showInterstitial and showRewardedAd take
 * the Activity to show on and the callback that hears that one ad.
 */
package com.cleversolutions.ads;

import android.app.Activity;

import com.cleversolutions.ads.mediation.MediationInfo;
import com.cleversolutions.ads.mediation.MediationUnit;
import com.cleversolutions.basement.CASEvent;

import java.util.List;

import kotlin.Pair;

/**
 * Loads and shows the ads of one manager ID; built by CAS.buildManager().
 */
public interface MediationManager {
    String getManagerID();

    boolean isDemoAdMode();

    boolean isEnabled(AdType type);

    void setEnabled(AdType type, boolean enable);

    CASEvent<AdLoadCallback> getOnAdLoadEvent();

    CASEvent<AdStatusListener> getOnStatusChanged();

    LastPageAdContent getLastPageAdContent();

    void setLastPageAdContent(LastPageAdContent content);

    boolean isFullscreenAdVisible();

    void loadInterstitial();

    void loadRewardedAd();

    boolean isInterstitialReady();

    boolean isRewardedAdReady();

    void showInterstitial(Activity activity, AdCallback callback);

    void showRewardedAd(Activity activity, AdCallback callback);

    void enableAppReturnAds(AdCallback callback);

    void disableAppReturnAds();

    void skipNextAppReturnAds();

    Pair<List<MediationInfo>, List<MediationUnit>> getInternalRef(AdType type, boolean bidding, AdSize size);
}

package com.cleversolutions.internal.mediation

import android.content.Context
import com.cleversolutions.internal.AdsInternalConfig
import com.cleversolutions.internal.ManagerBuilderImpl
import java.util.concurrent.atomic.AtomicLong

/**
 * State shared by all managers: debug logs, demo mode, and the interval between interstitials.
 */
internal object MediationConfig {
    var isDebugLog = false
    var isDemoMode: Boolean? = null
    val lastInterstitialDismissed = AtomicLong()
    private var interstitialDelaySeconds = 0

    fun setup(builder: ManagerBuilderImpl, context: Context) {
        isDebugLog = builder.testMode
    }

    fun checkDemoMode(context: Context, testMode: Boolean): Boolean {
        isDemoMode = testMode
        return testMode
    }

    fun applyConfig(config: AdsInternalConfig) {
        interstitialDelaySeconds = config.inter_delay
    }

    fun isInterstitialIntervalPassed(): Boolean {
        val dismissed = lastInterstitialDismissed.get()
        return dismissed == 0L || System.currentTimeMillis() - dismissed >= interstitialDelaySeconds * 1000L
    }

    /**
     * Config prices are already the revenue per thousand impressions.
     */
    fun getCpmMultiplier() = 1.0
}

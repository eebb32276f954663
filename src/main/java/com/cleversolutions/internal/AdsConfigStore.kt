/*
 * Persists each manager's config JSON in shared preferences along with the time it was saved. It
 * also turns JSON into AdsInternalConfig and builds the fixed demo config and last-page ad.
 */
package com.cleversolutions.internal

import android.content.Context
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.mediation.MediationInfo
import com.google.gson.Gson

/**
 * The cached config of each manager ID, and the built-in demo config.
 */
internal object AdsConfigStore {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private const val LIFETIME_MILLIS = 24 * 60 * 60 * 1000L

    fun loadConfig(context: Context, managerId: String): AdsInternalConfig {
        val prefs = PrefsStore.getPrefs(context)
        // With no cached JSON for this ID, the result is a default, empty config whose actual
        // stays false.
        val json = prefs.getString("config_$managerId", null) ?: return AdsInternalConfig()
        val config = parse(json)
        // A missing timestamp reads as 0, so the age is huge and the config counts as stale.
        val age = System.currentTimeMillis() - prefs.getLong("config_time_$managerId", 0)
        config.actual = age < LIFETIME_MILLIS
        return config
    }

    fun saveConfig(context: Context, managerId: String, json: String) {
        PrefsStore.getPrefs(context).edit().putString("config_$managerId", json)
            .putLong("config_time_$managerId", System.currentTimeMillis()).apply()
    }

    fun parse(json: String): AdsInternalConfig = Gson().fromJson(json, AdsInternalConfig::class.java)

    /**
     * The LastPage network for every ad type.
     */
    fun demoConfig() = AdsInternalConfig().apply {
        // Each unit array holds index 0, which points every ad type at the single LastPage entry.
        Networks = arrayOf(MediationInfo("LastPage", "demo"))
        Banner = intArrayOf(0)
        Interstitial = intArrayOf(0)
        Rewarded = intArrayOf(0)
    }

    fun demoLastPageAd() = LastPageAdContent(
        "Test Ad",
        "This is a test ad. Build the manager without test ad mode to show real ads.",
        "https://example.com"
    )
}

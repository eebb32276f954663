package com.cleversolutions.internal

import android.content.Context

/**
 * The regulation and consent flow of the applied config, and the user's saved answer.
 */
internal object ConsentSettings {
    private const val KEY = "consent"
    private var consent = -1 // -1: not asked, 0: declined, 1: accepted
    private var regulation = 0
    private var flow = false

    fun load(context: Context) {
        consent = PrefsStore.getPrefs(context).getInt(KEY, -1)
    }

    fun update(config: AdsInternalConfig) {
        regulation = config.privacy
        flow = config.consentFlow
    }

    fun getRegulationType() = regulation

    fun isConsentRequired() = regulation != 0 && flow && consent < 0

    fun saveConsent(context: Context, consent: Boolean) {
        this.consent = if (consent) 1 else 0
        PrefsStore.getPrefs(context).edit().putInt(KEY, this.consent).apply()
    }
}

/*
 * A fluent builder: each with call stores one option and returns the builder, and create attaches
 * the context and builds a MediationManagerImpl from these fields.
 */
package com.cleversolutions.internal

import android.content.Context
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.InitializationListener
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.internal.mediation.MediationManagerImpl

class ManagerBuilderImpl : ManagerBuilder {
    internal var managerId = ""
    /**
     * All ad types by default: Banner 1, Interstitial 2 and Rewarded 4 combine to 7.
     */
    internal var enabledFlags = 7
    internal var initListener: InitializationListener? = null
    internal var testMode = false
    internal val contextService: ContextService? = null
    internal val remoteListener: Runnable? = null
    internal val remoteTimeout = 10_000
    private var consentFlow: ConsentFlow? = null

    override fun getConsentFlow() = consentFlow

    fun withManagerId(id: String) = apply { managerId = id }

    fun withAdTypes(vararg types: AdType) = apply {
        // Replaces the default rather than adding to it: Banner and Interstitial give 1 or 2 = 3,
        // and no types give 0.
        enabledFlags = types.fold(0) { flags, type -> flags or type.toFlag() }
    }

    fun withInitListener(listener: InitializationListener) = apply { initListener = listener }

    fun withTestAdMode(enabled: Boolean) = apply { testMode = enabled }

    fun withoutConsentFlow() = apply { flow().isEnabled = false }

    fun withPrivacyPolicy(url: String) = apply { flow().privacyPolicyUrl = url }

    /**
     * Created on first use and then shared, so withoutConsentFlow and withPrivacyPolicy edit one
     * object; getConsentFlow stays null if neither is called.
     */
    private fun flow() = consentFlow ?: ConsentFlow().also { consentFlow = it }

    fun create(context: Context): MediationManager {
        ActivityTracker.activityListener.attach(context)
        return MediationManagerImpl(this)
    }
}

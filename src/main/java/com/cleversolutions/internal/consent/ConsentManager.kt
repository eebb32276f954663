/*
 * Decides once whether to show the consent dialog and records the answer. setupFlow reads the
 * builder's consent flow and may block automatic display in advance. present() runs its checks
 * only on the first call: when consent is required, it opens ConsentDialog on the current
 * Activity, or registers as an ActivityTracker listener until one becomes available. ConsentDialog
 * later calls onConsentResult, which clears state, saves the consent and restarts ActivityTracker.
 */
package com.cleversolutions.internal.consent

import android.app.Activity
import android.content.Context
import android.util.Log
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.ActivityTracker
import com.cleversolutions.internal.ActivityTracker.ActivityListener
import com.cleversolutions.internal.ConsentSettings
import com.cleversolutions.internal.ManagerBuilder
import com.cleversolutions.internal.mediation.MediationConfig

internal object ConsentManager : ActivityListener {

    private var privacyPolicyUrl: String? = null
    /**
     * While true, present() returns at once; it is set either by a disabled flow or by the first
     * call to present().
     */
    private var consentPending = false
    private var presented = false

    fun setupFlow(builder: ManagerBuilder) {
        val consentFlow = builder.getConsentFlow()
        if (consentFlow != null) {
            if (!consentFlow.isEnabled) {
                // Nothing in this object resets the flag, so a disabled flow blocks automatic
                // display for the rest of the process.
                consentPending = true
                if (MediationConfig.isDebugLog)
                    Log.d("CAS", "Auto present Consent flow is disabled")
            }
            privacyPolicyUrl = consentFlow.privacyPolicyUrl
        }
    }

    val isPresented: Boolean
        get() = presented

    fun present() {
        if (consentPending) return
        // The flag is set before the requirement check, so a call that finds consent not required
        // still prevents every later attempt.
        consentPending = true
        if (!ConsentSettings.isConsentRequired()) return

        presented = true
        if (MediationConfig.isDebugLog) {
            Log.d("CAS", "The consent flow is presented automatically. If you don't want to ask the user's consent, then call CAS.buildManager().withoutConsentFlow().create().")
        }
        val activity = ActivityTracker.activityListener.getActivityOrNull()
        if (activity != null) {
            onActivityAvailable(activity)
        } else {
            if (MediationConfig.isDebugLog)
                Log.d("CAS", "The consent flow is waiting for the Activity.")
            ActivityTracker.getListeners().add(this)
        }
    }

    override fun onActivityAvailable(activity: Activity) {
        // The listener is removed first so that another Activity becoming available does not build
        // a second dialog.
        ActivityTracker.getListeners().remove(this)
        CASHandler.main(ConsentDialog(activity))
    }

    override fun onActivityLost(activity: Activity) {}

    fun onConsentResult(consent: Boolean, context: Context) {
        presented = false
        // Clearing the URL means any later getPrivacyPolicyUrl call returns the default link.
        privacyPolicyUrl = null
        ConsentSettings.saveConsent(context, consent)
        ActivityTracker.restart()
    }

    /**
     * A null or empty custom URL falls back to the built-in link and logs a hint when debug
     * logging is on.
     */
    fun getPrivacyPolicyUrl(): String {
        val customURL = privacyPolicyUrl
        if (customURL.isNullOrEmpty()) {
            if (MediationConfig.isDebugLog)
                Log.d("CAS", "The consent flow have no link to App's Privacy policy. If you would like to present a link in consent dialog, then call CAS.buildManager().withPrivacyPolicy().create().")
            return "https://privacy.example/policy.html"
        }
        return customURL
    }
}

/*
 * Holds at most one enabled manager and its callback; ContextService calls onAppReturn when the
 * app comes back to the foreground.
 */
package com.cleversolutions.internal

import android.app.Activity
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.internal.consent.ConsentManager
import com.cleversolutions.internal.content.FullscreenContent
import com.cleversolutions.internal.mediation.MediationManagerImpl
import java.lang.ref.WeakReference

/**
 * Shows an interstitial of one manager on the Activity that brings the app back from the
 * background.
 */
internal object AppReturnAds {
    /**
     * A weak reference, so enabling does not keep the manager alive; once it is collected, returns
     * show nothing.
     */
    private var manager: WeakReference<MediationManagerImpl>? = null
    private var callback: AdCallback? = null
    private var skipNext = false

    fun enable(manager: MediationManagerImpl, callback: AdCallback) {
        this.manager = WeakReference(manager)
        this.callback = callback
    }

    fun disable(manager: MediationManagerImpl) {
        // Only the currently enabled manager can disable itself; a call from another manager
        // leaves it in place.
        if (this.manager?.get() === manager) this.manager = null
    }

    fun skip() {
        skipNext = true
    }

    fun onAppReturn(activity: Activity) {
        val manager = manager?.get() ?: return
        // A pending skip is used up by one return; otherwise no interstitial is shown while
        // another fullscreen ad or the consent dialog is up.
        if (skipNext) skipNext = false
        else if (!FullscreenContent.isShowing && !ConsentManager.isPresented)
            manager.showInterstitial(activity, callback)
    }
}

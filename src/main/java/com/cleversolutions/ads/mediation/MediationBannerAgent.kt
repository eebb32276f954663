package com.cleversolutions.ads.mediation

import android.view.View
import com.cleversolutions.ads.AdSize
import java.util.concurrent.atomic.AtomicBoolean

/**
 * An agent whose ad is a view of its size. Its refresh is paused while it is paused.
 */
internal abstract class MediationBannerAgent(private val size: AdSize) : MediationAgent() {
    private val refreshPaused = AtomicBoolean()

    abstract fun getView(): View?

    fun getSize() = size

    fun getRefreshPaused() = refreshPaused

    fun getRefreshable() = true

    fun pause() = refreshPaused.set(true)

    fun resume() = refreshPaused.set(false)

    fun impressionComplete() = setStatus("Impression complete")
}

/*
 * Runs one network entry through load, show and dispose. Subclasses implement requestAd and
 * disposeAd and report back through the protected onAd methods, which update the loaded flag, the
 * error and the status. Every status change reaches the owning unit through setStatus. Load
 * results go to the load listener and on-screen events go to the content; a null listener drops
 * its events. The agent itself is the AdStatusHandler that listeners and callbacks read.
 */
package com.cleversolutions.ads.mediation

import android.util.Log
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.internal.AdErrors
import com.cleversolutions.internal.content.BaseContent
import com.cleversolutions.internal.content.FullscreenContent
import com.cleversolutions.internal.mediation.AdUnit
import com.cleversolutions.internal.mediation.MediationConfig
import com.cleversolutions.internal.mediation.MediationLoadListener

/**
 * One network's ad in a unit's waterfall: it loads, reports its status to the unit's manager,
 * and reports what happens on screen to its content.
 */
internal abstract class MediationAgent : MediationUnit, AdStatusHandler {
    override lateinit var networkInfo: MediationInfo
    lateinit var unit: AdUnit
    private var loadListener: MediationLoadListener? = null
    protected var screenContent: BaseContent? = null
    private var status = ""
    private var error = ""
    private var loaded = false
    /**
     * Start of the current request: a failure at 1350 ms after a request at 1000 ms reports a
     * latency of 350 ms.
     */
    private var requestedAt = 0L
    private var depth = 0
    private var revenue = 0.0
    /**
     * Flipped only by toggleIgnoreMode.
     */
    var isIgnored = false
        private set

    protected abstract fun requestAd()

    protected abstract fun disposeAd()

    fun setLoadListener(listener: MediationLoadListener?) {
        loadListener = listener
    }

    fun setContentListener(listener: BaseContent?) {
        screenContent = listener
    }

    fun load() {
        // Cleared so that this request's failure can fill in a message from its code.
        error = ""
        loaded = false
        requestedAt = System.currentTimeMillis()
        setStatus("Loading")
        requestAd()
    }

    protected fun onAdLoaded() {
        loaded = true
        setStatus("Loaded")
        loadListener?.onAgentLoaded(this)
    }

    protected fun onAdFailedToLoad(message: String) {
        setError(message)
        onRequestFailed(System.currentTimeMillis() - requestedAt, AdErrors.NO_FILL)
        loadListener?.onAgentFailedToLoad(this)
    }

    /**
     * latency is -1 when it is not known.
     */
    fun onRequestFailed(latency: Long, code: Int) {
        loaded = false
        // An error set during this request wins: after onAdFailedToLoad("Timeout") the error stays
        // "Timeout", while with none set, code 2 gives "No Fill".
        if (error.isEmpty()) error = AdErrors.fromCode(code)
        log("Request failed after $latency ms: $error")
        setStatus("Failed")
    }

    /**
     * An ad is shown once: it is no longer cached, and its content hears of the impression.
     */
    protected fun onAdShown() {
        // Cleared first, so isAdCached is already false when the content reports the impression.
        loaded = false
        screenContent?.onAttached(this)
    }

    protected fun onAdClicked() {
        screenContent?.onAgentClicked(this)
    }

    open fun tryShowFullscreenAd(content: FullscreenContent) {
        setContentListener(content)
        // The base agent cannot show fullscreen, so it fails at once but still registers the
        // content so it hears the failure.
        content.onAgentShowFailed(this, "Not a fullscreen ad")
    }

    fun safeDisposeAd() {
        loaded = false
        // Whatever the subclass throws is logged rather than rethrown; loaded is cleared either
        // way.
        try {
            disposeAd()
        } catch (e: Throwable) {
            warning("Dispose: $e")
        }
    }

    fun setError(message: String) {
        error = message
    }

    fun setStatus(status: String) {
        this.status = status
        // unit must be set before any status change, including the one made by load, or the
        // lateinit access throws.
        unit.notifyStatus(this)
    }

    fun setImpression(depth: Int, revenue: Double) {
        this.depth = depth
        this.revenue = revenue
    }

    fun log(message: String, force: Boolean = false) {
        // force logs the message even when debug logging is off.
        if (force || MediationConfig.isDebugLog) Log.d("CAS", "[${getNetwork()}] $message")
    }

    fun warning(message: String) {
        Log.w("CAS", "[${getNetwork()}] $message")
    }

    override fun getAdType() = unit.getAdType()
    override fun getCpm() = networkInfo.cpm
    override fun getCreativeIdentifier(): String? = null
    override fun getError() = error
    override fun getIdentifier() = networkInfo.id
    override fun getImpressionDepth() = depth
    override fun getLifetimeRevenue() = revenue
    override fun getNetwork() = networkInfo.net

    /**
     * 0: the CPM is the config's floor price.
     */
    override fun getPriceAccuracy() = 0
    override fun getStatus() = status
    override fun getVersionInfo() = CAS.getSDKVersion()
    override fun isAdCached() = loaded

    override fun toggleIgnoreMode() {
        isIgnored = !isIgnored
    }
}

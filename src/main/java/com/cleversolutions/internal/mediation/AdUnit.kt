/*
 * Builds a waterfall of agents for one ad type and runs it. The pool is built once from the config
 * indices, and indices that are out of range or name a network createAgent rejects are dropped.
 * load() answers at once if an agent already holds an ad; otherwise loadFrom starts agents one at
 * a time, and a failure callback from the current agent moves on to the next. Results go to the
 * manager's onAdLoadEvent listeners on the main thread. The requested flag records that the app
 * asked for an ad, so reloadIfNeeded and transferFrom can repeat that request later.
 */
package com.cleversolutions.internal.mediation

import android.app.Activity
import android.util.Log
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.AdErrors
import com.cleversolutions.internal.AdsInternalConfig
import com.cleversolutions.internal.content.AdSnapshot
import com.cleversolutions.internal.content.CallbackRunnable
import com.cleversolutions.internal.content.FullscreenContent
import com.cleversolutions.lastpagead.LastPageBannerAgent
import com.cleversolutions.lastpagead.LastPageFullscreenAgent
import java.lang.ref.WeakReference

/**
 * The agents of a unit; infos[i] describes units[i].
 */
internal class MediationPool(val infos: List<MediationInfo>, val units: Array<MediationAgent>)

/**
 * One ad type's waterfall: the config entries that units index, tried in order until one loads.
 * Runs on the background thread.
 */
internal open class AdUnit(
    private val type: AdType,
    config: AdsInternalConfig,
    units: IntArray,
    private val size: AdSize?
) : MediationController, MediationLoadListener {

    /**
     * Held weakly, so the manager is null before setManager or once it is collected, and load and
     * notifyLoad then do nothing.
     */
    private var managerRef: WeakReference<MediationManagerImpl>? = null
    private val pool: MediationPool
    /**
     * Index in pool.units of the agent now loading, or -1 when no load is running; load returns
     * early while it is 0 or more, so only one agent loads at a time.
     */
    private var loading = -1
    private var requested = false

    /**
     * The Activity of the show in progress.
     */
    var activity: WeakReference<Activity>? = null
        private set

    val manager get() = managerRef?.get()

    /**
     * Skipping an index adds nothing to either list, so infos[i] stays paired with units[i]; for
     * example, indices [0, 5, 1] with two networks give a pool of two.
     */
    init {
        val infos = ArrayList<MediationInfo>()
        val agents = ArrayList<MediationAgent>()
        for (index in units) {
            val info = config.Networks.getOrNull(index) ?: continue
            val agent = createAgent(info) ?: continue
            infos.add(info)
            agents.add(agent)
        }
        pool = MediationPool(infos, agents.toTypedArray())
    }

    /**
     * Only the LastPage network is built into the library; other networks are passed over.
     */
    protected fun createAgent(info: MediationInfo): MediationAgent? {
        // The unit's size picks the agent kind: a null size means a fullscreen agent.
        val agent = when {
            info.net != "LastPage" -> {
                Log.w("CAS", "${info.net} network is not available and is passed over")
                return null
            }
            size == null -> LastPageFullscreenAgent()
            else -> LastPageBannerAgent(size)
        }
        // LastPage agents read the manager and the show's Activity back through unit.
        agent.networkInfo = info
        agent.unit = this
        return agent
    }

    fun setManager(reference: WeakReference<MediationManagerImpl>) {
        managerRef = reference
    }

    fun mediationPool() = pool

    fun biddingPool() = MediationPool(emptyList(), emptyArray())

    /**
     * Each flag turns off its own check, but at least one agent must hold a cached ad, so an empty
     * pool is never ready.
     */
    fun isReady(checkEnabled: Boolean, checkInterval: Boolean) =
        (!checkEnabled || manager?.isEnabled(type) == true)
                && (!checkInterval || MediationConfig.isInterstitialIntervalPassed())
                && pool.units.any { it.isAdCached() }

    /**
     * After this, a late failure from the old agent no longer matches loading and is ignored.
     */
    fun reset() {
        loading = -1
    }

    fun load() {
        // Set before the guard, so a request made before initialization or while the type is
        // disabled is still remembered.
        requested = true
        // Before initialization the request waits, and transferFrom hands it to the new unit.
        val manager = manager
        if (loading >= 0 || manager == null || !manager.isInitialized || !manager.isEnabled(type))
            return
        val cached = pool.units.firstOrNull { it.isAdCached() }
        if (cached != null) onReady(cached) else loadFrom(0)
    }

    private fun loadFrom(start: Int) {
        // The first agent at or after start that is not ignored; with three agents, agent 2
        // ignored and start 1, agent 1 is chosen.
        val next = (start until pool.units.size).firstOrNull { !pool.units[it].isIgnored }
        if (next == null) {
            loading = -1
            // When no agent is left, the error comes from the last agent in the pool, or is
            // NO_FILL for an empty pool.
            notifyLoad(pool.units.lastOrNull()?.getError() ?: AdErrors.fromCode(AdErrors.NO_FILL))
            return
        }
        loading = next
        pool.units[next].setLoadListener(this)
        pool.units[next].load()
    }

    protected open fun onReady(agent: MediationAgent) {
        notifyLoad(null)
    }

    override fun onAgentLoaded(agent: MediationAgent) = CASHandler.runOnBackground {
        loading = -1
        onReady(agent)
    }

    override fun onAgentFailedToLoad(agent: MediationAgent) = CASHandler.runOnBackground {
        val index = pool.units.indexOf(agent)
        // Only a failure from the agent in progress advances the waterfall; for example, a failure
        // at loading 0 starts loadFrom(1).
        if (index >= 0 && index == loading) loadFrom(index + 1)
    }

    private fun notifyLoad(error: String?) {
        val manager = manager ?: return
        CASHandler.main {
            var node = manager.onAdLoadEvent.root
            while (node != null) {
                // next is read before the callback, so the walk goes on from the saved node.
                val next = node.next
                try {
                    if (error == null) node.value.onAdLoaded(type)
                    else node.value.onAdFailedToLoad(type, error)
                } catch (e: Throwable) {
                    // A throwing listener is logged, and the remaining listeners are still called.
                    Log.e("CAS", "Catched SafeEvent", e)
                }
                node = next
            }
        }
    }

    fun notifyStatus(agent: MediationAgent) {
        manager?.notifyAdStatus(agent)
    }

    fun show(activity: Activity?, callback: AdCallback?, checkInterval: Boolean) {
        if (activity == null || !isReady(true, checkInterval)) {
            FullscreenContent(this, callback).finish(AdErrors.NOT_READY)
            return
        }
        val agent = pool.units.first { it.isAdCached() }
        // Stored before the show, because LastPageFullscreenAgent takes its Activity from
        // unit.activity.
        this.activity = WeakReference(activity)
        CASHandler.main { FullscreenContent(this, callback).show(agent) }
    }

    fun reloadIfNeeded() {
        if (requested) load()
    }

    open fun transferFrom(other: AdUnit) {
        if (other.requested) load()
    }

    override fun getAdType() = type

    /**
     * Manual loading: the next ad waits for the app's load call.
     */
    override fun requestNextAd() {
        requested = false
    }

    override fun preloadNext() = CASHandler.runOnBackground { load() }

    override fun onShowFinished() {
        activity = null
    }

    override fun onAgentFailed(agent: MediationAgent) = preloadNext()

    override fun notifyShowResult(agent: MediationAgent?, callback: AdCallback?, success: Boolean) {
        // A null agent counts as a failed show.
        if (success && agent != null) CallbackRunnable(callback).dispatch(5, AdSnapshot(agent))
        else CallbackRunnable(callback).dispatch(3, AdErrors.fromCode(AdErrors.SHOW_FAILED))
    }
}

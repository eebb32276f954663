/*
 * Runs one fullscreen show and turns agent events into app callbacks. The companion tracks the
 * content currently on screen and holds actions that wait for it to end. show makes this instance
 * current and hands it to the agent as the listener. onAgentClosed and onAgentShowFailed each
 * clear the current slot, mark the content destroyed, dispatch callbacks and tell the controller
 * what to load next; a LastPageFullscreenAgent failure instead ends in finish(0) and the pending
 * actions. Events reaching a destroyed or no-longer-current instance are ignored.
 */
package com.cleversolutions.internal.content

import android.util.Log
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.internal.AdErrors
import com.cleversolutions.internal.ImpressionCounter
import com.cleversolutions.internal.mediation.MediationConfig
import com.cleversolutions.internal.mediation.MediationController
import com.cleversolutions.lastpagead.LastPageFullscreenAgent

internal class FullscreenContent(controller: MediationController, callback: AdCallback?) :
    BaseContent(controller, callback) {

    companion object {
        private var currentFullscreenAd: FullscreenContent? = null
        /**
         * Because this is a HashSet, the same Runnable added twice runs once, and the run order is
         * not defined.
         */
        private val pendingActions = HashSet<Runnable>()

        val currentNetwork: String?
            get() = currentFullscreenAd?.agent?.network

        val isShowing: Boolean
            get() = currentFullscreenAd != null

        fun addPendingAction(action: Runnable) {
            pendingActions.add(action)
        }

        fun runPendingActions() {
            if (pendingActions.isNotEmpty()) {
                for (action in pendingActions) {
                    try {
                        action.run()
                    } catch (e: Throwable) {
                        Log.e("CAS", "Catch Resume action after ad closes:${e.javaClass.name}", e)
                    }
                }
                // The set is cleared only after every action has run, so each pending action runs
                // once per close or failure.
                pendingActions.clear()
            }
        }
    }

    private var agent: MediationAgent? = null
    private var rewardGiven = false

    fun show(agent: MediationAgent) {
        currentFullscreenAd = this
        this.agent = agent
        setupAgent(agent)
        agent.tryShowFullscreenAd(this)
    }

    fun finish(errorCode: Int) {
        setDestroyed(true)
        // Code 3 makes the app receive onShowFailed with the message that AdErrors.fromCode gives
        // for errorCode.
        CallbackRunnable(callback).dispatch(3, AdErrors.fromCode(errorCode))
    }

    override fun onAgentClosed(agent: MediationAgent) {
        // This guard makes the close handling run once, and only for the instance that is showing.
        if (isDestroyed || this !== currentFullscreenAd) return
        setDestroyed(true)

        currentFullscreenAd = null
        this.agent = null
        agent.setContentListener(null)
        agent.log("Closed")
        reportResult("Closed", agent, false)

        // The default event 2 is a plain close. The first interstitial close sends 6 (complete,
        // then closed); other ad types keep 2 and reset ImpressionCounter.
        var event = 2
        if (controller.getAdType() == AdType.Interstitial) {
            MediationConfig.lastInterstitialDismissed.set(System.currentTimeMillis())
            if (!rewardGiven) {
                rewardGiven = true
                event = 6
            }
        } else {
            // Reset counter after close fullscreen ad
            ImpressionCounter.reset()
        }

        CallbackRunnable(callback).dispatch(event, Unit)

        runPendingActions()

        // loadingMode 5 requests the next ad; any other mode preloads and then calls
        // onShowFinished.
        if (CAS.settings.loadingMode == 5) {
            controller.requestNextAd()
        } else {
            controller.preloadNext()
            controller.onShowFinished()
        }
    }

    override fun onAgentCompleted(agent: MediationAgent) {
        // Completion is dispatched only for Rewarded ads, and at most once, because rewardGiven is
        // checked.
        if (isDestroyed || rewardGiven || this !== currentFullscreenAd) return
        if (controller.getAdType() == AdType.Rewarded) {
            rewardGiven = true
            agent.log("Completed")
            CallbackRunnable(callback).dispatch(1, Unit)
        }
    }

    override fun onAgentShowFailed(agent: MediationAgent, error: String) {
        if (isDestroyed || this !== currentFullscreenAd) return
        setDestroyed(true)

        currentFullscreenAd = null
        this.agent = null
        agent.setContentListener(null)

        agent.warning("Show failed: $error")

        // A LastPageFullscreenAgent failure skips reporting and the controller, and the app only
        // receives show failed with AdErrors.fromCode(0).
        if (agent is LastPageFullscreenAgent) {
            finish(0)
            runPendingActions()
            return
        }

        if (error.isNotEmpty()) {
            reportResult("Fail:$error", agent, false)
        }

        // Other agents record the error, are marked failed with SHOW_FAILED and disposed; the
        // controller is then told through onAgentFailed and notifyShowResult with a null result.
        agent.setError(error)
        agent.onRequestFailed(-1L, AdErrors.SHOW_FAILED)
        agent.safeDisposeAd()

        controller.onAgentFailed(agent)
        controller.notifyShowResult(null, callback, false)
    }
}

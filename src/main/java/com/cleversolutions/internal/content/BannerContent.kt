/*
 * Wraps one banner agent and moves its view in and out of a CASBannerInternal container. attach
 * checks the view and its size, moves the view into the container and resumes the agent; on the
 * first attach since a reset it also calls onAttached. detach pauses the agent and removes the
 * view. impressionState goes from 0 to 1 on attach and to 2 in markImpressionComplete, and
 * resetImpressionState sets it back to 0. destroy drops the callback and listeners and posts
 * disposal through CASHandler.
 */
package com.cleversolutions.internal.content

import android.util.Log
import android.view.View
import android.view.ViewGroup
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.CASBannerInternal
import com.cleversolutions.internal.mediation.MediationController
import com.cleversolutions.internal.mediation.MediationLoadListener
import com.cleversolutions.lastpagead.LastPageBannerAgent

internal class BannerContent(
    private val agent: MediationBannerAgent,
    controller: MediationController,
    callback: AdCallback?
) : BaseContent(controller, callback) {

    // 0: not attached yet, 1: attached, 2: impression complete
    private var impressionState: Int = 0

    fun setLoadListener(listener: MediationLoadListener?) {
        agent.setLoadListener(listener)
    }

    fun detach(container: CASBannerInternal) {
        val view = agent.getView()
        if (view == null) {
            agent.warning("Detach called but Ad View are Null")
            return
        }
        // A GONE view counts as already detached, so pause and removal are not repeated.
        if (view.visibility == View.GONE) {
            return
        }
        // Pause and removal have separate try blocks, so an exception from the agent's pause still
        // lets the view be hidden and removed.
        try {
            agent.log("Hidden agent", true)
            agent.pause()
        } catch (e: Throwable) {
            agent.warning("Exception on pause: $e")
        }
        try {
            view.visibility = View.GONE
            container.removeView(view)
        } catch (e: Throwable) {
            agent.warning("Remove ad from container: $e")
        }
    }

    fun destroy() {
        // The callback is cleared and the content marked destroyed before the listeners are
        // dropped; disposal of the agent is then posted rather than run inline.
        setCallback(null)
        setDestroyed(true)
        agent.setLoadListener(null)
        agent.setContentListener(null)

        CASHandler.post { agent.safeDisposeAd() }
    }

    fun getAgent() = agent

    val isRefreshPaused: Boolean
        get() = agent.getRefreshPaused().get()

    val isRefreshable get() = agent.getRefreshable()

    fun notifyImpressionComplete() {
        // For LastPageBannerAgent, attach skips setupAgent; it runs here instead, but only once
        // the impression is marked complete (state 2).
        if (impressionState >= 2
            && agent is LastPageBannerAgent
        ) {
            setupAgent(agent)
        }
        try {
            agent.impressionComplete()
        } catch (e: Throwable) {
            agent.warning("Impression complete: $e")
        }
    }

    fun resetImpressionState() {
        impressionState = 0
    }

    fun markImpressionComplete() {
        agent.log("The impression is complete")
        impressionState = 2
    }

    fun attach(container: CASBannerInternal): Boolean {
        val bannerView = agent.getView()
        if (bannerView == null) {
            agent.warning("Attached banner view are null")
            return false
        }
        // A size mismatch rejects the banner before the container is changed.
        if (container.getSize() != agent.getSize()) {
            agent.warning("Size not match with required: ${container.getSize()}")
            return false
        }

        // Reparenting happens only when the view is not already in this container; re-attaching to
        // the same container goes straight to the impression check.
        if (bannerView.parent != container) {
            try {
                (bannerView.parent as? ViewGroup)?.removeView(bannerView)
            } catch (e: Throwable) {
                Log.e("CAS", "Catch Remove banner from parent:${e.javaClass.name}", e)
            }

            try {
                // Clearing the container first ensures that this banner is its only child.
                container.removeAllViewsInLayout()
            } catch (e: Throwable) {
                Log.e("CAS", "Catch Remove all child:${e.javaClass.name}", e)
            }

            try {
                bannerView.visibility = View.VISIBLE
                container.addView(bannerView)

                agent.log("Resume")
                agent.resume()
            } catch (e: Throwable) {
                agent.warning("Attach banner view: $e")
                // If adding or resuming fails, the container is told to load the next ad and
                // attach reports false.
                container.loadNextAd()
                return false
            }
        }

        // onAttached runs once per impression cycle: state 0 becomes 1, and later attaches at
        // state 1 or 2 skip this block until resetImpressionState.
        if (impressionState == 0) {
            impressionState = 1
            if (agent !is LastPageBannerAgent) {
                setupAgent(agent)
            }
            onAttached(agent)
        }
        return true
    }

    fun logMessage(message: String) {
        agent.log(message, false)
    }
}

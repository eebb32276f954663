/*
 * Links one on-screen ad to its controller and the app's AdCallback. Agents call the on methods,
 * which log, update the agent's status and dispatch to the callback. setCallback swaps the
 * callback, and the three open handlers only log here.
 */
package com.cleversolutions.internal.content

import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.internal.ImpressionCounter
import com.cleversolutions.internal.mediation.MediationController

/**
 * An agent's ad on screen: what the agent reports reaches the app's callback.
 */
internal abstract class BaseContent(
    protected val controller: MediationController,
    callback: AdCallback?
) {
    private var adCallback = callback
    private var destroyed = false

    val callback: AdCallback?
        get() = adCallback

    val isDestroyed: Boolean
        get() = destroyed

    fun setCallback(callback: AdCallback?) {
        adCallback = callback
    }

    fun setDestroyed(destroyed: Boolean) {
        this.destroyed = destroyed
    }

    /**
     * Counts the agent's impression.
     */
    fun setupAgent(agent: MediationAgent) {
        // Each call adds one to the shared depth and cpm / 1000 to the revenue, so an agent at CPM
        // 2.0 adds 0.002.
        ImpressionCounter.count(agent)
    }

    fun onAttached(agent: MediationAgent) {
        // Reports "Shown" as the agent's status, then hands the app's callback a snapshot of the
        // agent.
        reportResult("Shown", agent, true)
        CallbackRunnable(callback).dispatch(5, AdSnapshot(agent))
    }

    fun onAgentClicked(agent: MediationAgent) {
        // Clicks on destroyed content are dropped.
        if (destroyed) return
        agent.log("Clicked")
        CallbackRunnable(callback).dispatch(0, Unit)
    }

    /**
     * The status listeners of the agent's manager hear the result.
     */
    fun reportResult(status: String, agent: MediationAgent, success: Boolean) {
        agent.setStatus(status)
    }

    open fun onAgentClosed(agent: MediationAgent) = agent.log("Closed")

    open fun onAgentCompleted(agent: MediationAgent) = agent.log("Completed")

    open fun onAgentShowFailed(agent: MediationAgent, error: String) = agent.warning("Show failed: $error")
}

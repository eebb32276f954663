package com.cleversolutions.internal

import com.cleversolutions.ads.mediation.MediationAgent

/**
 * Counts impressions: each agent set up for an impression gets its depth and the revenue so far.
 */
internal object ImpressionCounter {
    private var depth = 0
    private var revenue = 0.0

    fun count(agent: MediationAgent) {
        depth++
        revenue += agent.getCpm() / 1000.0
        agent.setImpression(depth, revenue)
    }

    fun reset() {
        depth = 0
        revenue = 0.0
    }
}

/*
 * Receives an agent's load outcome; AdUnit uses it to advance its waterfall.
 */
package com.cleversolutions.internal.mediation

import com.cleversolutions.ads.mediation.MediationAgent

internal interface MediationLoadListener {
    fun onAgentLoaded(agent: MediationAgent)
    fun onAgentFailedToLoad(agent: MediationAgent)
}

/*
 * Lets the content on screen reach back to its unit: read its ad type, control the next load, and
 * report the end, failure or result of a show.
 */
package com.cleversolutions.internal.mediation

import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.MediationAgent

/**
 * The unit behind an ad on screen.
 */
internal interface MediationController {
    fun getAdType(): AdType
    fun requestNextAd()
    fun preloadNext()
    fun onShowFinished()
    fun onAgentFailed(agent: MediationAgent)
    fun notifyShowResult(agent: MediationAgent?, callback: AdCallback?, success: Boolean)
}

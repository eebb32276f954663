/*
 * Copies an AdStatusHandler's values at construction into a read-only object, so later changes in
 * the live ad do not alter what is reported. It always reports itself as cached, with empty status
 * and error, and toggleIgnoreMode does nothing.
 */
package com.cleversolutions.internal.content

import android.util.Log
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.internal.mediation.MediationConfig
import kotlin.math.round

internal class AdSnapshot(ad: AdStatusHandler) : AdStatusHandler {

    private val adType = ad.getAdType()
    private val network = ad.getNetwork()
    private val priceAccuracy = ad.getPriceAccuracy()
    private val versionInfo = ad.getVersionInfo()
    private val identifier = ad.getIdentifier()
    private val impressionDepth = ad.getImpressionDepth()
    private val lifetimeRevenue = ad.getLifetimeRevenue()
    private val cpm: Double
    private val creativeIdentifier: String?
    private val status = ""
    private val error = ""

    init {
        // Price accuracy 2 forces the CPM to 0. Otherwise the CPM is scaled by the multiplier and
        // rounded to three decimals; 1.23456 with a multiplier of 1.0 becomes 1234.56, rounds to
        // 1235, and ends as 1.235.
        cpm = if (ad.getPriceAccuracy() == 2) 0.0 else {
            round(ad.getCpm() * MediationConfig.getCpmMultiplier() * 1000.0) / 1000.0
        }
        // A failure in the network's getter is logged and stored as null, so building the snapshot
        // never throws for this field.
        creativeIdentifier = try {
            ad.getCreativeIdentifier()
        } catch (e: Throwable) {
            Log.e("CAS", "Catch [${ad.getNetwork()}] Get creative ID failed:${e.javaClass.name}", e)
            null
        }
    }

    override fun getAdType() = adType
    override fun getCpm() = cpm
    override fun getCreativeIdentifier() = creativeIdentifier
    override fun getError() = error
    override fun getIdentifier() = identifier
    override fun getImpressionDepth() = impressionDepth
    override fun getLifetimeRevenue() = lifetimeRevenue
    override fun getNetwork() = network
    override fun getPriceAccuracy() = priceAccuracy
    override fun getStatus() = status
    override fun getVersionInfo() = versionInfo
    override fun isAdCached() = true
    override fun toggleIgnoreMode() {}
}

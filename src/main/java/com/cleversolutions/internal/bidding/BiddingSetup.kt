package com.cleversolutions.internal.bidding

import android.content.Context
import android.util.Log
import com.cleversolutions.internal.AdsInternalConfig
import com.cleversolutions.internal.mediation.MediationConfig

/**
 * Stand-in: the bidding auction runs at the ad networks, which this project does not hold, so
 * there is nothing to set up and no unit's bidding pool holds a unit.
 */
internal object BiddingSetup {
    fun initialize(context: Context, config: AdsInternalConfig, managerId: String) {
        if (MediationConfig.isDebugLog)
            Log.d("CAS", "No bidding for $managerId: the auction runs at the networks")
    }
}

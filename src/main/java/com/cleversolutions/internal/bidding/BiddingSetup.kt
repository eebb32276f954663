// Stand-in for the bidding auction, which runs at the ad networks that this project does not hold:
// there is nothing to set up, and no unit's bidding pool holds a unit.
package com.cleversolutions.internal.bidding

import android.content.Context
import android.util.Log
import com.cleversolutions.internal.AdsInternalConfig
import com.cleversolutions.internal.mediation.MediationConfig

internal object BiddingSetup {
    fun initialize(context: Context, config: AdsInternalConfig, managerId: String) {
        if (MediationConfig.isDebugLog)
            Log.d("CAS", "No bidding for $managerId: the auction runs at the networks")
    }
}

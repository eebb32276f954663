package com.cleversolutions.internal

import com.cleversolutions.ads.mediation.MediationInfo

/**
 * A manager's config; the JSON field names are these names. The unit arrays index Networks.
 */
@Suppress("PropertyName")
internal class AdsInternalConfig {
    var privacy = 0
    var consentFlow = false
    var inter_delay = 0
    var banner_refresh = 30
    var appName: String? = null
    var Location: String? = null
    var privacyPref: String? = null
    var userCountry: String? = null
    var userIP: String? = null
    var sdkVersion: String? = null
    var Networks = arrayOf<MediationInfo>()
    var Banner = intArrayOf()
    var Interstitial = intArrayOf()
    var Rewarded = intArrayOf()

    /**
     * A cached config that is young enough to be used without a request.
     */
    @Transient
    var actual = false
}

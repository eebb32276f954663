package com.cleversolutions.ads.mediation

/**
 * One network entry of the config: the unit arrays index the config's list of these.
 */
class MediationInfo(val net: String = "", val id: String = "", val cpm: Double = 0.0)

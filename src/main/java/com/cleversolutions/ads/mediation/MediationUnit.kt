/*
 * The config network entry that a mediation unit stands for.
 */
package com.cleversolutions.ads.mediation

interface MediationUnit {
    val networkInfo: MediationInfo
}

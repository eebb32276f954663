/*
 * Each ad format is a distinct bit, so Banner, Interstitial and Rewarded together give 7.
 */
package com.cleversolutions.ads

enum class AdType(private val flag: Int) {
    Banner(1),
    Interstitial(2),
    Rewarded(4);

    fun toFlag() = flag
}

/*
 * Receives the handler of an ad whose status has changed.
 */
package com.cleversolutions.ads

fun interface AdStatusListener {
    fun onAdStatusChanged(ad: AdStatusHandler)
}

package com.cleversolutions.ads

/**
 * What an app hears of one ad on screen.
 */
interface AdCallback {
    fun onShown(ad: AdStatusHandler)
    fun onShowFailed(message: String)
    fun onClicked()
    fun onComplete()
    fun onClosed()
}

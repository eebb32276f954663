package com.cleversolutions.ads

/**
 * A banner's size in dp.
 */
data class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmField
        val BANNER = AdSize(320, 50)
    }
}

/*
 * Error codes that agents report; fromCode gives each code's message, and any other code reads
 * "Internal error".
 */
package com.cleversolutions.internal

internal object AdErrors {
    const val NOT_READY = 1
    const val NO_FILL = 2
    const val SHOW_FAILED = 3

    fun fromCode(code: Int) = when (code) {
        NOT_READY -> "Ad are not ready"
        NO_FILL -> "No Fill"
        SHOW_FAILED -> "Failed to show the ad"
        else -> "Internal error"
    }
}

package com.cleversolutions.ads

interface AdsSettings {
    /**
     * 5 is manual: after an ad closes the next one waits for the app's load call.
     */
    var loadingMode: Int
}

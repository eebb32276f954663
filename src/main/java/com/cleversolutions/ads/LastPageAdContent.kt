package com.cleversolutions.ads

/**
 * The app's own ad, shown by the LastPage network; a tap opens destinationURL.
 */
class LastPageAdContent(val headline: String, val adText: String, val destinationURL: String)

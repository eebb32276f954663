package com.cleversolutions

import android.content.Context
import android.os.Looper
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.basement.CASHandler
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Lets the library's background thread and the main thread run until both are idle.
 */
fun settle() = repeat(6) {
    val latch = CountDownLatch(1)
    CASHandler.post { latch.countDown() }
    latch.await(5, TimeUnit.SECONDS)
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * A manager in test-ad mode whose ID has no dot: initialized on the demo config at once.
 */
fun demoManager(context: Context): MediationManager =
    CAS.buildManager().withManagerId("demo").withTestAdMode(true).create(context).also { settle() }

/**
 * Records every callback as a line.
 */
class RecordingCallback : AdCallback {
    val events = ArrayList<String>()
    var shown: AdStatusHandler? = null

    override fun onShown(ad: AdStatusHandler) {
        shown = ad
        events.add("shown")
    }

    override fun onShowFailed(message: String) {
        events.add("failed: $message")
    }

    override fun onClicked() {
        events.add("clicked")
    }

    override fun onComplete() {
        events.add("complete")
    }

    override fun onClosed() {
        events.add("closed")
    }
}

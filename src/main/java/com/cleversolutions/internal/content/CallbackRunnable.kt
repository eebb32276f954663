/*
 * Delivers one ad event to an AdCallback on the main thread. dispatch stores the code and payload
 * and then posts the instance with CASHandler.main, where run() maps the code to a callback
 * method. Each instance holds one pending event, and FullscreenContent creates a new one for each
 * dispatch.
 */
package com.cleversolutions.internal.content

import android.util.Log
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.basement.CASHandler

internal class CallbackRunnable(private val callback: AdCallback?) : Runnable {

    private var code: Int = -1
    private var payload: Any = Unit

    override fun run() {
        callback?.invokeCallback(code, payload)
    }

    fun dispatch(code: Int, payload: Any) {
        this.code = code
        this.payload = payload
        // With a null callback nothing is posted.
        if (callback != null) CASHandler.main(this)
    }

    // Codes: 0 clicked, 1 complete, 2 closed, 3 show failed,
    // 4 show failed and closed, 5 shown, 6 complete and closed
    private fun AdCallback.invokeCallback(code: Int, payload: Any) {
        try {
            when (code) {
                0 -> onClicked()
                1 -> onComplete()
                2 -> onClosed()
                // Codes 3 and 4 need a String payload and code 5 an AdStatusHandler; a wrong type
                // throws ClassCastException, which is caught and logged below. Unknown codes do
                // nothing.
                3 -> onShowFailed(payload as String)
                4 -> {
                    // Combined codes recurse in order, so 4 calls onShowFailed and then onClosed;
                    // each recursive call has its own try, so a failure in the first part does not
                    // skip the second.
                    invokeCallback(3, payload)
                    invokeCallback(2, payload)
                }
                5 -> onShown(payload as AdStatusHandler)
                6 -> {
                    invokeCallback(1, payload)
                    invokeCallback(2, payload)
                }
            }
        } catch (e: Throwable) {
            Log.e("CAS", "Catch Callback: $code:${e.javaClass.name}", e)
        }
    }
}

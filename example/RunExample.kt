package com.cleversolutions.example

import com.cleversolutions.settle
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/**
 * Runs the example under Robolectric: starts the Activity, taps each button and closes the ad.
 */
@RunWith(RobolectricTestRunner::class)
class RunExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        settle()
        for (button in listOf(activity.interstitialButton, activity.rewardedButton)) {
            button.performClick()
            settle()
            ShadowDialog.getLatestDialog().dismiss()
            settle()
        }
    }
}

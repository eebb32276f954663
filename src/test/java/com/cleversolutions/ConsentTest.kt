/*
 * Checks the consent dialog. Before each test, a config with consentFlow on is saved under the
 * manager id app.consent, and a static flag is cleared through reflection. The tests cover
 * accepting, declining, a dialog waiting for an Activity, and turning the consent flow off.
 */
package com.cleversolutions

import android.app.Activity
import android.content.Context
import android.text.Spanned
import android.text.style.URLSpan
import android.widget.LinearLayout
import android.widget.TextView
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.R
import com.cleversolutions.internal.AdsConfigStore
import com.cleversolutions.internal.ManagerBuilderImpl
import com.cleversolutions.internal.PrefsStore
import com.cleversolutions.internal.consent.ConsentManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ConsentTest {
    private val app = RuntimeEnvironment.getApplication()
    private var controller: ActivityController<Activity>? = null

    /**
     * Each start here stands for a new app process, whose first start may present the dialog.
     */
    @Before
    fun newProcess() {
        ConsentManager::class.java.getDeclaredField("consentPending")
            .apply { isAccessible = true }.setBoolean(null, false)
        AdsConfigStore.saveConfig(app, "app.consent", """{"privacy": 2, "consentFlow": true}""")
    }

    @After
    fun closeActivity() {
        controller?.pause()?.stop()?.destroy()
    }

    private fun activity() =
        Robolectric.buildActivity(Activity::class.java).setup().also { controller = it }.get()

    private fun start(context: Context, builder: ManagerBuilderImpl = CAS.buildManager()) {
        builder.withManagerId("app.consent").create(context)
        settle()
    }

    /**
     * Reads the URL of the single link in the dialog body; single() throws unless there is exactly
     * one.
     */
    private fun policyLink() = (ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.consentBody)!!
        .text as Spanned).let { it.getSpans(0, it.length, URLSpan::class.java).single().url }

    /**
     * Returns -1 when no choice has been saved.
     */
    private fun savedConsent() = PrefsStore.getPrefs(app).getInt("consent", -1)

    @Test
    fun consentJob() {
        start(activity(), CAS.buildManager().withPrivacyPolicy("https://app.example/privacy"))
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("https://app.example/privacy", policyLink())
        assertEquals(3, dialog.findViewById<LinearLayout>(R.id.consentAgrees)!!.childCount)

        dialog.findViewById<TextView>(R.id.consentAccept)!!.performClick()
        settle()
        assertFalse(dialog.isShowing)
        // Accepting saves 1, while declining saves 0.
        assertEquals(1, savedConsent())

        newProcess()
        start(app)
        // After a choice is saved, a later start shows no new dialog, so the latest dialog is
        // still the old one.
        assertSame(dialog, ShadowDialog.getLatestDialog())
    }

    @Test
    fun dialogWaitsForAnActivity() {
        // Started with the application context, so no dialog can appear until an Activity exists.
        start(app)
        assertNull(ShadowDialog.getLatestDialog())
        activity()
        settle()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // With no privacy policy set on the builder, the link falls back to this URL.
        assertEquals("https://privacy.example/policy.html", policyLink())
    }

    @Test
    fun declineIsSaved() {
        start(activity())
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.consentDecline)!!.performClick()
        settle()
        assertEquals(0, savedConsent())
    }

    @Test
    fun withoutConsentFlowShowsNothing() {
        start(activity(), CAS.buildManager().withoutConsentFlow())
        assertNull(ShadowDialog.getLatestDialog())
    }
}

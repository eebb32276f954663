/*
 * Robolectric tests that build a manager for interstitial and rewarded ads and check how its start
 * finishes: right away in test mode with ID "demo", from the local config server and then without
 * a second request, and after a failed fetch once the network comes back. Each start sends its
 * init result to the shared errors list, where null means success, and then calls settle so that
 * the listener has run before any check. RemoteConfigLoader.baseUrl is set before starting so the
 * fetch goes to the chosen local port.
 */
package com.cleversolutions

import android.content.Context
import android.net.ConnectivityManager
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.internal.RemoteConfigLoader
import com.cleversolutions.stubs.ConfigServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val context = RuntimeEnvironment.getApplication()
    private val errors = ArrayList<String?>()

    /**
     * Same builder chain each time; only the ID and test mode change between tests.
     */
    private fun start(id: String, testMode: Boolean): MediationManager =
        CAS.buildManager().withManagerId(id).withTestAdMode(testMode)
            .withAdTypes(AdType.Interstitial, AdType.Rewarded)
            .withInitListener { errors.add(it.error) }
            .create(context).also { settle() }

    private fun interstitialNetworks(manager: MediationManager) =
        manager.getInternalRef(AdType.Interstitial, false, null)!!.first.map { it.net }

    @Test
    fun demoManagerInitializesAtOnce() {
        val manager = start("demo", true)
        assertEquals(listOf<String?>(null), errors)
        assertTrue(manager.isDemoAdMode)
        assertEquals(listOf("LastPage"), interstitialNetworks(manager))
        assertEquals(1, manager.getInternalRef(AdType.Rewarded, false, null)!!.second.size)
        assertEquals(0, manager.getInternalRef(AdType.Rewarded, true, null)!!.second.size)
        // Banner was not passed to withAdTypes, so the manager has no reference for it.
        assertNull(manager.getInternalRef(AdType.Banner, false, AdSize.BANNER))
    }

    @Test
    fun remoteConfigIsLoadedThenCached() {
        val server = ConfigServer(0)
        RemoteConfigLoader.baseUrl = server.url
        // The entry of a network that the library does not hold is passed over.
        assertEquals(listOf("LastPage"), interstitialNetworks(start("app.remote", false)))
        // A second start with the same ID must not reach the server, which keeps the request count
        // at 1.
        start("app.remote", false)
        server.stop()
        assertEquals(listOf<String?>(null, null), errors)
        assertEquals(1, server.requests)
    }

    @Test
    fun noConnectionThenNetworkComesUp() {
        // Reserves a free port and closes it right away, so nothing listens there and the first
        // fetch fails.
        val port = ServerSocket(0).use { it.localPort }
        RemoteConfigLoader.baseUrl = "http://localhost:$port"
        val manager = start("app.remote", false)
        assertEquals(listOf("No connection"), errors)

        val server = ConfigServer(port)
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Calling onAvailable on every registered callback makes the manager fetch again, now
        // reaching the server opened on that port.
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        settle()
        server.stop()
        assertEquals(listOf("No connection", null), errors)
        assertEquals(listOf("LastPage"), interstitialNetworks(manager))
    }
}

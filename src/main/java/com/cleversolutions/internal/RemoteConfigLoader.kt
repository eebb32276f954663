package com.cleversolutions.internal

import android.content.Context
import android.util.Log
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.mediation.MediationManagerImpl
import java.net.HttpURLConnection
import java.net.URL

/**
 * Loads a manager's config from the mediation backend on the background thread, caches it and
 * applies it. Without a config the manager reports "No connection" and the load waits for a
 * network.
 */
internal class RemoteConfigLoader(
    private val context: Context,
    private val manager: MediationManagerImpl,
    private val enabledFlags: Int,
    private val listener: Runnable?,
    private val timeout: Int
) {
    fun load() {
        val id = manager.managerID
        val config = try {
            val connection = URL("$baseUrl/$id?flags=$enabledFlags").openConnection() as HttpURLConnection
            connection.connectTimeout = timeout
            connection.readTimeout = timeout
            val json = connection.inputStream.bufferedReader().use { it.readText() }
            AdsConfigStore.parse(json).also { AdsConfigStore.saveConfig(context, id, json) }
        } catch (e: Exception) {
            Log.w("CAS", "Remote config of $id is not available: $e")
            manager.notifyNoConnection()
            CASHandler.awaitNetwork { load() }
            return
        }
        manager.applyRemoteConfig(config)
        listener?.run()
    }

    companion object {
        /**
         * The mediation backend; the config of a manager is at "$baseUrl/<managerId>".
         */
        var baseUrl = "https://config.invalid"
    }
}

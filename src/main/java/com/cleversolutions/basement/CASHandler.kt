/*
 * Routes work between two threads: one HandlerThread started when the object is first used, and
 * the main looper. post and runOnBackground queue or run tasks on that background thread, and main
 * posts to the UI thread. validateOrPost lets a method check that it is on the background thread
 * or re-post itself there. Tasks waiting for a network are queued by awaitNetwork and flushed by a
 * connectivity callback that startNetworkMonitor registers.
 */
package com.cleversolutions.basement

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper

/**
 * The library's one background thread, the main thread, and the tasks that wait for a network.
 */
object CASHandler {
    /**
     * HandlerThread.looper blocks until the thread runs, so start must come before the handler
     * below is built.
     */
    private val thread = HandlerThread("CAS").apply { start() }
    private val handler = Handler(thread.looper)
    private val mainHandler = Handler(Looper.getMainLooper())
    private val networkTasks = ArrayList<Runnable>()
    private var monitored: ConnectivityManager? = null

    private val isBackground get() = Looper.myLooper() === thread.looper

    fun post(task: Runnable) {
        handler.post(task)
    }

    fun runOnBackground(task: Runnable) {
        // Runs inline when already on the background thread, keeping order with the caller;
        // otherwise the task is queued.
        if (isBackground) task.run() else post(task)
    }

    fun main(task: Runnable) {
        mainHandler.post(task)
    }

    fun main(delayMillis: Long, task: Runnable) {
        mainHandler.postDelayed(task, delayMillis)
    }

    fun validateOrPost(task: Runnable): Boolean {
        // true means the caller may go on now; false means the task was queued to run on the
        // background thread instead.
        if (isBackground) return true
        post(task)
        return false
    }

    /**
     * When a network comes up, the tasks handed to awaitNetwork run once on the background thread.
     */
    fun startNetworkMonitor(context: Context) {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Registers at most one callback per ConnectivityManager instance, so repeated calls do
        // not stack callbacks.
        if (manager === monitored) return
        monitored = manager
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build()
        manager.registerNetworkCallback(request, object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = post {
                // Copying and clearing before running means a task that calls awaitNetwork again,
                // as RemoteConfigLoader.load does on failure, waits for the next onAvailable
                // instead of rerunning now.
                val tasks = networkTasks.toList()
                networkTasks.clear()
                tasks.forEach { it.run() }
            }
        })
    }

    /**
     * Called on the background thread.
     */
    fun awaitNetwork(task: Runnable) {
        networkTasks.add(task)
    }
}

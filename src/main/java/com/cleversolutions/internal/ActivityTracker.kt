package com.cleversolutions.internal

import android.app.Activity
import com.cleversolutions.basement.CASEvent
import com.cleversolutions.internal.mediation.MediationManagerImpl
import java.lang.ref.WeakReference

/**
 * The app's context and current Activity, the live managers by ID, and those waiting for an
 * Activity.
 */
internal object ActivityTracker {
    val managers = HashMap<String, WeakReference<MediationManagerImpl>>()
    val activityListener = ContextService()
    private val listeners = CASEvent<ActivityListener>()

    fun getListeners() = listeners

    /**
     * Entries of managers that are gone are dropped as a new one attaches.
     */
    fun attachManager(manager: MediationManagerImpl) {
        managers.values.removeAll { it.get() == null }
    }

    /**
     * Hands the current Activity to the listeners.
     */
    fun restart() {
        val activity = activityListener.getActivityOrNull() ?: return
        var node = listeners.root
        while (node != null) {
            val next = node.next
            node.value.onActivityAvailable(activity)
            node = next
        }
    }

    interface ActivityListener {
        fun onActivityAvailable(activity: Activity)
        fun onActivityLost(activity: Activity)
    }
}

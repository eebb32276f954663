/*
 * Keeps weak references to managers in registration order; banners without a manager of their own
 * use last.
 */
package com.cleversolutions.internal

import com.cleversolutions.internal.mediation.MediationManagerImpl
import java.lang.ref.WeakReference

/**
 * The initialized managers, in the order they were registered.
 */
internal object ManagerRegistry {
    private val managers = ArrayList<WeakReference<MediationManagerImpl>>()

    @Synchronized
    fun register(manager: MediationManagerImpl) {
        // Drops collected entries and any earlier entry for this manager, so registering it again
        // moves it to the end.
        managers.removeAll { it.get() == null || it.get() === manager }
        managers.add(WeakReference(manager))
    }

    @Synchronized
    fun last() = managers.lastOrNull()?.get()
}

/*
 * Tracks the application context, the current Activity and the set of started Activities. attach
 * registers the lifecycle callbacks and seeds this state. After that, lifecycle events keep the
 * current Activity up to date and tell ActivityTracker on each resume. They also trigger
 * AppReturnAds when the app returns to the foreground.
 */
package com.cleversolutions.internal

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import java.lang.ref.WeakReference

/**
 * The application context and the Activities that are started or resumed, from the
 * Application's lifecycle callbacks. The first start after every Activity stopped is a return
 * from the background.
 */
internal class ContextService : Application.ActivityLifecycleCallbacks {
    var contextOrNull: Context? = null
        private set
    val context: Context
        get() = checkNotNull(contextOrNull) { "Create the manager with a Context first" }
    private var activity = WeakReference<Activity>(null)
    private val started = HashSet<Activity>()
    private var inBackground = false

    fun getActivityOrNull(): Activity? = activity.get()

    fun attach(context: Context) {
        val app = context.applicationContext as Application
        // Callbacks are registered once per Application, so repeated attach calls do not duplicate
        // events.
        if (app !== contextOrNull) {
            contextOrNull = app
            app.registerActivityLifecycleCallbacks(this)
        }
        if (context is Activity) {
            activity = WeakReference(context)
            // An Activity handed to attach may have started before the callbacks existed, so it is
            // counted here.
            started.add(context)
        }
    }

    override fun onActivityStarted(activity: Activity) {
        if (started.isEmpty() && inBackground) {
            inBackground = false
            AppReturnAds.onAppReturn(activity)
        }
        started.add(activity)
    }

    override fun onActivityStopped(activity: Activity) {
        // A rotation stops the Activity with isChangingConfigurations true, so it never counts as
        // leaving; a normal stop of the last Activity sets inBackground, and its next start calls
        // onAppReturn.
        if (started.remove(activity) && started.isEmpty() && !activity.isChangingConfigurations)
            inBackground = true
    }

    override fun onActivityResumed(activity: Activity) {
        this.activity = WeakReference(activity)
        ActivityTracker.restart()
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (this.activity.get() === activity) this.activity.clear()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}

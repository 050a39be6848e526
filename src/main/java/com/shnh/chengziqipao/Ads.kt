package com.shnh.chengziqipao

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import unnamed.AdDismissListener

// Stand-in for the ad network's built-in ad view: an ad is a plain dialog on the current activity,
// and closing it (through AdDismissListener) counts as watched. No SDK, nothing is fetched.

/** The built-in ad dialog's bookkeeping. */
object BuiltInAdManager {
    private var application: Application? = null
    private var currentActivity: Activity? = null
    private val waiting = HashMap<DialogInterface, () -> Unit>()

    private val tracker = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) { currentActivity = activity }
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {
            if (currentActivity === activity) currentActivity = null
            // An ad that went down with its activity was not closed by the user: it is dropped unwatched.
            waiting.keys.removeAll { (it as Dialog).ownerActivity === activity }
        }
    }

    /**
     * Starts following the app's current activity; registers once per application. Called before the
     * first activity resumes (MainActivity.onCreate): Compose first runs only after that.
     */
    @JvmStatic
    fun init(context: Context) {
        val app = context.applicationContext as Application
        if (application === app) return
        application?.unregisterActivityLifecycleCallbacks(tracker)
        application = app
        currentActivity = null
        app.registerActivityLifecycleCallbacks(tracker)
    }

    /** Shows an ad dialog; [onClosed] runs when it is closed. False when there is no activity to show it on. */
    @JvmStatic
    fun show(placement: String, onClosed: () -> Unit): Boolean {
        val activity = currentActivity?.takeUnless { it.isFinishing } ?: return false
        val dialog = AlertDialog.Builder(activity)
            .setTitle("广告")
            .setMessage("这是一条广告（$placement），关闭后即可继续。")
            .setCancelable(false)
            .setPositiveButton("关闭广告", null)
            .create()
        dialog.setOwnerActivity(activity)
        waiting[dialog] = onClosed
        dialog.setOnDismissListener(AdDismissListener())
        dialog.show()
        return true
    }

    /** The ad was closed: it counts as watched, and the one waiting for it is told. */
    @JvmStatic
    fun onDialogDismissed(dialog: DialogInterface) {
        waiting.remove(dialog)?.invoke()
    }
}

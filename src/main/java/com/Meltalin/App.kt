/*
 * Starts analytics when the app process is created and records one launch event.
 */
package com.Meltalin

import android.app.Application

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Analytics.initialize(this)
        Analytics.instance.trackAppLaunch()
    }

}

/*
 * Wraps Fabric's Answers and Crashlytics kits to record app launches, content views, clicks and
 * login attempts. A single shared Analytics is reached through instance. initialize registers both
 * kits with Fabric and then touches instance, so the answers field is read after that
 * registration.
 */
package com.Meltalin

import android.app.Application
import com.crashlytics.android.Crashlytics
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.ContentViewEvent
import com.crashlytics.android.answers.CustomEvent
import com.crashlytics.android.answers.LoginEvent
import io.fabric.sdk.android.Fabric
import java.util.Date

class Analytics {
    /**
     * Read once, when the singleton is constructed.
     */
    private val answers: Answers = Answers.getInstance()

    object Events {
        val APP_LAUNCH = "App Launch"
        val BACK_PRESSED = "Back Pressed (Web)"
        val RELOAD_PRESSED = "Pressed Reload"
        val VIEW_MAIN = "Viewed Main Page"
        val VIEW_ACTIVITY = "Activity Viewed"
        val VIEW_HOME = "Viewed Home"
        val BUTTON_PRESSED = "Button Pressed"
    }

    fun trackAppLaunch() {
        // The launch event carries the current time in epoch milliseconds, under an attribute
        // named after the event itself.
        answers.logCustom(CustomEvent(Events.APP_LAUNCH)
                .putCustomAttribute(Events.APP_LAUNCH, Date().time))
    }

    fun trackViewActivity(activityViewed: String) {
        answers.logContentView(ContentViewEvent()
                .putContentName(activityViewed)
                .putContentType(Events.VIEW_ACTIVITY))
    }

    fun trackClickEvent(event: String, url: String?) {
        // url may be null and is passed to the "Go to URL" attribute as given.
        answers.logCustom(CustomEvent(event).putCustomAttribute("Go to URL", url))
    }

    fun trackLoginAttempt(wasSuccessful: Boolean, email: String, userid: String) {
        answers.logLogin(LoginEvent().putSuccess(wasSuccessful))
        // Only successful logins attach the user id and email to Crashlytics; a failed login only
        // logs the login event.
        if (wasSuccessful) {
            try {
                Crashlytics.setUserIdentifier(userid)
                Crashlytics.setUserEmail(email)
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }
        }
    }

    companion object {
        private var analytics: Analytics? = null

        val instance: Analytics
            get() {
                if (analytics == null) {
                    analytics = Analytics()
                }

                return analytics!!
            }

        fun initialize(app: Application) {
            Fabric.with(app, Answers(), Crashlytics())
            // Reading instance here builds the singleton straight after the kits are registered.
            Analytics.instance
        }

    }
}

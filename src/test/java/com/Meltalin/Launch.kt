package com.Meltalin

import android.view.View
import android.widget.Button
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app under Robolectric, its host here, against the site that url_Root names:
 * `mvn -q test -Dtest=Launch`. Prints the page the WebView loaded and the menu buttons it shows.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun launch() {
        val activity = Robolectric.buildActivity(MeltalinActivity::class.java).setup().get()
        activity.finishLoad()
        println("WebView: ${activity.webView.url}")
        for (id in intArrayOf(R.id.Button00, R.id.Button01, R.id.Button02)) {
            val button = activity.findViewById<Button>(id)
            // Hidden buttons are unused menu slots, so only visible ones are printed.
            if (button.visibility == View.VISIBLE) println("Menu: ${button.text}")
        }
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun logToStdout() {
            // Must be set before Robolectric starts, hence @BeforeClass. It makes the Answers and
            // Crashlytics logs print too.
            System.setProperty("robolectric.logging", "stdout")
        }
    }
}

/*
 * Checks, through the lines the Answers and Crashlytics stubs log, that a successful login logs
 * the event and sets the user's identifier and email, and a failed one logs only the event.
 */
package com.Meltalin

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    /**
     * Drops any App Launch event, so only the calls made by the test are compared.
     */
    private fun logs() = ShadowLog.getLogs().filter { it.tag == "Answers" || it.tag == "Crashlytics" }
            .map { it.msg }
            .filter { !it.startsWith("logCustom(App Launch") }

    @Test
    fun loginIsTrackedAndASuccessSetsTheUser() {
        Analytics.instance.trackLoginAttempt(true, "ann@example.com", "ann")
        assertEquals(listOf("logLogin(Login {Success=true})", "setUserIdentifier(ann)",
                "setUserEmail(ann@example.com)"), logs())

        // Clears the first attempt's lines so the second assertion sees only the failed attempt.
        ShadowLog.clear()
        Analytics.instance.trackLoginAttempt(false, "ann@example.com", "ann")
        assertEquals(listOf("logLogin(Login {Success=false})"), logs())
    }
}

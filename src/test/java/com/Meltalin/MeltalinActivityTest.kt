/*
 * Drives MeltalinActivity under Robolectric against the local site that the Site rule serves,
 * checking navigation, menu buttons, the progress bar, back handling and the Answers events. Each
 * test gets a created and resumed activity from start. The test then plays the engine's part with
 * finishLoad and open, which feed the WebView's clients and wait for the menu fetch before reading
 * the buttons. Touches, keys and lifecycle steps go through the real dispatch paths, so the
 * activity's own listeners run. Results are read from view state, the WebView's URL and reload
 * count, and the Answers log lines.
 */
package com.Meltalin

import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ProgressBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MeltalinActivityTest {
    /**
     * Starts the HTTP server before each test and stops it after, so menu fetches reach the files
     * under stubs/site.
     */
    @get:Rule
    val site = Site()

    /**
     * buildActivity only makes the controller; setup in start runs the lifecycle up to resume, and
     * the lifecycle test later pauses and resumes this same controller.
     */
    private val controller = Robolectric.buildActivity(MeltalinActivity::class.java)
    private lateinit var activity: MeltalinActivity
    private lateinit var root: String
    private lateinit var home: String

    @Before
    fun start() {
        activity = controller.setup().get()
        root = activity.getString(R.string.url_Root)
        home = activity.getString(R.string.url_Home)
    }

    private fun view(id: Int) = activity.findViewById<View>(id)

    private fun answers() = ShadowLog.getLogsForTag("Answers").map { it.msg }

    /** The labels of the visible menu buttons. */
    private fun menus() = intArrayOf(R.id.Button00, R.id.Button01, R.id.Button02)
            .map { activity.findViewById<Button>(it) }
            .filter { it.visibility == View.VISIBLE }
            .map { it.text.toString() }

    /**
     * Gives the drawable resource the button's background was created from, so the pressed and
     * released images can be told apart.
     */
    private fun background(id: Int) = shadowOf(view(id).background).createdFromResId

    private fun touch(id: Int, action: Int) {
        // A zero-time event at (0,0); dispatching it runs the view's own touch handling as a real
        // finger would.
        view(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0))
    }

    private fun press(id: Int) {
        touch(id, MotionEvent.ACTION_DOWN)
        touch(id, MotionEvent.ACTION_UP)
    }

    /** A link to url followed in the page, then loaded by the engine. */
    private fun open(url: String) {
        // For a URL under the root, the client loads it itself, so finishLoad then completes that
        // page.
        shadowOf(activity.webView).webViewClient.shouldOverrideUrlLoading(activity.webView, url)
        activity.finishLoad()
    }

    private fun pressBackKey() {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    @Test
    fun appStartsThenMainScreenOpensHome() {
        // single fails unless exactly one App Launch event was logged.
        val launch = answers().single { it.startsWith("logCustom(App Launch") }
        // The event carries a millisecond time: a launch at 1000 checked at 1500 gives 500, inside
        // the minute allowed.
        val launchTime = Regex("App Launch=(\\d+)").find(launch)!!.groupValues[1].toLong()
        assertTrue(System.currentTimeMillis() - launchTime in 0..60_000)
        assertTrue(answers().any { it.contains("Content Name=Viewed Main Page") })

        assertTrue(activity.window.hasFeature(Window.FEATURE_NO_TITLE))
        assertEquals(home, activity.webView.url)
        // No page has finished yet, so no menu file was read and all three buttons are hidden.
        assertEquals(emptyList<String>(), menus())
        assertFalse(view(R.id.ImageButtonBack).isEnabled)
    }

    @Test
    fun progressShowsTheBarThenMenusFollowThePage() {
        activity.finishLoad()
        assertEquals(View.GONE, view(R.id.progressLayout).visibility)
        assertFalse(view(R.id.ImageButtonBack).isEnabled)
        // The home page's menu file has four entries: the fourth is not read.
        assertEquals(listOf("Games", "News", "About"), menus())

        // A partial progress shows the bar with that value; the next finished load hides it again.
        shadowOf(activity.webView).webChromeClient.onProgressChanged(activity.webView, 50)
        assertEquals(View.VISIBLE, view(R.id.progressLayout).visibility)
        assertEquals(50, activity.findViewById<ProgressBar>(R.id.ProgressBar01).progress)

        // about.htm has no menu file on the site: the buttons stay as they were.
        open(root + "about.htm")
        assertEquals(View.GONE, view(R.id.progressLayout).visibility)
        assertTrue(view(R.id.ImageButtonBack).isEnabled)
        assertEquals(listOf("Games", "News", "About"), menus())

        open(root + "games/games.htm")
        assertEquals(listOf("Arcade", "Home"), menus())

        // The root page clears every button, unlike the missing menu file of about.htm, which left
        // them as they were.
        open(root)
        assertEquals(emptyList<String>(), menus())
    }

    @Test
    fun menuButtonsOpenTheirEntryInThePageFolder() {
        activity.finishLoad()
        // Down and up are sent apart to check the pressed image between them; the up also follows
        // the entry.
        touch(R.id.Button00, MotionEvent.ACTION_DOWN)
        assertEquals(R.drawable.blackbuttondown, background(R.id.Button00))
        touch(R.id.Button00, MotionEvent.ACTION_UP)
        assertEquals(R.drawable.blackbutton, background(R.id.Button00))
        assertEquals(root + "games/games.htm", activity.webView.url)
        assertTrue(answers().contains("logCustom(Button Pressed {Go to URL=${root}games/games.htm})"))

        activity.finishLoad()
        press(R.id.Button01)
        // The entry's path is joined to the page's folder as written, without resolving "..".
        assertEquals(root + "games/../index.htm", activity.webView.url)
    }

    @Test
    fun homeButtonLoadsHome() {
        open(root + "news.htm")
        press(R.id.ImageButtonHome)
        assertEquals(home, activity.webView.url)
        assertTrue(answers().any { it.contains("Content Name=Viewed Home") })
    }

    @Test
    fun backButtonGoesBackInTheWebView() {
        // Puts the home page into the history first, so back has a page to return to.
        activity.finishLoad()
        open(root + "news.htm")
        press(R.id.ImageButtonBack)
        assertEquals(home, activity.webView.url)
        assertTrue(answers().any { it.startsWith("logCustom(Back Pressed (Web)") })
    }

    @Test
    fun refreshButtonReloads() {
        // Compared as a difference, so reloads made before the press do not matter.
        val reloads = shadowOf(activity.webView).reloadInvocations
        press(R.id.ImageButtonRefresh)
        assertEquals(reloads + 1, shadowOf(activity.webView).reloadInvocations)
        assertTrue(answers().any { it.startsWith("logCustom(Pressed Reload") })
    }

    @Test
    fun backKeyGoesBackThenLeaves() {
        activity.finishLoad()
        open(root + "news.htm")
        pressBackKey()
        assertEquals(home, activity.webView.url)
        assertFalse(activity.isFinishing)

        // With home reached and nothing earlier in the history, this press finishes the activity
        // instead.
        pressBackKey()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun linksStayInTheAppOnlyUnderTheRoot() {
        activity.finishLoad()
        val links = shadowOf(activity.webView).webViewClient
        // The uppercased home URL must not start another app either; the null check below covers
        // both links.
        links.shouldOverrideUrlLoading(activity.webView, home.uppercase())
        links.shouldOverrideUrlLoading(activity.webView, root + "news.htm")
        assertEquals(root + "news.htm", activity.webView.url)
        assertNull(shadowOf(activity).nextStartedActivity)

        // A URL outside the root leaves the WebView on news.htm and goes out as a VIEW intent.
        links.shouldOverrideUrlLoading(activity.webView, "https://example.com/")
        assertEquals(root + "news.htm", activity.webView.url)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(Uri.parse("https://example.com/"), started.data)

        // A link that no installed app handles leaves the page as it was.
        shadowOf(activity.application).checkActivities(true)
        // With checkActivities on, starting an unresolved intent throws ActivityNotFoundException,
        // so this also shows the activity survives that.
        links.shouldOverrideUrlLoading(activity.webView, "unknown:page")
        assertEquals(root + "news.htm", activity.webView.url)
    }

    @Test
    fun failedLoadShowsError() {
        // The activity answers this error by loading the text Error as page data.
        shadowOf(activity.webView).webViewClient.onReceivedError(activity.webView, -2, "failed", home)
        assertEquals("Error", shadowOf(activity.webView).lastLoadData.data)
    }

    @Test
    fun resumeReloadsOnlyALoadCutOffByThePause() {
        val engine = shadowOf(activity.webView)
        // A page started but not finished leaves a load in flight when the pause comes.
        engine.webViewClient.onPageStarted(activity.webView, home, null)
        controller.pause()
        assertEquals(View.GONE, view(R.id.WebLayout).visibility)
        val reloads = engine.reloadInvocations
        controller.resume()
        // The load cut off by the pause is reloaded exactly once on resume.
        assertEquals(reloads + 1, engine.reloadInvocations)
        assertEquals(View.VISIBLE, view(R.id.WebLayout).visibility)

        engine.webViewClient.onPageFinished(activity.webView, home)
        controller.pause().resume()
        // After the page finishes, a further pause and resume adds no reload.
        assertEquals(reloads + 1, engine.reloadInvocations)
    }
}

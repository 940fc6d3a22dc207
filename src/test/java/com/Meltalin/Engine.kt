package com.Meltalin

import android.os.Looper
import android.webkit.WebView
import com.sun.net.httpserver.HttpServer
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress
import java.net.URL

// Robolectric's WebView loads nothing: these play the engine's part for MeltalinActivity.

val MeltalinActivity.webView: WebView
    get() = findViewById(R.id.WebView01)

/**
 * The engine loads the page the WebView was last sent to: it enters the history, starts, reaches
 * 100% and finishes; then the menu fetch that this started ends and its result reaches the main
 * thread.
 */
fun MeltalinActivity.finishLoad() {
    val view = webView
    val engine = shadowOf(view)
    // The shadow keeps no history by itself. This entry is what later lets back return to the
    // page.
    engine.pushEntryToHistory(view.url)
    engine.webViewClient.onPageStarted(view, view.url, null)
    engine.webChromeClient.onProgressChanged(view, 100)
    engine.webViewClient.onPageFinished(view, view.url)
    awaitMenus()
}

/** Waits for the activity's menu fetch to end, then runs what it posted to the main thread. */
fun MeltalinActivity.awaitMenus() {
    // requestMenus is private, so it is read by reflection. It is null when no fetch was started.
    val request = MeltalinActivity::class.java.getDeclaredField("requestMenus")
    request.isAccessible = true
    (request.get(this) as Thread?)?.join(10_000)
    // Runs what the fetch posted to the main thread, which would otherwise never run under the
    // paused looper.
    shadowOf(Looper.getMainLooper()).idle()
}

/** Serves stubs/site on the port that url_Root names, with 404 for a file it does not have. */
class Site : ExternalResource() {
    private lateinit var server: HttpServer

    override fun before() {
        val root = URL(RuntimeEnvironment.getApplication().getString(R.string.url_Root))
        server = HttpServer.create(InetSocketAddress(root.host, root.port), 0)
        server.createContext("/") { exchange ->
            val file = File("stubs/site", exchange.requestURI.path)
            if (file.isFile) {
                exchange.sendResponseHeaders(200, file.length())
                exchange.responseBody.use { it.write(file.readBytes()) }
            } else {
                // A length of -1 sends no body. Closing ends the exchange.
                exchange.sendResponseHeaders(404, -1)
                exchange.close()
            }
        }
        server.start()
    }

    /**
     * Stops at once, with no delay for open exchanges.
     */
    override fun after() = server.stop(0)
}

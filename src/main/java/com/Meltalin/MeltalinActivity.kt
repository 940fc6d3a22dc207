/*
 * Shows a site inside a WebView with home, back and refresh buttons and up to three menu buttons
 * whose labels and targets come from a menu file fetched for each page. Once page progress passes
 * 90, the Chrome client enables Back and calls CheckUpdateMenus. That method records the page URL,
 * derives baseUrl and starts GetMenus on a background thread, which posts the fetched text through
 * handler so updateMenus fills the buttons on the main thread. Menu buttons then load baseUrl
 * joined with their parsed link. Tapped links are routed by shouldOverrideUrlLoading, and
 * bReloadOnResume, set on page start and cleared on page finish, tells onResume whether to reload.
 */
package com.Meltalin

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.net.URL
import java.util.Locale

class MeltalinActivity : AppCompatActivity() {
    private var mAnalytics: Analytics? = null
    protected var buttonHome: ImageButton? = null
    protected var buttonBack: ImageButton? = null
    protected var buttonRefresh: ImageButton? = null
    protected var button00: Button? = null
    protected var button01: Button? = null
    protected var button02: Button? = null
    /**
     * Link paths parsed from the menu file for button00 to button02. They are relative, and
     * baseUrl is put in front of them when a button is tapped. A hidden button keeps its last
     * value.
     */
    protected var url00: String? = null
    protected var url01: String? = null
    protected var url02: String? = null
    protected var urlHome: String? = null
    /**
     * Directory part of the current page URL, up to and including the last '/', or urlHome when
     * the URL has no slash.
     */
    protected var baseUrl: String? = null
    protected var urlSplash: String? = null
    /**
     * Prefix that decides whether a tapped link stays in this WebView or is handed to another app.
     */
    protected var urlRoot: String? = null
    protected var webview: WebView? = null
    protected var progressBar: ProgressBar? = null
    private lateinit var progressLayout: LinearLayout
    private lateinit var webLayout: LinearLayout
    private var requestMenus: Thread? = null
    /**
     * Raw text of the last menu file, written only on the main thread just before updateMenus
     * parses it. An empty string hides all three buttons.
     */
    protected var responseMenus: String? = null
    /**
     * URL of the page whose menus were last requested. It is set by CheckUpdateMenus and compared
     * against tapped links.
     */
    protected var urlCurrent: String? = null
    /**
     * Main-thread handler, created in onCreate before any page loads. The menu thread hands its
     * result back through it, so views are touched only on the UI thread.
     */
    protected var handler: Handler? = null
    /**
     * True from onPageStarted until onPageFinished, so it marks a load still in progress. onCreate
     * sets it before the first load.
     */
    private var bReloadOnResume: Boolean = false
    private var timeSinceLastSplash: Long = 0

    // Parses up to three <menu label="...">url</menu> entries into the menu buttons
    private val updateMenus = Runnable {
        // All three buttons are hidden first, so a menu file with fewer entries, or none, leaves
        // no button from the previous page showing.
        button00!!.visibility = View.INVISIBLE
        button01!!.visibility = View.INVISIBLE
        button02!!.visibility = View.INVISIBLE

        // Each entry is searched for only after the end of the previous one, so the second and
        // third buttons fill only when the entries before them parsed fully. The label starts 13
        // characters past the match, the length of the opening text, and the link starts 2 past
        // the closing quote and bracket. For example <menu label="News">news.htm</menu> gives
        // button00 the text News and url00 news.htm.
        val iMenu00 = responseMenus!!.indexOf("<menu label=\"")
        if (-1 != iMenu00) {
            val iMenu00End = responseMenus!!.indexOf("\">", iMenu00)
            if (-1 != iMenu00End) {
                val iMenu00UrlEnd = responseMenus!!.indexOf("</menu>", iMenu00End)
                if (-1 != iMenu00UrlEnd) {
                    button00!!.text = responseMenus!!.substring(iMenu00 + 13, iMenu00End)
                    url00 = responseMenus!!.substring(iMenu00End + 2, iMenu00UrlEnd)
                    button00!!.visibility = View.VISIBLE

                    // Searching from iMenu00UrlEnd keeps the second entry from matching the first
                    // one again.
                    val iMenu01 = responseMenus!!.indexOf("<menu label=\"", iMenu00UrlEnd)
                    if (-1 != iMenu01) {
                        val iMenu01End = responseMenus!!.indexOf("\">", iMenu01)
                        if (-1 != iMenu01End) {
                            val iMenu01UrlEnd = responseMenus!!.indexOf("</menu>", iMenu01End)
                            if (-1 != iMenu01UrlEnd) {
                                button01!!.text = responseMenus!!.substring(iMenu01 + 13, iMenu01End)
                                url01 = responseMenus!!.substring(iMenu01End + 2, iMenu01UrlEnd)
                                button01!!.visibility = View.VISIBLE

                                val iMenu02 = responseMenus!!.indexOf("<menu label=\"", iMenu01UrlEnd)
                                if (-1 != iMenu02) {
                                    val iMenu02End = responseMenus!!.indexOf("\">", iMenu02)
                                    if (-1 != iMenu02End) {
                                        val iMenu02UrlEnd = responseMenus!!.indexOf("</menu>", iMenu02End)
                                        if (-1 != iMenu02UrlEnd) {
                                            button02!!.text = responseMenus!!.substring(iMenu02 + 13, iMenu02End)
                                            url02 = responseMenus!!.substring(iMenu02End + 2, iMenu02UrlEnd)
                                            button02!!.visibility = View.VISIBLE
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts a new thread on each call. The thread reads urlCurrent when it runs, not when it was
     * started.
     */
    protected fun GetMenus() {
        requestMenus = Thread(Runnable {
            try {
                // URLs without .htm are not fetched for. An empty response is posted instead, and
                // updateMenus then hides all buttons.
                if (-1 == urlCurrent!!.indexOf(".htm")) {
                    handler!!.post {
                        responseMenus = ""
                        updateMenus.run()
                    }
                }
                else {
                    var inputStream: InputStream? = null
                    var bis: BufferedInputStream? = null
                    try {
                        // The menu file sits next to the page, for example ".../games.htm" becomes
                        // ".../games_menu.htm". ".htm" is matched as plain text.
                        val updateURL = URL(urlCurrent!!.replace(".htm", "_menu.htm"))

                        val conn = updateURL.openConnection()
                        inputStream = conn.getInputStream()
                        bis = BufferedInputStream(inputStream)

                        // The stream is read one byte at a time. Each byte goes through
                        // bufferedByteBuilder, which copies the whole array so far into a new one
                        // a byte longer.
                        var current = bis.read()
                        var byteArray = ByteArray(0)
                        while (current != -1) {
                            byteArray = bufferedByteBuilder(current.toByte(), byteArray)
                            current = bis.read()
                        }
                        // responseMenus is set on the main thread right before updateMenus reads
                        // it, so a later fetch cannot replace it in the middle of a parse.
                        val response = String(byteArray, Charsets.UTF_8)
                        handler!!.post {
                            responseMenus = response
                            updateMenus.run()
                        }
                    } catch (e: IOException) {
                        e.printStackTrace()
                    } finally {
                        if (null != bis) {
                            bis.close()
                        }

                        inputStream?.close()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        })

        requestMenus!!.start()
    }

    /**
     * Returns a new array one longer than array with b appended, and a null array counts as empty.
     * For example [0x41] with b = 0x42 gives [0x41, 0x42]. The input array itself is not changed.
     */
    private fun bufferedByteBuilder(b: Byte, array: ByteArray?): ByteArray {
        val newArray: ByteArray
        if (null != array) {
            newArray = ByteArray(array.size + 1)
            var index = 0
            for (item in array) {
                newArray[index++] = item
            }
        } else {
            newArray = ByteArray(1)
        }
        newArray[newArray.size - 1] = b
        return newArray
    }

    /**
     * Records url as the current page, derives baseUrl and starts a menu fetch. For
     * site/dir/page.htm the last slash gives baseUrl site/dir/, so a menu link news.htm later
     * loads site/dir/news.htm.
     */
    fun CheckUpdateMenus(url: String) {
        urlCurrent = url

        val iLastSlash = urlCurrent!!.lastIndexOf('/')
        if (-1 == iLastSlash) {
            baseUrl = urlHome
        }
        else {
            baseUrl = urlCurrent!!.substring(0, iLastSlash + 1)
        }

        GetMenus()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webview!!.canGoBack()) {
            webview!!.goBack()
            return true
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Stops any load in progress and hides the web layout until onResume shows it again.
     */
    override fun onPause() {
        webview!!.stopLoading()
        webLayout.visibility = View.GONE
        super.onPause()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Reloads only while bReloadOnResume is still set, meaning the last started load has not
     * reached onPageFinished. Right after onCreate the flag is normally still true, so the first
     * load is restarted here.
     */
    override fun onResume() {
        super.onResume()

        if (bReloadOnResume) {
            webview!!.reload()
        }
        webLayout.visibility = View.VISIBLE
    }

    /**
     * Shows the progress layout during loads. Once progress passes 90, it hides the layout,
     * updates Back and refreshes the menus. Every report above 90 for the same page repeats this,
     * and each one starts another menu fetch.
     */
    internal inner class MyWebChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView, progress: Int) {
            progressBar!!.progress = progress
            if (progressLayout.visibility == View.GONE)
                progressLayout.visibility = View.VISIBLE

            if (90 < progress) {
                progressLayout.visibility = View.GONE
                buttonBack!!.isEnabled = webview!!.canGoBack()
                try {
                    // Any exception from CheckUpdateMenus, for example when the view reports no
                    // URL for the non-null parameter, is printed and progress handling goes on.
                    CheckUpdateMenus(view.url)
                }
                catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Sets up every view and listener. handler is created here on the main thread so GetMenus can
     * post back to it. requestWindowFeature comes before setContentView, which Android requires.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Analytics.instance may be null, so every tracking call in this activity is guarded.
        mAnalytics = Analytics.instance
        if (mAnalytics != null) {
            mAnalytics!!.trackViewActivity(Analytics.Events.VIEW_MAIN)
        }
        bReloadOnResume = true
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        setContentView(R.layout.activity_meltalin)

        handler = Handler()

        webLayout = findViewById(R.id.WebLayout)
        progressLayout = findViewById(R.id.progressLayout)
        progressBar = findViewById(R.id.ProgressBar01)
        buttonHome = findViewById(R.id.ImageButtonHome)
        buttonBack = findViewById(R.id.ImageButtonBack)
        buttonRefresh = findViewById(R.id.ImageButtonRefresh)
        button00 = findViewById(R.id.Button00)
        button01 = findViewById(R.id.Button01)
        button02 = findViewById(R.id.Button02)
        // The menu buttons start hidden until a menu file has been parsed.
        button00!!.visibility = View.INVISIBLE
        button01!!.visibility = View.INVISIBLE
        button02!!.visibility = View.INVISIBLE

        // The default locale string, such as en_US, is appended to the splash URL.
        urlSplash = getString(R.string.url_Splash) + Locale.getDefault().toString()
        urlRoot = getString(R.string.url_Root)
        urlHome = getString(R.string.url_Home)
        // urlCurrent starts equal to urlHome, so link comparisons have a value before any menu
        // update.
        urlCurrent = urlHome

        webview = findViewById(R.id.WebView01)
        webview!!.settings.javaScriptEnabled = true
        webview!!.settings.pluginState = WebSettings.PluginState.ON
        webview!!.loadUrl(urlCurrent)

        webview!!.webChromeClient = MyWebChromeClient()
        webview!!.requestFocusFromTouch()
        webview!!.webViewClient = object : WebViewClient() {

            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                // A failing load is replaced by a plain-text page reading Error, and the details
                // go only to the debug log.
                view.loadData("Error", "text/plain", "UTF-8")
                Log.d(TAG, "onReceivedError( errorCode: $errorCode, description: $description, failingUrl: $failingUrl )")
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                Log.d(TAG, "onPageFinished( url: $url )")
                // Clearing the flag means onResume will not reload a page that finished loading.
                bReloadOnResume = false
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                Log.d(TAG, "onPageStarted( url: $url )")
                bReloadOnResume = true
                super.onPageStarted(view, url, favicon)
            }

            // Returning true means the WebView never navigates by itself. A link equal to the
            // current URL (case ignored) does nothing, links under urlRoot load in this WebView,
            // and all others open through an ACTION_VIEW intent when an installed app handles them.
            override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
                if (null != url && null != urlCurrent) {
                    if (0 != url.compareTo(urlCurrent!!, ignoreCase = true)) {
                        if (!url.startsWith(urlRoot!!)) {
                            val uri = Uri.parse(url)
                            val intent = Intent(Intent.ACTION_VIEW, uri)
                            try {
                                startActivity(intent)
                            } catch (e: ActivityNotFoundException) {
                                e.printStackTrace()
                            }
                        } else {
                            view.loadUrl(url)
                        }
                    }
                }
                return true
            }
        }

         // normal click listener
        buttonHome!!.setOnTouchListener(object : View.OnTouchListener {
            // Each of the six buttons uses the same touch pattern. ACTION_DOWN shows the pressed
            // background and returns true so the button keeps receiving the gesture. ACTION_UP
            // restores the normal background and runs the action wherever the finger is lifted,
            // and any other action returns false.
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                     MotionEvent.ACTION_DOWN -> {
                         buttonHome!!.setBackgroundResource(R.drawable.blackbuttondown)
                         return true
                    }
                    MotionEvent.ACTION_UP -> {
                        buttonHome!!.setBackgroundResource(R.drawable.blackbutton)
                        // Home always loads urlHome, whatever page is showing.
                        webview!!.loadUrl(urlHome)
                        if (mAnalytics != null) {
                            mAnalytics!!.trackViewActivity(Analytics.Events.VIEW_HOME)
                        }
                        return true
                    }
                    else -> return false
                }
            }
        })

        // Back stays disabled until the Chrome client finds history once a page is nearly loaded.
        buttonBack!!.isEnabled = false
        // normal click listener
        buttonBack!!.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        buttonBack!!.setBackgroundResource(R.drawable.blackbuttondown)
                        return true
                    }
                    MotionEvent.ACTION_UP -> {
                        buttonBack!!.setBackgroundResource(R.drawable.blackbutton)
                        // goBack is called without checking history here. The listener runs only
                        // while the button is enabled, and the Chrome client ties that to
                        // canGoBack.
                        webview!!.goBack()
                        if (mAnalytics != null) {
                            // The tracked URL is read right after goBack is requested, so it may
                            // still be the page being left.
                            mAnalytics!!.trackClickEvent(Analytics.Events.BACK_PRESSED, webview?.url)
                        }
                        return true
                    }
                    else -> return false
                }
            }
        })

        // normal click listener
        buttonRefresh!!.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        buttonRefresh!!.setBackgroundResource(R.drawable.blackbuttondown)
                        return true
                    }
                    MotionEvent.ACTION_UP -> {
                        buttonRefresh!!.setBackgroundResource(R.drawable.blackbutton)
                        // Reload repeats the current page. onPageStarted then sets bReloadOnResume
                        // again.
                        webview!!.reload()
                        if (mAnalytics != null) {
                            mAnalytics!!.trackClickEvent(Analytics.Events.RELOAD_PRESSED, webview?.url)
                        }
                        return true
                    }
                    else -> return false
                }
            }
        })

        // normal click listener
        button00!!.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        button00!!.setBackgroundResource(R.drawable.blackbuttondown)
                        return true
                    }
                    MotionEvent.ACTION_UP -> {
                        button00!!.setBackgroundResource(R.drawable.blackbutton)
                        // The target is the baseUrl of the page the menu came from joined with the
                        // parsed relative link, for example site/dir/ plus news.htm.
                        webview!!.loadUrl(baseUrl + url00)
                        if (mAnalytics != null) {
                            mAnalytics!!.trackClickEvent(Analytics.Events.BUTTON_PRESSED, webview?.url)
                        }
                        return true
                    }
                    else -> return false
                }
            }
        })

        // normal click listener
        button01!!.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        button01!!.setBackgroundResource(R.drawable.blackbuttondown)
                        return true
                    }
                    MotionEvent.ACTION_UP -> {
                        button01!!.setBackgroundResource(R.drawable.blackbutton)
                        // Same as button00, but with the second parsed link.
                        webview!!.loadUrl(baseUrl + url01)
                        if (mAnalytics != null) {
                            mAnalytics!!.trackClickEvent(Analytics.Events.BUTTON_PRESSED, webview?.url)
                        }
                        return true
                    }
                    else -> return false
                }
            }
        })

        // normal click listener
        button02!!.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        button02!!.setBackgroundResource(R.drawable.blackbuttondown)
                        return true
                    }
                    MotionEvent.ACTION_UP -> {
                        button02!!.setBackgroundResource(R.drawable.blackbutton)
                        // Same as button00, but with the third parsed link.
                        webview!!.loadUrl(baseUrl + url02)
                        if (mAnalytics != null) {
                            mAnalytics!!.trackClickEvent(Analytics.Events.BUTTON_PRESSED, webview?.url)
                        }
                        return true
                    }
                    else -> return false
                }
            }
        })
    }

    companion object {
        /**
         * Log tag for this activity's debug output.
         */
        const val TAG = "MeltalinActivity"
    }
}

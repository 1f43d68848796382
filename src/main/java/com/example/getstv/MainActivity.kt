/*
 * Hosts a web app in a full-screen WebView after checking a remote version number on a background
 * thread. onCreate inflates the layout, wraps the PlayerView in a Media3Player and calls
 * checkForUpdate. On the main thread the fetched version is compared with currentVersion: a newer
 * one starts UpdateActivity with request code 1, and anything else calls loadWebView. When
 * UpdateActivity returns RESULT_CANCELED, onActivityResult loads the WebView instead. The page
 * reaches native playback through the AndroidInterface bridge, which wraps the same Media3Player,
 * so videoViewManager must be assigned before loadWebView runs.
 */
package com.example.getstv

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.WindowInsetsController
import android.view.WindowManager
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.media3.ui.PlayerView

import app.player.Media3Player
import app.player.WebAppInterface

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

import org.json.JSONObject

class MainActivity : Activity() {
    private var webView: WebView? = null
    /**
     * Assigned in onCreate before checkForUpdate, then read by loadWebView for the JavaScript
     * bridge and by onDestroy.
     */
    private lateinit var videoViewManager: Media3Player

    private lateinit var playerView: PlayerView

    // Смотрим версию приложения
    private val versionUrl = "https://vidora.example/public_files/files/android_version.json"
    private  val appUrl =  "https://vidora.example/app"
    /**
     * Compared as a Double: a remote 3.1 is greater and triggers the update screen, while 3.02 or
     * 3.0 loads the web app.
     */
    private val currentVersion = 3.02

    /**
     * The HTTP read runs on a one-thread executor because the main thread may not do network I/O.
     * The result is posted back to the main looper because starting activities and touching views
     * must happen there. shutdown lets the already queued task finish and then releases the
     * thread.
     */
    private fun checkForUpdate() {
        val executor = Executors.newSingleThreadExecutor()
        val mainHandler = Handler(Looper.getMainLooper())

        executor.execute {
            val latestVersion = fetchLatestVersion()

            mainHandler.post {
                if (latestVersion > currentVersion) {
                    val intent = Intent(this, UpdateActivity::class.java)
                    startActivityForResult(intent, 1)
                } else {
                    loadWebView()
                }
            }
        }
        executor.shutdown()
    }

    /**
     * Returns 0.0 for a non-200 status, a missing or non-numeric app_version, or any exception.
     * Since 0.0 is never greater than currentVersion, a failed check always falls through to
     * loadWebView. For example, {"app_version":"3.1"} yields 3.1.
     */
    private fun fetchLatestVersion(): Double {
        var result: Double = 0.0
        try {
            val url = URL(versionUrl)
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 5000
            connection.readTimeout = 5000

            val responseCode = connection.responseCode
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val inputStream = connection.inputStream
                val reader = BufferedReader(InputStreamReader(inputStream))
                val response = reader.use { it.readText() }
                println(response)

                val jsonObject = JSONObject(response)
                result = jsonObject.optString("app_version").toDoubleOrNull() ?: 0.0
            }
            connection.disconnect()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }

    /**
     * Hides the loading view, shows and configures the WebView, and then loads the app URL. It
     * must run on the main thread.
     */
    private fun loadWebView() {
        findViewById<View>(R.id.loading).visibility = View.GONE
        webView = findViewById(R.id.webView)
        webView?.visibility = View.VISIBLE

        webView?.apply {
            setBackgroundColor(Color.TRANSPARENT)

            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                useWideViewPort = true
                // Lets the page start media without a touch gesture.
                mediaPlaybackRequiresUserGesture = false
                loadWithOverviewMode = true
                // Together with the fontScale override in attachBaseContext, this keeps page text
                // at 100% regardless of the system font size.
                textZoom = 100
            }

            webChromeClient = VideoChromeClient()

            webViewClient = object : WebViewClient() {
                override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                    Log.e("SSL Error", error.toString())
                    // cancel aborts the load that hit the certificate error; the page is never
                    // shown.
                    handler?.cancel()
                }

                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    val url = request?.url.toString()
                    // A navigation whose URL contains exit=true closes the activity, and returning
                    // true keeps the WebView from loading it.
                    if (url.contains("exit=true")) {
                        finish()
                        return true
                    }
                    return super.shouldOverrideUrlLoading(view, request)
                }
            }
            // Exposes the WebAppInterface to page scripts as window.AndroidInterface.
            addJavascriptInterface(WebAppInterface(videoViewManager), "AndroidInterface")

            loadUrl(appUrl)
            this@MainActivity.webView?.requestFocus()
        }
    }

    /**
     * Copies the incoming configuration with fontScale forced to 1.0 and applies it before the
     * base context is attached, so this activity's resources ignore the user's font-size setting.
     */
    override fun attachBaseContext(newBase: Context) {
        val configuration = Configuration(newBase.resources.configuration)
        configuration.fontScale = 1.0f
        applyOverrideConfiguration(configuration)
        super.attachBaseContext(newBase)
    }

    /**
     * Replaces the poster the WebView draws for video elements before playback with a 10×10
     * ARGB_8888 bitmap. A new bitmap starts fully transparent.
     */
    private class VideoChromeClient : WebChromeClient() {
        override fun getDefaultVideoPoster(): Bitmap {
            return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)
        }
    }

    /**
     * Runs script in the loaded page and ignores the result. It does nothing until loadWebView has
     * assigned webView.
     */
    fun evaluateScript(script: String) {
        webView?.evaluateJavascript(script) { }
    }

    fun getWebView(): WebView? {
        return webView
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // UpdateActivity's cancel button sets RESULT_CANCELED. An activity that finishes without
        // calling setResult also reports RESULT_CANCELED, so the web app loads after an install
        // attempt too.
        if (requestCode == 1 && resultCode == RESULT_CANCELED) {
            loadWebView()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.main)

        // Keeps the display on while this activity is in the foreground.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        playerView = findViewById(R.id.playerView)

        videoViewManager = Media3Player(this, playerView)

        checkForUpdate()
    }

    /**
     * Hides the system bars again every time the window regains focus, because dialogs or a swipe
     * can bring them back. API 30+ uses the insets controller, and older versions use the
     * deprecated visibility flags.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val controller = window.insetsController
                controller?.hide(android.view.WindowInsets.Type.systemBars())
                controller?.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            } else {
                @Suppress("DEPRECATION")
                window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            }
        }
    }

    override fun onDestroy() {
        // Stops the player before the activity is torn down.
        videoViewManager.stopPlayback()
        super.onDestroy()
    }

    /**
     * Once the WebView exists, Back is always consumed and passed to goBack, so Back never closes
     * the activity. Only an exit=true navigation finishes it.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        Log.d("onKeyDown", "${keyCode}")
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView != null) {
                webView?.goBack()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

}

/*
 * Drives MainActivity's start-up version check and its web view. Each case serves
 * android_version.json with a chosen app_version, or runs with no server, and checks whether the
 * update screen or the web app follows. The web-app case checks the bridge and the handling of SSL
 * errors, the Back key and the exit URL.
 */
package com.example.getstv

import android.app.Activity
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import app.player.WebAppInterface
import com.sun.net.httpserver.HttpsServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val appUrl = "https://vidora.example/app"
    private var server: HttpsServer? = null

    @After
    fun stopServer() {
        server?.stop(0)
    }

    /** Starts the app with the server offering [version], or with no server for null. */
    private fun startWithVersion(version: String?): MainActivity {
        // Every server binds the same address, so the one before must stop first; the loop test
        // starts several in a row.
        server?.stop(0)
        // No version means no server: the check's connection fails, and the app must still reach
        // the web app.
        server = version?.let { serve(mapOf("public_files/files/android_version.json" to """{"app_version": "$it"}""".toByteArray())) }
        return launch().get().apply { awaitUpdateCheck() }
    }

    @Test
    fun newerVersionOpensTheUpdateScreenAndCancelLoadsTheWebApp() {
        val activity = startWithVersion("3.10")
        val update = shadowOf(activity).nextStartedActivityForResult
        assertEquals(UpdateActivity::class.java.name, update.intent.component!!.className)
        // The update screen is started for a result with request code 1, and the web view is not
        // created while it is up.
        assertEquals(1, update.requestCode)
        assertNull(activity.getWebView())

        // Cancelling the update screen hands control back, and the app URL must then load.
        shadowOf(activity).receiveResult(update.intent, Activity.RESULT_CANCELED, null)
        assertEquals(appUrl, shadowOf(activity.getWebView()).lastLoadedUrl)
    }

    @Test
    fun sameOrUnreadableVersionOrNoServerLoadsTheWebApp() {
        for (version in listOf("3.02", "three", null)) {
            val activity = startWithVersion(version)
            // The version serves as the failure message, so a failing pass names its case, with
            // null printed as "null".
            assertEquals(version, appUrl, shadowOf(activity.getWebView()).lastLoadedUrl)
            assertNull(version, shadowOf(activity).nextStartedActivity)
        }
    }

    @Test
    fun webAppShowsTheBridgeAndHandlesExitSslAndBack() {
        val activity = startWithVersion(null)
        val webView = activity.getWebView()!!
        val page = shadowOf(webView)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loading).visibility)
        assertEquals(View.VISIBLE, webView.visibility)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertTrue(page.getJavascriptInterface("AndroidInterface") is WebAppInterface)

        var cancelled = false
        // The handler only records cancel; the SslError is null, so the cancel must not depend on
        // the error's details.
        page.webViewClient.onReceivedSslError(webView, object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
        }, null)
        assertTrue(cancelled)

        page.setCanGoBack(true)
        // With history present, Back is consumed and turned into exactly one goBack instead of
        // closing the app.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertEquals(1, page.goBackInvocations)

        assertFalse(page.webViewClient.shouldOverrideUrlLoading(webView, request("$appUrl/movies")))
        assertFalse(activity.isFinishing)
        // Only a URL with exit=true is taken over, and it finishes the activity; other URLs return
        // false and load in the web view.
        assertTrue(page.webViewClient.shouldOverrideUrlLoading(webView, request("$appUrl?exit=true")))
        assertTrue(activity.isFinishing)
    }

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}

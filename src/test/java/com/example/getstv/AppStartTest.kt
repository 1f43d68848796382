/*
 * Launches the app the way a launcher does, against the local HTTPS server serving the folder
 * named by the stubs.root property, checks the window and configuration set-up, then prints which
 * screen the update check ended on.
 */
package com.example.getstv

import android.view.View
import android.view.WindowManager
import androidx.media3.ui.PlayerView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.VidoraServer

/** The app started as a launcher starts it, against the stand-in server; prints the screen it reached. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startsFromTheLauncher() {
        // A system font scale of 1.5, so the later check for 1.0 shows that the activity overrides
        // it.
        RuntimeEnvironment.setFontScale(1.5f)
        val server = VidoraServer.start(File(System.getProperty("stubs.root")))
        try {
            val activity = launch().get()
            assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
            assertTrue(activity.findViewById<View>(R.id.playerView) is PlayerView)
            assertEquals(1.0f, activity.resources.configuration.fontScale)

            activity.awaitUpdateCheck()
            val webView = activity.getWebView()
            println(if (webView != null) "Screen: web app, ${shadowOf(webView).lastLoadedUrl}"
                    else "Screen: update screen (${shadowOf(activity).peekNextStartedActivityForResult().intent.component})")
        } finally {
            server.stop(0)
        }
    }
}

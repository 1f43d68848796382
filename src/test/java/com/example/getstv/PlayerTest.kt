/*
 * Plays small WAV files from the local HTTPS server through the bridge that the loaded page gets,
 * then checks both the player and the scripts the app sends back to the page. RecordingWebView
 * collects those scripts. Setup loads the web app, takes its AndroidInterface object and clears
 * the list, so each test sees only what its own calls caused. Playback advances only while
 * idleUntil runs the main looper.
 */
package com.example.getstv

import android.view.View
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import app.player.WebAppInterface
import com.sun.net.httpserver.HttpsServer
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** The player as the page drives it: through AndroidInterface of the loaded web app. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class PlayerTest {
    private val site = "https://vidora.example/"
    private val subtitle = site + "ru.srt"
    private val scripts = RecordingWebView.scripts
    private lateinit var server: HttpsServer
    private lateinit var app: ActivityController<MainActivity>
    private lateinit var bridge: WebAppInterface
    /**
     * Getters rather than stored values, because a new playVideo replaces the ExoPlayer, as the
     * error test checks.
     */
    private val playerView get() = app.get().findViewById<PlayerView>(R.id.playerView)
    private val player get() = playerView.player as ExoPlayer

    @Before
    fun openWebApp() {
        // One second and ten seconds of audio, plus a subtitle file with one five-second cue.
        server = serve(mapOf("short.wav" to muLawWav(1), "long.wav" to muLawWav(10),
            "ru.srt" to "1\n00:00:00,000 --> 00:00:05,000\nПривет\n".toByteArray()))
        app = launch()
        app.get().awaitUpdateCheck()
        bridge = shadowOf(app.get().getWebView()).getJavascriptInterface("AndroidInterface") as WebAppInterface
        scripts.clear()
    }

    @After
    fun stopServer() {
        server.stop(0)
    }

    private fun playing(url: String) {
        bridge.playVideo(url, 0)
        idleUntil { bridge.getState() == "PLAYING" }
    }

    /**
     * The URIs of the current item's subtitle configurations; throws if no item is loaded.
     */
    private fun subtitles() = player.currentMediaItem!!.localConfiguration!!.subtitleConfigurations.map { it.uri.toString() }

    @Test
    fun playVideoTellsThePageUntilTheEnd() {
        bridge.playVideo(site + "short.wav", 0)
        assertEquals(View.VISIBLE, playerView.visibility)
        idleUntil { "playerComponent.streamCompleted()" in scripts }
        // Strips the two object prefixes so the checks compare bare call names.
        val calls = scripts.map { it.removePrefix("playerComponent.").removePrefix("playerMenuComponent.progressBarComponent.") }
        assertTrue(calls.toString(), calls.containsAll(listOf("bufferStart()", "bufferEnd()", "setState('PLAYING')", "updateDurationTime()", "timeUpdate()")))
        // Exactly one checkHistory call over the whole playback.
        assertEquals(1, calls.count { it == "checkHistory()" })
        assertEquals("PAUSED", bridge.getState())

        bridge.stopPlayback()
        assertEquals(View.GONE, playerView.visibility)
    }

    @Test
    fun controlsAndQueries() {
        playing(site + "long.wav")
        assertEquals(10, bridge.getDurationSeconds())
        idleUntil { bridge.getBufferedPercentage() == 100 }

        // The page calls from the bridge's own thread: the call runs on the main looper, a query waits for it
        thread { bridge.pausePlayback() }.join()
        // This thread blocks in onMain until the main looper runs the query, so the looper must be
        // idled while waiting. The query was queued after the pause, so it sees PAUSED.
        val state = Executors.newSingleThreadExecutor().submit<String> { bridge.getState() }
        idleUntil { state.isDone }
        assertEquals("PAUSED", state.get())
        bridge.seekTo(4500)
        // The seek rebuffers, so the position is read only once the player is ready again.
        idleUntil { player.playbackState == Player.STATE_READY }
        // 4500 ms reads as 4, so the half second is not rounded up.
        assertEquals(4, bridge.getCurrentPositionSeconds())
        bridge.resumePlayback()
        // The test thread is the main looper, so the bridge runs resume inline and the state
        // changes without idling.
        assertEquals("PLAYING", bridge.getState())

        bridge.setPlaybackSpeed(1.5f)
        assertEquals(1.5f, player.playbackParameters.speed)

        player.stop()
        assertEquals("IDLE", bridge.getState())
        // Resuming from IDLE must bring playback back, which needs the looper to run.
        bridge.resumePlayback()
        idleUntil { bridge.getState() == "PLAYING" }

        app.destroy()
        assertEquals(View.GONE, playerView.visibility)
    }

    @Test
    fun subtitlesAndQualityKeepThePlace() {
        bridge.setSubtitle(subtitle)
        playing(site + "long.wav")
        bridge.seekTo(3000)

        // Setting the same subtitle again leaves a single entry, and the position of 3 s survives
        // it.
        bridge.setSubtitle(subtitle)
        assertEquals(listOf(subtitle), subtitles())
        assertTrue(player.currentPosition >= 3000)

        // Changing quality swaps the URI but keeps the subtitle and the position.
        bridge.changeVideoQuality(site + "long.wav?quality=720")
        assertEquals(site + "long.wav?quality=720", player.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertEquals(listOf(subtitle), subtitles())
        assertTrue(player.currentPosition >= 3000)

        bridge.disableSubtitles()
        assertEquals(emptyList<String>(), subtitles())
        assertTrue(player.currentPosition >= 3000)
        idleUntil { bridge.getState() == "PLAYING" }
    }

    @Test
    fun displayModes() {
        // There is no wait for playback here: display modes apply to the player as soon as it
        // exists.
        bridge.playVideo(site + "long.wav", 0)
        val fit = C.VIDEO_SCALING_MODE_SCALE_TO_FIT
        for ((mode, scaling, resize) in listOf(Triple("full", fit, AspectRatioFrameLayout.RESIZE_MODE_FILL),
                Triple("cover", C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING, AspectRatioFrameLayout.RESIZE_MODE_ZOOM),
                Triple("auto", fit, AspectRatioFrameLayout.RESIZE_MODE_FIT))) {
            bridge.setDisplayMode(mode)
            assertEquals(mode, scaling, player.videoScalingMode)
            assertEquals(mode, resize, playerView.resizeMode)
        }
    }

    @Test
    fun errorsAreLoggedAndRetriedOnlyWhenNotRefused() {
        val retry = "Пробуем восстановить"
        bridge.playVideo(site + "missing.wav", 0)
        // The file is not there, so playback fails. Two error logs with the same code show that
        // the failure was retried once, and the retry's own failure ends it.
        idleUntil { scripts.count { "\"code\":2004" in it } >= 2 }
        assertTrue(scripts.any { it.startsWith("playerComponent.pushLog(") && "\"code\":2004" in it && "\"isError\":true" in it })
        assertEquals("the retry's own failure is not retried", 1, scripts.count { retry in it })

        val first = player
        bridge.playVideo("http://127.0.0.1:9/long.wav", 0)
        // By the time playVideo returns, the previous player is released.
        assertTrue("a new video releases the last player", first.isReleased)
        scripts.clear()
        // This connection is expected to be refused; that error must end in IDLE with no retry
        // message.
        idleUntil { scripts.any { "\"code\":2001" in it } }
        idleUntil { "playerComponent.setState('IDLE')" in scripts }
        assertFalse(scripts.any { retry in it })
    }
}

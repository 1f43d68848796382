/*
 * Lets the page's JavaScript drive a Media3Player through a WebView bridge and moves every call
 * onto the main looper. Commands are posted and return at once. The four getters block the calling
 * thread until the main looper has computed the value. All calls share one Handler, so they run in
 * the order the page made them, and a getter sees every command sent before it.
 */
package app.player

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import java.util.concurrent.FutureTask

/*
 * Мост страницы к плееру: страница вызывает AndroidInterface.<метод>(...)
 *
 * Calls arrive on the bridge's own thread, and ExoPlayer lives on the main looper, so each call is
 * run there; a call that returns a value waits for it.
 */
class WebAppInterface(private val player: Media3Player) {
    /**
     * One Handler on the main looper; the tasks posted to it run first in, first out.
     */
    private val handler = Handler(Looper.getMainLooper())

    private fun <T> onMain(call: () -> T): T {
        // When the caller is already on the main looper, the call runs inline, because posting it
        // and then waiting would block the very thread that must run the task.
        if (Looper.myLooper() == Looper.getMainLooper()) return call()
        val task = FutureTask(call)
        handler.post(task)
        // Blocks until the main looper has run the task; an exception thrown by call comes back
        // wrapped in ExecutionException.
        return task.get()
    }

    private fun post(call: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) call() else handler.post(call)
    }

    @JavascriptInterface
    fun playVideo(videoUrl: String, startPosition: Long) = post { player.playVideo(videoUrl, startPosition) }

    @JavascriptInterface
    fun stopPlayback() = post { player.stopPlayback() }

    @JavascriptInterface
    fun changeVideoQuality(videoUrl: String) = post { player.changeVideoQuality(videoUrl) }

    @JavascriptInterface
    fun pausePlayback() = post { player.pausePlayback() }

    @JavascriptInterface
    fun resumePlayback() = post { player.resumePlayback() }

    @JavascriptInterface
    fun seekTo(positionMs: Long) = post { player.seekTo(positionMs) }

    @JavascriptInterface
    fun setPlaybackSpeed(speed: Float) = post { player.setPlaybackSpeed(speed) }

    @JavascriptInterface
    fun getBufferedPercentage(): Int = onMain { player.getBufferedPercentage() }

    @JavascriptInterface
    fun getCurrentPositionSeconds(): Int = onMain { player.getCurrentPositionSeconds() }

    @JavascriptInterface
    fun getDurationSeconds(): Int = onMain { player.getDurationSeconds() }

    @JavascriptInterface
    fun getState(): String = onMain { player.getState() }

    @JavascriptInterface
    fun setSubtitle(subtitleUrl: String) = post { player.setSubtitle(subtitleUrl) }

    @JavascriptInterface
    fun disableSubtitles() = post { player.disableSubtitles() }

    @JavascriptInterface
    fun setDisplayMode(format: String) = post { player.setDisplayMode(format) }
}

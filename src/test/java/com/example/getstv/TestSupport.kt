/*
 * Helpers shared by the Robolectric tests. They start the app as the launcher would, serve files
 * over the local HTTPS server and step the paused main looper until a condition holds. They also
 * build silent WAV files of a given length and record every script evaluated in a web view.
 */
package com.example.getstv

import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import stubs.VidoraServer

/** Runs the main looper in 10 ms steps of the test clock until [done] holds. */
fun idleUntil(done: () -> Boolean) {
    // The 20-second limit is wall-clock time, so a condition that never holds fails instead of
    // hanging.
    val end = System.currentTimeMillis() + 20_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        // Real time for the server and loader threads, which the test clock does not move.
        Thread.sleep(2)
    }
}

/** Serves [files] (path to body) as https://vidora.example/ through the stand-in server. */
fun serve(files: Map<String, ByteArray>): HttpsServer {
    val root = Files.createTempDirectory("vidora").toFile()
    // Paths may contain folders, which are created first; the temporary folder is left on disk.
    files.forEach { (path, body) -> File(root, path).apply { parentFile.mkdirs() }.writeBytes(body) }
    return VidoraServer.start(root)
}

/** Starts the activity that the manifest offers the launcher, as a launcher does. */
fun launch(): ActivityController<MainActivity> {
    val app = RuntimeEnvironment.getApplication()
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(intent.component!!.className) as Class<MainActivity>
    // setup takes the activity through create, start, resume and visible.
    return Robolectric.buildActivity(type, intent).setup()
}

/** Waits for the update check to end: the web app loaded or the update screen asked for. */
fun MainActivity.awaitUpdateCheck() =
    idleUntil { getWebView() != null || shadowOf(this).peekNextStartedActivityForResult() != null }

/** A mono 8 kHz mu-law WAV: no decoder plays it here, so it runs at the test clock's pace. */
fun muLawWav(seconds: Int): ByteArray {
    // One byte per sample at 8000 samples a second, so 10 seconds is 80000 data bytes after a
    // 44-byte header.
    val size = 8000 * seconds
    return ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + size).put("WAVEfmt ".toByteArray())
        .putInt(16).putShort(7).putShort(1).putInt(8000).putInt(8000).putShort(1).putShort(8)
        .put("data".toByteArray()).putInt(size).array()
}

/** Keeps every script sent to the page (ShadowWebView keeps only the last). */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        // Only records the script: the callback is never called and no script runs.
        scripts += script
    }

    companion object {
        val scripts = mutableListOf<String>()
    }
}

/*
 * Tests the update screen against Robolectric's download manager, with SizedDownloads so that
 * progress sizes can be read. Each open() first queues one unrelated download, so ids count on
 * from there: the screen's first download is 1, and every later open() and click takes the next
 * id. The tests cover cancel, a single download with polled progress and removal on close,
 * installing or closing when the download completes, and the storage permission asked for below
 * Android 10.
 */
package com.example.getstv

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.CursorWrapper
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import java.io.File
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** Robolectric's download cursor answers getInt for the status alone: this one gives the sizes too. */
@Implements(DownloadManager::class)
class SizedDownloads : ShadowDownloadManager() {
    @Implementation
    override fun query(query: DownloadManager.Query): Cursor = object : CursorWrapper(super.query(query)) {
        // The status column keeps the real int. Any other column goes through getLong, so a total
        // of 200 bytes and 50 downloaded read as ints.
        override fun getInt(i: Int) =
            if (i == getColumnIndex(DownloadManager.COLUMN_STATUS)) super.getInt(i) else getLong(i).toInt()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SizedDownloads::class])
class UpdateActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(DownloadManager::class.java)
    private val downloads = shadowOf(manager)
    /**
     * A getter, so it follows the public-directory change that one test makes.
     */
    private val apk get() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "vidora_3_0.apk")

    /** Opens the screen as MainActivity does; Robolectric's download ids start at 0, which the screen never removes. */
    private fun open(): ActivityController<UpdateActivity> {
        // Takes the first id; the request count after open() is 1.
        manager.enqueue(DownloadManager.Request(Uri.parse("https://vidora.example/earlier.apk"))
            .setTitle("Earlier").setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "earlier.apk"))
        return Robolectric.buildActivity(UpdateActivity::class.java, Intent(app, UpdateActivity::class.java)).setup()
    }

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    @Test
    fun opensOnDownloadAndCancelCloses() {
        val activity = open().get()
        // The download button holds focus when the screen opens.
        assertTrue(activity.findViewById<View>(R.id.downloadButton).isFocused)
        activity.click(R.id.cancelButton)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun downloadsOnceShowsProgressAndIsRemovedOnClose() {
        val screen = open()
        val activity = screen.get()
        activity.click(R.id.downloadButton)
        // Id 1 is the screen's download: this URL, saved as vidora_3_0.apk among the public
        // downloads.
        val request = shadowOf(downloads.getRequest(1))
        assertEquals("https://vidora.example/public_files/apps/Vidora_Android.apk", request.uri.toString())
        assertEquals(Uri.fromFile(apk), request.destination)
        assertEquals("Updating Vidora", request.title)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.downloadProgressBlock).visibility)

        // A second click while a download is running only shows a toast. The count stays at 2: the
        // earlier download and this one.
        activity.click(R.id.downloadButton)
        assertEquals("Загрузка уже выполняется.", ShadowToast.getTextOfLatestToast())
        assertEquals(2, downloads.requestCount)

        request.totalSize = 200
        request.bytesSoFar = 50
        // 100 ms of test clock lets the progress poll run: 50 of 200 bytes is 25%.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(25, activity.findViewById<ProgressBar>(R.id.downloadBar).progress)

        screen.destroy()
        // Closing the screen removes its unfinished download.
        assertNull(downloads.getRequest(1))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // A next task time of zero means nothing is scheduled, so the poll stopped with the
        // screen.
        assertEquals("polling ended", Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
    }

    @Test
    fun completedDownloadInstallsTheApkOrClosesWithoutIt() {
        // Makes the public directories resolve under the external storage directory, where the
        // test then creates the file.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
        val complete = Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L)

        val missing = open().get()
        missing.click(R.id.downloadButton)
        // Completion for id 1 with no file on disk: the screen shows a toast and closes.
        missing.sendBroadcast(complete)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Файл APK не найден.", ShadowToast.getTextOfLatestToast())
        assertTrue(missing.isFinishing)

        val screen = open()
        val activity = screen.get()
        activity.click(R.id.downloadButton)
        apk.parentFile!!.mkdirs()
        apk.writeText("apk")
        // The same intent, now for id 3, because the second open() took id 2 for its earlier
        // download.
        activity.sendBroadcast(complete.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 3L))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(100, activity.findViewById<ProgressBar>(R.id.downloadBar).progress)
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        // A content URI under the app's provider, with read permission granted to the installer.
        assertEquals("content://com.example.getstv.provider/downloads/vidora_3_0.apk", install.data.toString())
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertTrue(activity.isFinishing)
        screen.destroy()
        // Unlike closing during a download, closing after completion keeps the download.
        assertNotNull("the installer's APK stays", downloads.getRequest(3))
    }

    @Test
    fun belowAndroid10AsksForStorageFirst() {
        val sdk = Build.VERSION.SDK_INT
        // Sets the SDK level the code reads to Android 9; it is restored in finally so the change
        // does not carry into later tests.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        try {
            val activity = open().get()
            activity.click(R.id.downloadButton)
            val asked = shadowOf(activity).lastRequestedPermission
            assertArrayEquals(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), asked.requestedPermissions)
            // Still only the earlier download: nothing is queued before the permission is
            // answered.
            assertEquals(1, downloads.requestCount)

            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
            assertEquals("Необходимо разрешение для загрузки на устройство", ShadowToast.getTextOfLatestToast())
            // A denial shows a toast and queues nothing.
            assertEquals(1, downloads.requestCount)

            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
            // A grant queues the download.
            assertEquals(2, downloads.requestCount)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }
}

/*
 * Downloads an APK through the system DownloadManager, shows its progress, and hands the finished
 * file to the package installer. The download button calls startDownload. Below Android 10 it may
 * first request storage permission, and the answer comes back to onRequestPermissionsResult. It
 * then registers a completion receiver, enqueues the request and starts a 100 ms main-thread
 * polling loop that fills the progress bar. The receiver stops the polling, matches the finished
 * ID against downloadId, and either launches the installer or finishes. onDestroy unregisters the
 * receiver, stops polling and removes any download still recorded in downloadId.
 */
package com.example.getstv

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowInsetsController
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import java.io.File

class UpdateActivity : Activity() {

    private lateinit var downloadProgressBlock: View
    private lateinit var downloadBar: ProgressBar

    /**
     * ID returned by enqueue, where 0 means nothing is pending. installApk resets it to 0 so the
     * file handed to the installer survives onDestroy.
     */
    private var downloadId: Long = 0L

    /**
     * Blocks a second enqueue while one is running. The polling runnable stops rescheduling itself
     * once this is false.
     */
    private var downloading = false

    /**
     * Unregistering a receiver that was never registered throws IllegalArgumentException, so
     * onDestroy checks this first.
     */
    private var receiverRegistered = false

    private val apkUrl =  "https://vidora.example/public_files/apps/Vidora_Android.apk"
    /**
     * Used both as the download destination and in the receiver's file lookup, so the two always
     * name the same file.
     */
    private val apkFileName = "vidora_3_0.apk"

    /**
     * Keeps the same Runnable instance so that removeCallbacks, which matches by identity, can
     * cancel the pending post.
     */
    private var progressUpdater: Runnable? = null
    private val handler = Handler(Looper.getMainLooper())


    private fun installApk(fileUri: Uri) {
        try {
            val installIntent = Intent(Intent.ACTION_VIEW)

            installIntent.setDataAndType(fileUri, "application/vnd.android.package-archive")

            installIntent.flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
            val provider = packageName + ".provider"

            installIntent.setDataAndType(
                FileProvider.getUriForFile(
                    this, provider,
                    File(
                        fileUri.path!!
                    )
                ),
                "application/vnd.android.package-archive"
            )

            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)


            startActivity(installIntent)
            // Cleared before finish triggers onDestroy, so the APK the installer is about to read
            // is not removed.
            downloadId = 0L
        } catch (e: Exception) {
            e.printStackTrace()
            showToast("Ошибка при установке обновления.")
        }
        finally {
            finish()
        }
    }

    /**
     * Handles every DOWNLOAD_COMPLETE broadcast. It stops polling first and then acts only when
     * the ID matches downloadId.
     */
    private val downloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            downloading = false

            progressUpdater?.let {
                handler.removeCallbacks(it)
            }

            // A broadcast without the extra yields -1.
            val completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
            if (completedId == downloadId) {
                // Rebuilds the same public Downloads path that startDownload set as the
                // destination.
                val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), apkFileName)
                if (file.exists()) {

                    downloadBar.progress = 100
                    installApk(Uri.fromFile(file))
                } else {
                    showToast("Файл APK не найден.")
                    finish()
                }
            }
        }
    }

    /**
     * DownloadManager.remove drops the entry and deletes its downloaded file, whether partial or
     * complete.
     */
    private fun removeDownloadedFile(downloadId: Long) {
        println("Удаляем apk файл - ${downloadId}")

        val downloadManager = (getSystemService(DOWNLOAD_SERVICE) as DownloadManager)
        downloadManager.remove(downloadId)
    }

    private fun bindViews() {
        downloadProgressBlock = findViewById(R.id.downloadProgressBlock)
        downloadBar = findViewById(R.id.downloadBar)

        val downloadButton = findViewById<TextView>(R.id.downloadButton)
        // Gives the download button initial focus so that key navigation starts on it.
        downloadButton.requestFocus()
        val cancelButton = findViewById<TextView>(R.id.cancelButton)

        downloadButton.setOnClickListener{ view ->
            onDownloadClick(this@UpdateActivity, view)
        }

        cancelButton.setOnClickListener{view ->
            onCancelClick(this@UpdateActivity, view)
        }

    }

    /**
     * Only logs the title and local URI of each successful download. Entries without a local URI
     * are skipped, and no state changes.
     */
    private fun listDownloads() {
        val manager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val query = DownloadManager.Query()
        query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL)

        val cursor = manager.query(query)

        if (cursor != null && cursor.moveToFirst()) {
            val fileList = mutableListOf<String>()
            do {
                val uriStringIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)
                val titleIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TITLE)

                val fileUri = cursor.getString(uriStringIndex)
                val fileTitle = cursor.getString(titleIndex)

                if (fileUri != null) {
                    fileList.add("Файл: $fileTitle\nПуть: $fileUri")
                    println("Файл: $fileTitle\nПуть: $fileUri")
                }
            } while (cursor.moveToNext())
            cursor.close()

            if (fileList.isEmpty()) {
                println("Ранее загруженных файлов не найдено.")
            }
        } else {
            cursor?.close()
            println("Нет данных о скачанных файлах.")
        }
    }

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    private fun onDownloadClick(activity: UpdateActivity, view: View) {
        activity.startDownload()
    }

    private fun onCancelClick(activity: UpdateActivity, view: View) {
        // RESULT_CANCELED makes MainActivity's onActivityResult load the web app.
        activity.setResult(RESULT_CANCELED)
        activity.finish()
    }

    private fun startDownload() {
        // Repeated clicks while downloading only show a toast.
        if (downloading) {
            showToast("Загрузка уже выполняется.")
            return
        }

        // Проверяем разрешения (для Android < 10)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    100
                )
                // Stops here until the user answers; onRequestPermissionsResult with code 100
                // calls startDownload again.
                return
            }
        }

        // The flag is set and the receiver registered before enqueue, so a quick completion
        // broadcast cannot be missed.
        downloading = true
        downloadBar.progress = 0

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The completion broadcast comes from the system download provider, which is another
            // process, so from API 33 the receiver is registered with RECEIVER_EXPORTED.
            registerReceiver(downloadReceiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), RECEIVER_EXPORTED)
        } else {
            registerReceiver(downloadReceiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        }

        receiverRegistered = true

        try {
            val downloadManager = getSystemService(DOWNLOAD_SERVICE) as DownloadManager

            val request = DownloadManager.Request(Uri.parse(apkUrl)).apply {
                setTitle("Updating Vidora")
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, apkFileName)
                setAllowedOverMetered(true)

            }

            downloadId = downloadManager.enqueue(request)

            startProgressPolling()

            downloadProgressBlock.visibility = View.VISIBLE

            println("Загрузка обновления началась...")

        } catch (e: Exception) {
            // On failure the flag is cleared and the screen closes; the receiver stays registered
            // until onDestroy unregisters it.
            e.printStackTrace()
            showToast("Не удалось начать загрузку")
            downloading = false

            finish()
        }
    }

    /**
     * The runnable runs at once through post and then reposts itself every 100 ms. The chain ends
     * when downloading becomes false or removeCallbacks drops the pending post.
     */
    private fun startProgressPolling() {
        progressUpdater = object : Runnable {
            override fun run() {
                if (!downloading) return

                queryDownloadProgress()
                handler.postDelayed(this, 100L)
            }
        }
        handler.post(progressUpdater!!)
    }

    private fun stopProgressPolling() {
        progressUpdater?.let {
            handler.removeCallbacks(it)
        }
    }

    /**
     * Reads the two byte columns for downloadId. While the total size is still unknown it is not
     * positive, so the bar stays unchanged.
     */
    private fun queryDownloadProgress() {
        val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val query = DownloadManager.Query().setFilterById(downloadId)
        val cursor = downloadManager.query(query)

        if (cursor != null && cursor.moveToFirst()) {
            val totalSize = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
            val downloaded = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
            if (totalSize > 0){
                // The 100L widens the product to Long, so for example 30,000,000 bytes × 100 does
                // not overflow Int. With 3,500,000 of 14,000,000 bytes the result is 25.
                val progress = (100L * downloaded / totalSize).toInt()
                println("downloaded ${downloaded}")
                println("totalSize ${totalSize}")
                println(progress)
                downloadBar.progress = progress
            }
        }
        cursor?.close()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.update)


        // Click listeners must be attached before any download can start. listDownloads only logs.
        bindViews()
        listDownloads()
    }

    override fun onWindowFocusChanged(
        hasFocus: Boolean
    ) {
        super.onWindowFocusChanged(hasFocus)
        // Uses the same immersive mode as MainActivity: the bars are hidden again on each focus
        // gain.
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

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Code 100 matches the request made in startDownload. Empty results, which come from an
        // interrupted dialog, count as denial, and the screen stays open.
        if (requestCode == 100) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startDownload()
            } else {
                showToast("Необходимо разрешение для загрузки на устройство")
            }
        }
    }

    override fun onDestroy() {
        if (receiverRegistered) {
            unregisterReceiver(downloadReceiver)
            receiverRegistered = false
        }
        // Removes the pending poll so it cannot run after the views are gone.
        stopProgressPolling()
        // A download not handed to the installer is removed from DownloadManager when the screen closes
        if (downloadId != 0L)
            removeDownloadedFile(downloadId)
        super.onDestroy()
    }
}

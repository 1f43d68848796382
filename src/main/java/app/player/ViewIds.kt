package app.player

import com.example.getstv.R

// Ids of the views that the activities look up
object ViewIds {
    val loading = R.id.loading
    val webView = R.id.webView
    val playerView = R.id.playerView
    val downloadProgressBlock = R.id.downloadProgressBlock
    val downloadBar = R.id.downloadBar
    val downloadButton = R.id.downloadButton
    val cancelButton = R.id.cancelButton
}

/*
 * Plays one video URL at a time in an ExoPlayer shown in a PlayerView, and mirrors the player's
 * life into a web page by evaluating JavaScript on playerComponent through
 * MainActivity.evaluateScript. playVideo releases any earlier player and builds a new one. It
 * attaches one listener that maps playback states to page calls and retries once after an error,
 * and a HistoryListener that calls checkHistory on the first READY. While READY, a main-thread
 * Handler loop sends timeUpdate every 500 ms; IDLE, ENDED and stopPlayback end that loop. Subtitle
 * and quality changes rebuild the current MediaItem and prepare it again, and subtitleUrl carries
 * the subtitle from one quality to the next.
 */
package app.player

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.example.getstv.MainActivity
import com.google.gson.Gson
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.MediaItem
import androidx.media3.common.C

/*
 *
 * Класс для воспроизведения аудио и видео файлов
 *
 * */

class Media3Player(val context: Context, private val playerView: PlayerView) {
    /**
     * The constructor casts context to MainActivity, so any other Context throws
     * ClassCastException here.
     */
    val activity = context as MainActivity;

    /**
     * Replaced by each playVideo call. Methods without an isInitialized check, such as
     * pausePlayback, seekTo and the getters, throw UninitializedPropertyAccessException if they
     * run before the first playVideo.
     */
    lateinit var player: ExoPlayer

    /**
     * True while the progressRunnable chain is scheduled. startTimeUpdates sets it and
     * stopTimeUpdates clears it.
     */
    private var updating = false;
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The last subtitle URL applied. playVideo and disableSubtitles clear it, and
     * changeVideoQuality reads it.
     */
    private var subtitleUrl: String? = null
    /**
     * This is an app-level flag, not ExoPlayer's playback state. It only decides whether
     * onPlayerError may try to recover.
     */
    private var playbackState: String = "PLAYING"; // PLAYING | PAUSE
    /**
     * Set when a recovery attempt starts and cleared on the next READY, which limits recovery to
     * one attempt per failure.
     */
    private var recoveryTried = false


    /**
     * The runnable reposts itself every 500 ms for as long as updating is true. It calls
     * timeUpdate only while the player is actually playing, so a paused but READY player keeps the
     * loop alive without making page calls.
     */
    private val progressRunnable = object : Runnable {
        override fun run() {
            if (updating) {
                if (player.isPlaying) {
                    activity.evaluateScript("playerComponent.playerMenuComponent.progressBarComponent.timeUpdate()")
                }
                handler.postDelayed(this, 500)
            }
        }
    }

    /**
     * Stops the timer before releasing, so no queued tick reads a released player.
     */
    fun stopPlayback() {
        if (updating) stopTimeUpdates()

        // Before the first playVideo there is nothing to release, so only the timer state is
        // reset.
        if (!::player.isInitialized) return

        player.stop();
        player.release();
        playerView.visibility = View.GONE;
    }

    /**
     * Sends a JSON log entry to the page. "isError" is added only when true. A Map goes into
     * JSONObject directly; anything else goes through Gson().toJson. If serialization fails, data
     * becomes JSONObject.NULL and the message is still sent.
     */
    private fun pushLog(msg: String, data: Any? = null, isError: Boolean = false) {
        val log = JSONObject().apply {
            put("message", "\uD83E\uDD16 $msg")
            data?.let {
                put("data", try {
                    when (it) {
                        is Map<*, *> -> JSONObject(it)  // Если это Map
                        else -> JSONObject(Gson().toJson(it))  // Попробуем сериализовать
                    }
                } catch (e: Exception) {
                    Log.e("PushLog", "Failed to serialize data: $it", e)  // Логируем ошибку
                    JSONObject.NULL  // Если не удалось сериализовать, вставляем NULL
                })
            }
            if (isError) put("isError", true)
        }

        // JSONObject.toString yields a JSON literal, so the page receives an object argument
        // rather than a string.
        activity.evaluateScript("playerComponent.pushLog($log)")
    }

    /**
     * The first tick runs immediately because post has no delay. The page is also asked to redraw
     * the duration once.
     */
    private fun startTimeUpdates() {
        updating = true;
        handler.post(progressRunnable)
        activity.evaluateScript("playerComponent.playerMenuComponent.progressBarComponent.updateDurationTime()" ) // 00:00:00
    }

    /**
     * Both steps are needed. Clearing the flag stops a tick that is already running from
     * reposting, and removeCallbacks drops the one already queued.
     */
    private fun stopTimeUpdates() {
        updating = false;
        handler.removeCallbacks(progressRunnable) // Очищаем очередь сообщений
    }

    fun playVideo(videoUrl: String, startPosition: Long) {
        stopPlayback() // the previous player is released before a new one is built
        // Resets the per-video state so a previous video's subtitle, pause state or spent retry
        // does not carry over.
        subtitleUrl = null;
        playbackState = "PLAYING";
        recoveryTried = false

        playerView.visibility = View.VISIBLE // Показываем плеер
        playerView.requestLayout()
        setDisplayMode()

        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                50000, // Минимальное буфер
                300000, // Максимальное буфер
                2500,  // Начать воспроизведение, когда в буфере 2.5 сек
                5000   // Продолжить воспроизведение, когда в буфере 5 сек
            )
            .build()

        // Инициализация ExoPlayer
        player = ExoPlayer.Builder(context)
            .setLoadControl(loadControl)
            .build()

        // The player starts with playWhenReady off, and play() after prepare() below turns it on.
        player.playWhenReady = false
        player.shuffleModeEnabled = false;

        // Устанавливаем плеер в PlayerView
        playerView.player = player;

        try {
            Log.d("videoUrl", videoUrl)
            val mediaItem = MediaItem.Builder().setUri(videoUrl).build(); // Загружаем ссылку на видео

            player.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(state: Int) {
                    Log.d("ExoPlayerState", "Playback state: $state")
                    // If the web view is gone, the player is released, but the state handling
                    // below still runs for this callback.
                    if (activity.getWebView() == null) {
                        stopPlayback(); // останавливаем проигрывание активити
                    }

                    // 1 - IDLE, 2 - BUFFERING, 3 - READY, 4 - ENDED
                    when (state) {
                        Player.STATE_IDLE -> {
                            // Entering IDLE ends the progress loop and tells the page the player
                            // is idle.
                            stopTimeUpdates()
                            pushLog("Плеер перешел в режим ожидания IDLE");
                            activity.evaluateScript("playerComponent.setState('IDLE')")
                            Log.d("ExoPlayerState", "Player Idle")
                        }
                        Player.STATE_BUFFERING -> {
                            activity.evaluateScript("playerComponent.bufferStart()")
                        }
                        // READY can arrive many times, for example after each seek or rebuffer.
                        // The updating check keeps a second runnable chain from starting, which
                        // would double the timeUpdate calls.
                        Player.STATE_READY -> {
                            recoveryTried = false
                            if (!updating) {
                                startTimeUpdates()
                            }

                            // bufferEnd and PLAYING are sent only if the player is actually
                            // playing. A READY state reached while paused is only logged.
                            if (player.isPlaying) {
                                activity.evaluateScript("playerComponent.bufferEnd()")
                                activity.evaluateScript("playerComponent.setState('PLAYING')")
                            } else {
                                Log.d("ExoPlayerState", "Paused")
                            }
                        }
                        Player.STATE_ENDED -> {
                            // Ends the loop so no further timeUpdate calls follow the
                            // streamCompleted notification.
                            stopTimeUpdates()
                            activity.evaluateScript("playerComponent.streamCompleted()")
                            Log.d("ExoPlayerState", "Playback Ended")
                        }
                    }
                }

                override fun onTracksChanged(tracks: Tracks) {
                    Log.d("ExoPlayerTracks", "Current tracks: $tracks")
                }

                override fun onRenderedFirstFrame() {
                    Log.d("ExoPlayerFrame", "#### onRenderedFirstFrame!")
                }

                override fun onPlayerError(error: PlaybackException) {
                    Log.e("ExoPlayerError", "Error: ${error.message}", error)
                    // Errors with a null message are logged to Logcat but not pushed to the page.
                    error.message?.let { pushLog(it, data = mapOf("code" to error.errorCode), isError = true) }

                    // Automatic recovery runs only while playbackState is "PLAYING", which
                    // pausePlayback switches to "PAUSE", so errors that happen while paused are
                    // reported but not retried. Code 2001 is never retried.
                    // One retry at a time: an error before the player is READY again is not retried.
                    if (playbackState === "PLAYING" && error.errorCode != PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED && !recoveryTried) {
                        // The flag is set before resumePlayback, so an error raised again during
                        // that attempt does not start a second one.
                        recoveryTried = true
                        pushLog("\uD83D\uDD04 Пробуем восстановить воспроизведение")
                        // After an error the player is in IDLE, which is why resumePlayback calls
                        // prepare() before play().
                        resumePlayback()
                    }
                }

                override fun onVideoSizeChanged(videoSize: VideoSize) {
                    Log.d("ExoPlayerSize", "#### onVideoSizeChanged: ${videoSize.width}x${videoSize.height}")
                    // A width of 0 means the size is not known yet, so the page metadata is
                    // refreshed only for a real size.
                    if (videoSize.width != 0) {
                        activity.evaluateScript("playerComponent.playerMenuComponent.updateMetadata()")
                        pushLog("Изменилось разрешение видео [${videoSize.width}x${videoSize.height}]")
                    }
                }

                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    Log.d("ExoPlayer", if (isPlaying) "🎬 Видео пошло" else "⏸ Видео стоит")
                }

                override fun onSurfaceSizeChanged(width: Int, height: Int) {
                    pushLog("Surface size changed [${width}x${height}]")
                    Log.d("ExoPlayer", "Surface size changed ${width}x${height}")
                }
            })

            player.setMediaItem(mediaItem);

            // Each playVideo call creates a new flag, so checkHistory fires once per loaded video,
            // on its first READY.
            val historyChecked = Ref.BooleanRef()
            player.addListener(HistoryListener(historyChecked, this));

            // prepare() starts loading, and play() sets playWhenReady so playback begins once the
            // buffer threshold is reached.
            player.prepare();
            player.play();
        } catch (e: Exception) {
            // Any exception while building or starting playback is reported to the page as an
            // error entry and is not rethrown.
            e.message?.let { pushLog(it, isError = true) }
            Log.e("Media3Player", "Error: ${e.message}")
        }

    }

    /**
     * Swaps the stream URL on the same player and keeps the position and subtitle. For example, at
     * 95000 ms with an .srt set, the new URL is prepared, seeks to 95000 ms and plays with that
     * subtitle as the default track.
     */
    fun changeVideoQuality(videoUrl: String) {
        if (!::player.isInitialized) {
            Log.e("VideoQualityChange", "Плеер не инициализирован!")
            return
        }

        // 1. Сохраняем текущее состояние
        val currentPosition = player.currentPosition
        // The subtitle is copied before the rebuild because the new MediaItem replaces the old one
        // and its subtitle configuration.
        val currentSubtitleUrl = subtitleUrl  // Текущие субтитры

        // 2. Останавливаем текущее воспроизведение
        player.stop()

        // 3. Создаем новый MediaItem с теми же субтитрами
        val mediaItem = MediaItem.Builder()
            .setUri(videoUrl)
            .apply {
                // Without a stored subtitle, the new item has no subtitle track.
                currentSubtitleUrl?.let { subUrl ->
                    setSubtitleConfigurations(listOf(
                        MediaItem.SubtitleConfiguration.Builder(Uri.parse(subUrl))
                            .setMimeType("application/x-subrip")
                            .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                            .build()
                    ))
                }
            }
            .build()

        // 4. Применяем изменения
        player.setMediaItem(mediaItem)
        // The seek comes after prepare(), and play() then resumes from the saved position.
        player.prepare()

        // 5. Восстанавливаем позицию
        player.seekTo(currentPosition)  // Сначала позиция

        player.play();

        Log.d("VideoQualityChange", "Качество видео изменено на URL: $videoUrl. Продолжаем с позиции: $currentPosition")
    }

    // Пауза
    fun pausePlayback() {
        // Setting PAUSE here is what stops onPlayerError from restarting a video the user paused.
        playbackState = "PAUSE";
        player.pause();
    }

    // Продолжить воспроизведение
    fun resumePlayback() {
        // Marks the state as PLAYING again, so errors after this point may be retried.
        playbackState = "PLAYING";
        // An IDLE player is prepared before play().
        if (player.playbackState == Player.STATE_IDLE) player.prepare()
        player.play(); // play
    }

    // Перемотка видео
    fun seekTo(positionMs: Long) {
        // Positions are in milliseconds. The call has no initialization check.
        player.seekTo(positionMs)
    }

    // Изменить скорость воспроизведения
    fun setPlaybackSpeed(speed: Float) {
        if (!::player.isInitialized) {
            Log.e("PlaybackSpeed", "Плеер не инициализирован!")
            return
        }

        try {
            val currentParams = player.playbackParameters
            // withSpeed changes only the speed, so the current pitch is kept.
            player.playbackParameters = currentParams.withSpeed(speed)

            Log.d("PlaybackSpeed", "Скорость воспроизведения изменена на: $speed")
        } catch (e: Exception) {
            Log.e("PlaybackSpeedError", "Ошибка изменения скорости: ${e.message}")
        }
    }

    fun getBufferedPercentage(): Int {
        // ExoPlayer reports this as a percentage from 0 to 100.
        return player.bufferedPercentage
    }

    // Получить текущую позицию воспроизведения в секундах
    fun getCurrentPositionSeconds(): Int {
        // currentPosition is in milliseconds and is converted to Int before the division, so seconds are
        // truncated: 125 999 ms gives 125. Values above Int.MAX_VALUE ms (about 24.8 days) wrap
        // around.
        return player.currentPosition.toInt() / 1000
    }

    // Получить общую продолжительность видео в секундах
    fun getDurationSeconds(): Int {
        // The duration in milliseconds is truncated to whole seconds in the same way as the
        // current position.
        return player.duration.toInt() / 1000
    }

    // Текущее состояние плеера строкой
    fun getState(): String {
        // ENDED is reported as PAUSED, a READY player that is not playing is also PAUSED, and any
        // unexpected value gives NONE.
        return when (player.playbackState) {
            Player.STATE_IDLE -> "IDLE"
            Player.STATE_BUFFERING -> "BUFFERING"
            Player.STATE_READY -> if (player.isPlaying) "PLAYING" else "PAUSED"
            Player.STATE_ENDED -> "PAUSED"
            else -> "NONE"
        }
    }

    fun setSubtitle(subtitleUrl: String) {
        if (!::player.isInitialized) {
            Log.e("setSubtitle", "Плеер не инициализирован!")
            return
        }

        try {
            // The URL is stored before the MediaItem check, so it is kept for changeVideoQuality
            // even when no item is loaded.
            this.subtitleUrl = subtitleUrl

            // The MIME type is fixed to SubRip, so the URL is loaded as an .srt file whatever its
            // extension.
            val subtitleConfiguration = MediaItem.SubtitleConfiguration.Builder(Uri.parse(subtitleUrl))
                .setMimeType("application/x-subrip") // MIME-тип для субтитров
                .setSelectionFlags(C.SELECTION_FLAG_DEFAULT) // Устанавливаем как основные субтитры
                .build()

            val currentMediaItem = player.currentMediaItem // Получаем текущий MediaItem

            if (currentMediaItem == null) {
                Log.e("Subtitles", "Ошибка: Нет текущего MediaItem!")
                return
            }

            val newMediaItem = currentMediaItem.buildUpon()
                .setSubtitleConfigurations(listOf(subtitleConfiguration))
                .build()

            // Перезаписываем текущий MediaItem
            player.setMediaItem(newMediaItem, player.currentPosition) // Сохраняем текущую позицию
            // Replacing the item at the current position and preparing again reloads it with the
            // subtitle track. playWhenReady is left unchanged, so a playing video keeps playing.
            player.prepare();

            Log.d("Subtitles", "Субтитры добавлены: $subtitleUrl")
        } catch (e: Exception) {
            Log.e("SubtitlesError", "Ошибка добавления субтитров: ${e.message}")
        }
    }

    fun disableSubtitles() {
        if (!::player.isInitialized) {
            Log.e("disableSubtitles", "Плеер не инициализирован!");
            return;
        }

        try {
            val currentMediaItem = player.currentMediaItem

            if (currentMediaItem == null) {
                Log.e("Subtitles", "Ошибка: Нет текущего MediaItem!")
                return
            }

            val newMediaItem = currentMediaItem.buildUpon()
                .setSubtitleConfigurations(emptyList()) // Очистить список субтитров
                .build()

            // The item is reloaded at the same position, now without subtitle configurations.
            player.setMediaItem(newMediaItem, player.currentPosition)
            player.prepare()
            // Cleared only after the reload succeeds, so a later quality change adds no subtitle.
            subtitleUrl = null;
            Log.d("Subtitles", "Субтитры отключены")
        } catch (e: Exception) {
            Log.e("SubtitlesError", "Ошибка отключения субтитров: ${e.message}")
        }
    }

    /**
     * All three modes fill the parent and differ only in videoScalingMode and resizeMode. Before the first
     * player is created this returns without touching the view.
     */
    fun setDisplayMode(format: String = "auto") {
        if (!::player.isInitialized) {
            Log.e("DisplayMode", "Плеер не инициализирован!")
            return
        }

        // Обновляем параметры PlayerView
        val layoutParams = playerView.layoutParams

        // Any string other than "full" or "cover", including the default "auto", takes the fit
        // branch.
        when (format) {
            "full" -> {
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                playerView.layoutParams = layoutParams

                // "full" stretches the picture to the view and ignores the aspect ratio.
                player.videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT // масштабирование без обрезки
                playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL // растягивание

                Log.d("DisplayMode", "Режим отображения установлен: FULL_SCREEN (растянутый с искажением пропорций)")
            }

            "cover" -> {
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                playerView.layoutParams = layoutParams

                // "cover" fills the view and crops the overflowing edges.
                player.videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING // масштабирование с обрезкой
                playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM // заполнение с обрезкой

                Log.d("DisplayMode", "Режим отображения установлен: COVER")
            }

            else -> {
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                playerView.layoutParams = layoutParams

                player.videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT // масштабирование без обрезки
                // The default mode letterboxes the video inside the view and keeps its aspect
                // ratio.
                playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT // вписать с сохранением пропорций

                Log.d("DisplayMode", "Режим отображения установлен: DEFAULT")
            }
        }

        // A new layout pass is requested so the new params and resize mode take effect.
        playerView.requestLayout()  // Применяем изменения
    }

    /**
     * A listener added by playVideo that asks the page to check viewing history the first time the
     * player becomes READY. It then sets the shared flag, so later READY events after seeks or
     * rebuffering do not repeat the call for the same video.
     */
    class HistoryListener(
        private val historyChecked: Ref.BooleanRef,
        private val media: Media3Player
    ) : Player.Listener {
        override fun onPlaybackStateChanged(state: Int) {
            // 3 - READY
            if (!historyChecked.element && state == Player.STATE_READY) {
                media.activity.evaluateScript("playerComponent.checkHistory()")
                historyChecked.element = true
            }
        }
    }
}

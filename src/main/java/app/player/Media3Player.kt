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
import androidx.media3.ui.PlayerView
import com.example.getstv.MainActivity
import h2.e_2
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import L0.C_2
import L0.E_2
import L0.O_2
import L0.T_2
import L0.w_2

/*
 *
 * Класс для воспроизведения аудио и видео файлов
 *
 * */

class Media3Player(val context: Context, private val playerView: PlayerView) {
    val activity = context as MainActivity;

    lateinit var player: ExoPlayer

    private var updating = false;
    private val handler = android.os.Handler(Looper.getMainLooper())
    private var subtitleUrl: String? = null
    private var playbackState: String = "PLAYING"; // PLAYING | PAUSE


    /**
     * Reposts itself every 500 ms on the main looper for as long as `updating` is true. Clearing
     * the flag ends the chain at its next run.
     */
    private val progressRunnable = object : Runnable {
        override fun run() {
            if (updating) {
                if (player.H()) {
                    activity.evaluateScript("playerComponent.playerMenuComponent.progressBarComponent.timeUpdate()")
                }
                handler.postDelayed(this, 500)
            }
        }
    }

    fun stopPlayback() {
        if (updating) stopTimeUpdates()

        // `player` is lateinit, so touching it before the first playVideo would throw. This guard
        // makes stopPlayback safe to call at any time.
        if (!::player.isInitialized) return

        player.e();
        player.a();
        playerView.visibility = View.GONE;
    }

    /**
     * Sends a JSON log entry to the page. "isError" is added only when true. A Map goes into
     * JSONObject directly; anything else goes through e_2().l. If serialization fails, data
     * becomes JSONObject.NULL and the message is still sent.
     */
    private fun pushLog(msg: String, data: Any? = null, isError: Boolean = false) {
        val log = JSONObject().apply {
            put("message", "\uD83E\uDD16 $msg")
            data?.let {
                put("data", try {
                    when (it) {
                        is Map<*, *> -> JSONObject(it)  // Если это Map
                        else -> JSONObject(e_2().l(it))  // Попробуем сериализовать
                    }
                } catch (e: Exception) {
                    Log.e("PushLog", "Failed to serialize data: $it", e)  // Логируем ошибку
                    JSONObject.NULL  // Если не удалось сериализовать, вставляем NULL
                })
            }
            if (isError) put("isError", true)
        }

        // JSON text is a valid JavaScript object literal, so it can be spliced straight into the
        // call.
        activity.evaluateScript("playerComponent.pushLog($log)")
    }

    private fun startTimeUpdates() {
        // The flag must be set before posting, or the first run would see false and never
        // reschedule.
        updating = true;
        handler.post(progressRunnable)
        activity.evaluateScript("playerComponent.playerMenuComponent.progressBarComponent.updateDurationTime()" ) // 00:00:00
    }

    private fun stopTimeUpdates() {
        // Both steps are needed. The flag stops a running chain from reposting, and
        // removeCallbacks drops the run that is already queued.
        updating = false;
        handler.removeCallbacks(progressRunnable) // Очищаем очередь сообщений
    }

    fun playVideo(videoUrl: String, startPosition: Long) {
        subtitleUrl = null;

        playerView.visibility = View.VISIBLE // Показываем плеер
        playerView.requestLayout()
        setDisplayMode()

        // Values are in milliseconds: 50 000 = 50 s, 300 000 = 300 s (5 min), 2 500 = 2.5 s, 5 000
        // = 5 s.
        val loadControl = DefaultLoadControl.b_2()
            .b(
                50000, // Минимальное буфер
                300000, // Максимальное буфер
                2500,  // Начать воспроизведение, когда в буфере 2.5 сек
                5000   // Продолжить воспроизведение, когда в буфере 5 сек
            )
            .a()

        // Инициализация ExoPlayer
        player = ExoPlayer.b_2(context)
            .l(loadControl)
            .f()

        player.b(false)
        player.p(false);

        // Устанавливаем плеер в PlayerView
        playerView.player = player;

        try {
            Log.d("videoUrl", videoUrl)
            val mediaItem = w_2.c_2().g(videoUrl).a(); // Загружаем ссылку на видео

            player.D(object : E_2.d_2 {
                override fun X(i: Int) {
                    Log.d("ExoPlayerState", "Playback state: $i")
                    if (activity.webView == null) {
                        stopPlayback(); // останавливаем проигрывание активити
                    }

                    // 1 - IDLE, 2 - BUFFERING, 3 - READY, 4 - ENDED
                    when (i) {
                        1 -> {
                            stopTimeUpdates()
                            pushLog("Плеер перешел в режим ожидания IDLE");
                            activity.evaluateScript("playerComponent.setState('IDLE')")
                            Log.d("ExoPlayerState", "Player Idle")
                        }
                        2 -> {
                            activity.evaluateScript("playerComponent.bufferStart()")
                        }
                        3 -> {
                            // READY can arrive again after every buffering pass. This guard keeps
                            // a second self-reposting runnable from starting, which would double
                            // the timeUpdate calls.
                            if (!updating) {
                                startTimeUpdates()
                            }

                            if (player.H()) {
                                activity.evaluateScript("playerComponent.bufferEnd()")
                                activity.evaluateScript("playerComponent.setState('PLAYING')")
                            } else {
                                Log.d("ExoPlayerState", "Paused")
                            }
                        }
                        4 -> {
                            stopTimeUpdates()
                            activity.evaluateScript("playerComponent.streamCompleted()")
                            Log.d("ExoPlayerState", "Playback Ended")
                        }
                    }
                }

                override fun I(tracks: O_2) {
                    Log.d("ExoPlayerTracks", "Current tracks: $tracks")
                }

                override fun M() {
                    Log.d("ExoPlayerFrame", "#### onRenderedFirstFrame!")
                }

                override fun Z(error: C_2) {
                    Log.e("ExoPlayerError", "Error: ${error.message}", error)
                    error.message?.let { pushLog(it, data = mapOf("code" to error.n), isError = true) }

                    // Automatic recovery runs only while playbackState is "PLAYING", which
                    // pausePlayback switches to "PAUSE", so errors that happen while paused are
                    // reported but not retried. Code 2001 is never retried.
                    if (playbackState === "PLAYING" && error.n != 2001) {
                        pushLog("\uD83D\uDD04 Пробуем восстановить воспроизведение")
                        resumePlayback()
                    }
                }

                override fun c(videoSize: T_2) {
                    Log.d("ExoPlayerSize", "#### onVideoSizeChanged: ${videoSize.a}x${videoSize.b}")
                    // The update is skipped while the first dimension is 0.
                    if (videoSize.a != 0) {
                        activity.evaluateScript("playerComponent.playerMenuComponent.updateMetadata()")
                        pushLog("Изменилось разрешение видео [${videoSize.a}x${videoSize.b}]")
                    }
                }

                override fun p0(isPlaying: Boolean) {
                    Log.d("ExoPlayer", if (isPlaying) "🎬 Видео пошло" else "⏸ Видео стоит")
                }

                override fun h0(width: Int, height: Int) {
                    pushLog("Surface size changed [${width}x${height}]")
                    Log.d("ExoPlayer", "Surface size changed ${width}x${height}")
                }
            })

            player.e0(mediaItem);

            // A fresh ref on each playVideo call, so checkHistory fires once per video, on its
            // first READY state.
            val historyChecked = Ref.BooleanRef()
            player.D(HistoryListener(historyChecked, this));

            player.j();
            player.k();
        } catch (e: Exception) {
            e.message?.let { pushLog(it, isError = true) }
            Log.e("Media3Player", "Error: ${e.message}")
        }

    }

    fun changeVideoQuality(videoUrl: String) {
        if (!::player.isInitialized) {
            Log.e("VideoQualityChange", "Плеер не инициализирован!")
            return
        }

        // 1. Сохраняем текущее состояние
        val currentPosition = player.q0()
        val currentSubtitleUrl = subtitleUrl  // Текущие субтитры

        // 2. Останавливаем текущее воспроизведение
        player.e()

        // 3. Создаем новый MediaItem с теми же субтитрами
        val mediaItem = w_2.c_2()
            .g(videoUrl)
            .apply {
                // A MediaItem built from the new URL carries no subtitles, so the last one set
                // through setSubtitle is attached again here.
                currentSubtitleUrl?.let { subUrl ->
                    d(listOf(
                        w_2.k_2.a_2(Uri.parse(subUrl))
                            .k("application/x-subrip")
                            .l(1) // SELECTION_FLAG_DEFAULT
                            .i()
                    ))
                }
            }
            .a()

        // 4. Применяем изменения
        player.e0(mediaItem)
        player.j()

        // 5. Восстанавливаем позицию
        player.h0(currentPosition)  // Сначала позиция

        player.k();

        Log.d("VideoQualityChange", "Качество видео изменено на URL: $videoUrl. Продолжаем с позиции: $currentPosition")
    }

    // Пауза
    fun pausePlayback() {
        playbackState = "PAUSE";
        player.l();
    }

    // Продолжить воспроизведение
    fun resumePlayback() {
        playbackState = "PLAYING";
        // A player in state 1 first gets j() before k().
        if (player.B() == 1) player.j() // IDLE
        player.k(); // play
    }

    // Перемотка видео
    fun seekTo(positionMs: Long) {
        player.h0(positionMs)
    }

    // Изменить скорость воспроизведения
    fun setPlaybackSpeed(speed: Float) {
        if (!::player.isInitialized) {
            Log.e("PlaybackSpeed", "Плеер не инициализирован!")
            return
        }

        try {
            val currentParams = player.h()
            player.i(currentParams.b(speed))

            Log.d("PlaybackSpeed", "Скорость воспроизведения изменена на: $speed")
        } catch (e: Exception) {
            Log.e("PlaybackSpeedError", "Ошибка изменения скорости: ${e.message}")
        }
    }

    fun getBufferedPercentage(): Int {
        return player.E()
    }

    // Получить текущую позицию воспроизведения в секундах
    fun getCurrentPositionSeconds(): Int {
        // q0() is in milliseconds and is converted to Int before the division, so seconds are
        // truncated: 125 999 ms gives 125. Values above Int.MAX_VALUE ms (about 24.8 days) wrap
        // around.
        return player.q0().toInt() / 1000
    }

    // Получить общую продолжительность видео в секундах
    fun getDurationSeconds(): Int {
        return player.m().toInt() / 1000
    }

    // Текущее состояние плеера строкой
    fun getState(): String {
        // ENDED (4) is reported as "PAUSED"; any code outside 1..4 becomes "NONE".
        return when (player.B()) {
            1 -> "IDLE"
            2 -> "BUFFERING"
            3 -> if (player.H()) "PLAYING" else "PAUSED"
            4 -> "PAUSED"
            else -> "NONE"
        }
    }

    fun setSubtitle(subtitleUrl: String) {
        if (!::player.isInitialized) {
            Log.e("setSubtitle", "Плеер не инициализирован!")
            return
        }

        try {
            // This is stored before the current-item lookup, so the URL stays set even when this
            // call returns early.
            this.subtitleUrl = subtitleUrl

            val subtitleConfiguration = w_2.k_2.a_2(Uri.parse(subtitleUrl))
                .k("application/x-subrip") // MIME-тип для субтитров
                .l(1) // Устанавливаем как основные субтитры
                .i()

            val currentMediaItem = player.z() // Получаем текущий MediaItem

            if (currentMediaItem == null) {
                Log.e("Subtitles", "Ошибка: Нет текущего MediaItem!")
                return
            }

            // Replaces the whole subtitle list, so only one subtitle track is attached at a time.
            val newMediaItem = currentMediaItem.a()
                .d(listOf(subtitleConfiguration))
                .a()

            // Перезаписываем текущий MediaItem
            player.T(newMediaItem, player.q0()) // Сохраняем текущую позицию
            player.j();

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
            val currentMediaItem = player.z()

            if (currentMediaItem == null) {
                Log.e("Subtitles", "Ошибка: Нет текущего MediaItem!")
                return
            }

            val newMediaItem = currentMediaItem.a()
                .d(emptyList()) // Очистить список субтитров
                .a()

            player.T(newMediaItem, player.q0())
            player.j()
            // Cleared only after the item was replaced; if an exception is thrown, the old URL
            // stays set.
            subtitleUrl = null;
            Log.d("Subtitles", "Субтитры отключены")
        } catch (e: Exception) {
            Log.e("SubtitlesError", "Ошибка отключения субтитров: ${e.message}")
        }
    }

    /**
     * All three modes fill the parent and differ only in c() and resizeMode. Before the first
     * player is created this returns without touching the view.
     */
    fun setDisplayMode(format: String = "auto") {
        if (!::player.isInitialized) {
            Log.e("DisplayMode", "Плеер не инициализирован!")
            return
        }

        // Обновляем параметры PlayerView
        val layoutParams = playerView.layoutParams

        when (format) {
            "full" -> {
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                playerView.layoutParams = layoutParams

                player.c(1) // масштабирование без обрезки
                playerView.resizeMode = 3 // растягивание

                Log.d("DisplayMode", "Режим отображения установлен: FULL_SCREEN (растянутый с искажением пропорций)")
            }

            "cover" -> {
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                playerView.layoutParams = layoutParams

                player.c(2) // масштабирование с обрезкой
                playerView.resizeMode = 4 // заполнение с обрезкой

                Log.d("DisplayMode", "Режим отображения установлен: COVER")
            }

            else -> {
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                playerView.layoutParams = layoutParams

                player.c(1) // масштабирование без обрезки
                playerView.resizeMode = 0 // вписать с сохранением пропорций

                Log.d("DisplayMode", "Режим отображения установлен: DEFAULT")
            }
        }

        playerView.requestLayout()  // Применяем изменения
    }

    /**
     * Registered beside the main listener. It only tracks the first READY state (3) through the
     * shared ref and ignores all later state changes.
     */
    class HistoryListener(
        private val historyChecked: Ref.BooleanRef,
        private val media: Media3Player
    ) : E_2.d_2 {
        override fun X(i: Int) {
            // 3 - READY
            if (!historyChecked.element && i == 3) {
                media.activity.evaluateScript("playerComponent.checkHistory()")
                historyChecked.element = true
            }
        }
    }
}

package unnamed

import androidx.compose.runtime.Composable
import androidx.media3.common.Player
import com.shnh.chengziqipao.AdManager
import com.shnh.chengziqipao.BookSummary
import com.shnh.chengziqipao.Episode

// STUB (issue 6): signatures as their callers use them; bodies to be written.

/** The player AppScaffold made last. */
var activeAudioPlayer: AudioPlayer? = null

/** Audio playback on media3's ExoPlayer. */
class AudioPlayer {
    val player: Player? = null
    fun durationMs(): Long = 0L
    fun stop() {}
    suspend fun play(episode: Episode, startPositionMs: Long, speed: Float) {}
    fun setMetadata(bookTitle: String, episodeTitle: String, coverUrl: String?) {}
    fun setSource(url: String, headers: Map<String, String>) {}
    fun setSpeed(speed: Float) {}
}

/** Ad network stand-in: an ad is a plain dialog, and closing it counts as watched. */
class RewardedAdManager : AdManager {
    override fun saveWatchCount(count: Int) {}
    override fun saveLocked(locked: Boolean) {}
    override suspend fun initSdk() {}
    override fun showAd(callback: (completed: Boolean) -> Unit) {}
    override fun showRewardedAd(placement: String, onReward: () -> Unit, onFail: () -> Unit) {}
}

@Composable
fun AdGateDialogContent(onConfirm: () -> Unit, onDismiss: () -> Unit) = showEmptyState("AdGateDialogContent")

@Composable
fun PlayerPage(
    book: BookSummary,
    episode: Episode?,
    episodes: List<Episode>,
    isPlaying: Boolean,
    error: String?,
    isFavorite: Boolean,
    speed: Float,
    player: AudioPlayer,
    onBack: () -> Unit,
    onOpenDetail: () -> Unit,
    onTogglePlay: () -> Unit,
    onSpeedChange: (Float) -> Unit,
    onSelectEpisode: (Int) -> Unit,
    onToggleFavorite: () -> Unit,
    onProgress: (positionMs: Long, durationMs: Long) -> Unit
) = showEmptyState("PlayerPage")

/*
 * Loads the current episode into the player after a half-second wait, resolving its media through
 * the repository and reporting failure through errorState.
 */
package unnamed

import androidx.compose.runtime.MutableState
import com.shnh.chengziqipao.BookSummary
import com.shnh.chengziqipao.Episode
import com.shnh.chengziqipao.ResolvedMedia
import kotlinx.coroutines.delay

class PlayAudioCoroutine(
    private val player: AudioPlayer,
    private val episodeState: MutableState<Episode?>,
    private val repository: CatalogRepository,
    private val summaryState: MutableState<BookSummary?>,
    private val speedState: MutableState<Float>,
    private val errorState: MutableState<String?>,
) {
    suspend fun play() {
        // The episode is read after this pause, so a value set during the wait is the one played.
        delay(timeMillis = 500L)

        val episode = episodeState.value ?: return
        // Any exception from resolveMedia becomes null and takes the error branch.
        val source: ResolvedMedia? = runCatching {
            repository.resolveMedia(episode.id, true)
        }.getOrNull()

        if (source == null) {
            errorState.value = "音频播放失败，请尝试重新播放"
            return
        }

        // Without a summary, metadata is skipped but playback still proceeds.
        summaryState.value?.let { summary ->
            player.setMetadata(
                bookTitle = summary.title,
                episodeTitle = episode.title,
                coverUrl = summary.coverUrl,
            )
        }
        player.setSource(
            url = source.url,
            headers = source.headers,
        )
        player.setSpeed(speedState.value)
        errorState.value = null
    }
}

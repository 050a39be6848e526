/*
 * Plays audiobook episodes on ExoPlayer, stores rewarded-ad state, and draws the ad prompt and the
 * player page. AudioPlayer owns one player and the HTTP factory it reads media through; play first
 * resolves the episode through EpisodeLoader, then, under a mutex, hands its episode, speed and
 * book state to PlayAudioCoroutine before seeking and starting. setMetadata, setSource and
 * setSpeed are its entry points for shaping the media item. A stop counter lets a stop that
 * arrives during that work keep the start from happening. PlayerPage pushes its book into the
 * player, polls position and duration each second and reports progress only while playing.
 */
package unnamed

// RewardedAdManager below stands in for the ad network (its ad is BuiltInAdManager's plain dialog, Ads.kt).

import android.content.Context
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.shnh.chengziqipao.AdManager
import com.shnh.chengziqipao.BookSummary
import com.shnh.chengziqipao.BuiltInAdManager
import com.shnh.chengziqipao.Episode
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** The player AppScaffold made last. */
var activeAudioPlayer: AudioPlayer? = null

/** Audio playback on media3's ExoPlayer; media is resolved through the catalog by PlayAudioCoroutine. */
class AudioPlayer {
    /**
     * One repository per player, passed to PlayAudioCoroutine on every play.
     */
    private val repository = CatalogRepository()
    /**
     * The player's media source factory is built on this same factory, so headers set in setSource
     * apply to the media requests made after it.
     */
    private val httpSource = DefaultHttpDataSource.Factory()
    /**
     * Held until setSource builds the next media item; stop resets it so an old title is not
     * attached to a new item.
     */
    private var metadata = MediaMetadata.EMPTY
    /**
     * Current episode as Compose state; play writes it before and after resolving and passes this
     * same state object on.
     */
    private val episode = mutableStateOf<Episode?>(null)
    private val speed = mutableStateOf(1.0f)
    /**
     * Lets only one play set up the player at a time; a second play waits until the first leaves
     * the lock.
     */
    private val playLock = Mutex()
    /**
     * Counts stop calls; play compares it with the count taken at its start to tell whether a stop
     * came in between.
     */
    private var stopCount = 0

    /** The book the player page shows; its title and cover become the media's metadata. */
    val book = mutableStateOf<BookSummary?>(null)

    /**
     * Null when no application context exists, so every player call below is null-safe and then
     * does nothing.
     */
    val player: Player? = appContext?.let {
        ExoPlayer.Builder(it).setMediaSourceFactory(DefaultMediaSourceFactory(httpSource)).build()
    }

    /**
     * ExoPlayer reports C.TIME_UNSET until the duration is known; that and a missing player both
     * read as 0.
     */
    fun durationMs(): Long = player?.duration?.takeIf { it != C.TIME_UNSET } ?: 0L

    fun stop() {
        // Bumped before stopping so a play still setting up sees the change and does not start.
        stopCount++
        player?.stop()
        // With the items cleared, nothing can play until setSource supplies a new item.
        player?.clearMediaItems()
        metadata = MediaMetadata.EMPTY
    }

    /**
     * Resolves [episode]'s media and starts it at [startPositionMs]; throws with the message to show
     * when the media can't be resolved. A play that a later stop() overtook sets up but does not start.
     * An episode of [book] known only by its page (a playlist's) is first resolved to its id.
     */
    suspend fun play(episode: Episode, startPositionMs: Long, speed: Float) {
        // Count taken before any suspension; e.g. taken as 3, a stop during resolving makes it 4
        // and the start below is skipped.
        val stops = stopCount
        this.episode.value = episode
        // Only an episode of a known book is resolved; with no book, resolved is null and the
        // episode stays as passed. A failed load falls back to the passed episode, while
        // cancellation is rethrown so the coroutine still ends.
        val resolved = book.value?.let { book ->
            runCatching { EpisodeLoader.load(book, episode) }.getOrElse { if (it is CancellationException) throw it else episode }
        }
        // A later play may have chosen its episode while this one was resolved.
        if (resolved != null && this.episode.value === episode) this.episode.value = resolved
        this.speed.value = speed
        playLock.withLock {
            // A fresh holder per play, so a message left by an earlier play is never thrown again.
            val error = mutableStateOf<String?>(null)
            // The player, its state objects and the repository go in by reference, so what
            // PlayAudioCoroutine writes to them is seen here.
            PlayAudioCoroutine(this, this.episode, repository, book, this.speed, error).play()
            error.value?.let { throw IllegalStateException(it) }
            // Seek comes before play so playback begins at startPositionMs rather than at the
            // item's start.
            if (stops == stopCount) player?.run {
                seekTo(startPositionMs)
                play()
            }
        }
    }

    /**
     * Only stored; it reaches the player when setSource next builds a media item, so it has to be
     * called before setSource.
     */
    fun setMetadata(bookTitle: String, episodeTitle: String, coverUrl: String?) {
        metadata = MediaMetadata.Builder()
            .setTitle(episodeTitle)
            .setAlbumTitle(bookTitle)
            .setArtworkUri(coverUrl?.let(Uri::parse))
            .build()
    }

    fun setSource(url: String, headers: Map<String, String>) {
        // Headers go on the factory before the item is set, so the new item's requests carry them.
        httpSource.setDefaultRequestProperties(headers)
        player?.setMediaItem(MediaItem.Builder().setUri(url).setMediaMetadata(metadata).build())
        // prepare starts loading; playback begins only when play() calls the player's play.
        player?.prepare()
    }

    fun setSpeed(speed: Float) {
        player?.setPlaybackSpeed(speed)
    }
}

/** Ad network stand-in: an ad is a plain dialog (BuiltInAdManager), and closing it counts as watched. */
class RewardedAdManager : AdManager {
    /**
     * Null without an application context, and then both save methods do nothing.
     */
    private val prefs = appContext?.getSharedPreferences("ad_manager", Context.MODE_PRIVATE)

    override fun saveWatchCount(count: Int) {
        // apply writes asynchronously; the value is not read back in this class.
        prefs?.edit()?.putInt("watch_count", count)?.apply()
    }

    override fun saveLocked(locked: Boolean) {
        prefs?.edit()?.putBoolean("locked", locked)?.apply()
    }

    override suspend fun initSdk() {
        // Initialises only when a context exists; this suspend function does no waiting of its
        // own.
        appContext?.let(BuiltInAdManager::init)
    }

    override fun showAd(callback: (completed: Boolean) -> Unit) {
        // show returns false when no ad could be shown; the callback then gets false at once,
        // otherwise true comes through the lambda handed to show.
        if (!BuiltInAdManager.show("SPLASH") { callback(true) }) callback(false)
    }

    override fun showRewardedAd(placement: String, onReward: () -> Unit, onFail: () -> Unit) {
        // Same pattern: onFail runs at once when show returns false, and onReward is handed to
        // show.
        if (!BuiltInAdManager.show(placement, onReward)) onFail()
    }
}

/**
 * Shared colour for the confirm button, the play button, the chosen speed and the current episode.
 */
private val accent = Color(0xFFFFB300)

@Composable
fun AdGateDialogContent(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // The confirm is enabled after a second, so a double tap on listen or read does not start an ad at once.
    val ready = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { HomeCoroutine(1, ready, null, 7).invoke(null) }
    Column(
        modifier = Modifier.roundedCard(16f).background(Color.White).padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("观看广告解锁", fontWeight = FontWeight.Bold, fontSize = 18.sp)
        Spacer(Modifier.height(10.dp))
        Text("看完一段短广告，即可免费收听或阅读。", color = Color(0xFF666666))
        Spacer(Modifier.height(16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            TextButton(onClick = onDismiss) { Text("取消", color = Color(0xFF666666)) }
            Button(
                onClick = onConfirm,
                enabled = ready.value,
                colors = ButtonDefaults.buttonColors(containerColor = accent)
            ) { Text("看广告") }
        }
    }
}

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
) {
    // System back does the same as the back button.
    BackHandler(onBack = onBack)
    // Keyed on the book, so the player's book, which play resolves episodes against, follows the
    // page when another book is shown.
    LaunchedEffect(book) { player.book.value = book }
    // The polling loop below is keyed only on the player and is not restarted for a new callback;
    // this keeps it calling the latest onProgress.
    val reportProgress by rememberUpdatedState(onProgress)
    val positionMs = remember { mutableStateOf(0L) }
    val durationMs = remember { mutableStateOf(0L) }
    // Runs until the page leaves composition. Position and duration are read even while paused so
    // the time text stays current, but progress is reported only while playing.
    LaunchedEffect(player) {
        while (true) {
            positionMs.value = player.player?.currentPosition ?: 0L
            durationMs.value = player.durationMs()
            if (player.player?.isPlaying == true) reportProgress(positionMs.value, durationMs.value)
            delay(1000L)
        }
    }
    // Time listened without a pause, restarted by each play and each new episode.
    val listened by produceState("0:00", episode, isPlaying) {
        // Keyed on episode and isPlaying, so a pause or a new episode cancels the running producer
        // and a resume starts a new Stopwatch.
        if (isPlaying) HomeCoroutine(null, Stopwatch(), null, 8).invoke(this)
    }

    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("返回", color = Color(0xFF333333)) }
            Text(
                book.title,
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.Bold,
                fontSize = 18.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            TextButton(onClick = onOpenDetail) { Text("详情", color = accent) }
        }
        Row(Modifier.padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            BookCover(book, Modifier.size(96.dp))
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                // A placeholder shows until the episode is known.
                Text(episode?.title ?: "加载中...", fontWeight = FontWeight.SemiBold, maxLines = 2)
                Spacer(Modifier.height(6.dp))
                Text(
                    formatDuration(positionMs.value) + " / " + formatDuration(durationMs.value),
                    fontSize = 13.sp,
                    color = Color(0xFF6F6F6F)
                )
                if (isPlaying) Text("本次已连续收听 $listened", fontSize = 12.sp, color = Color(0xFF999999))
            }
        }
        // Fraction played, e.g. 30000 of 120000 ms gives 0.25; an unknown duration of 0 gives 0
        // instead of dividing by zero.
        LinearProgressIndicator(
            progress = { if (durationMs.value > 0L) positionMs.value.toFloat() / durationMs.value else 0f },
            modifier = Modifier.fillMaxWidth(),
            color = accent
        )
        if (error != null) {
            Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(error, modifier = Modifier.weight(1f), color = Color(0xFFD32F2F), fontSize = 13.sp)
                // Retry goes through the same toggle as the play button.
                TextButton(onClick = onTogglePlay) { Text("重试", color = accent) }
            }
        }
        Row(
            Modifier.fillMaxWidth().padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Button(onClick = onTogglePlay, colors = ButtonDefaults.buttonColors(containerColor = accent)) {
                Text(if (isPlaying) "暂停" else "播放")
            }
            TextButton(onClick = onToggleFavorite) {
                Text(if (isFavorite) "已收藏" else "收藏", color = if (isFavorite) accent else Color(0xFF333333))
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // A choice is highlighted only on exact equality with speed; all five values are exact
            // binary fractions, so a speed set from this list matches.
            for (choice in listOf(0.75f, 1.0f, 1.25f, 1.5f, 2.0f)) {
                TextButton(onClick = { onSpeedChange(choice) }) {
                    Text("${choice}x", color = if (choice == speed) accent else Color(0xFF555555), fontSize = 13.sp)
                }
            }
        }
        // The header shows the episode count.
        Text("选集（${episodes.size}）", fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(vertical = 6.dp))
        LazyColumn(Modifier.weight(1f)) {
            // Selection reports the list index, not the episode itself.
            itemsIndexed(episodes) { index, item ->
                val current = isSameEpisode(item, episode)
                Text(
                    item.title,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onSelectEpisode(index) }
                        .background(if (current) Color(0xFFFFF6D8) else Color.Transparent)
                        .padding(vertical = 12.dp, horizontal = 8.dp),
                    color = if (current) accent else Color(0xFF333333),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}

package com.shnh.chengziqipao

/**
 * A book as lists, the shelf and history hold it. The progress fields are filled only on shelf and
 * history entries.
 */
data class BookSummary(
    val id: Int,
    val title: String,
    val author: String? = null,
    val type: String? = null,
    val coverUrl: String? = null,
    val sourceUrl: String? = null,
    val sourceId: String? = null,
    val source: String? = null,
    val category: String? = null,
    val intro: String? = null,
    val favoritedAtMillis: Long? = null,
    val lastEpisodeTitle: String? = null,
    val lastListenedAtMillis: Long? = null,
    val lastEpisodeId: Int? = null,
    val lastEpisodeSourcePageUrl: String? = null,
    val lastPlaybackPositionMs: Long? = null,
    val lastPlaybackDurationMs: Long? = null
)

/** An audio episode, or a chapter of a reading book. */
data class Episode(
    val id: Int,
    val title: String,
    val sourcePageUrl: String? = null
)

/** A book with its chapters, as the detail page shows it. */
data class BookDetail(
    val book: BookSummary,
    val chapters: List<Episode>
)

/** Where an episode's audio is fetched from. */
data class ResolvedMedia(
    val url: String,
    val headers: Map<String, String> = emptyMap()
)

/** A reader's saved place in a book. */
data class ReaderProgressState(
    val chapterIndex: Int,
    val bookIndex: Int
)

/** The welfare gate and tab settings the server sends. */
data class WelfareGateConfig(
    val isUnlocked: Boolean = false,
    val watchCount: Int = 0,
    val urls: List<String> = emptyList(),
    val tabVisibility: String = "111111",
    val mainTabIndex: Int = 1
)

/** Rewarded and pre-ad ads, and the welfare gate's saved progress. */
interface AdManager {
    fun saveWatchCount(count: Int)
    fun saveLocked(locked: Boolean)
    suspend fun initSdk()
    fun showAd(callback: (completed: Boolean) -> Unit)
    fun showRewardedAd(placement: String, onReward: () -> Unit, onFail: () -> Unit)

    /** A failed ad is ignored. */
    fun showRewardedAd(placement: String, onReward: () -> Unit) = showRewardedAd(placement, onReward) {}
}

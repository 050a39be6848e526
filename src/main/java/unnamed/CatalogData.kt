package unnamed

import com.shnh.chengziqipao.BookDetail
import com.shnh.chengziqipao.BookSummary
import com.shnh.chengziqipao.Episode
import com.shnh.chengziqipao.ResolvedMedia

// STUB (issue 3): the signatures are the contract; the bodies are to be written.

/** One titled row of books on the bookstore's home. */
data class HomeSection(val key: String, val label: String, val books: List<BookSummary>)

/** The bookstore's home: rotating banners and titled sections. */
data class HomeData(val banners: List<BookSummary>, val sections: List<HomeSection>)

/** A link the Discover tab lists. */
data class DiscoverLink(val title: String, val url: String)

/** One chapter of a welfare book, text included. */
data class ChapterText(val title: String, val text: String)

/** Base URL of the audio catalog (a resource setting). */
fun audioApiBaseUrl(): String = ""

/** Base URL of the reading catalog (a resource setting). */
fun readingApiBaseUrl(): String = ""

/** GET a URL and return the body text; throws on a failed request. */
suspend fun httpGet(url: String): String = ""

/** POST form fields to a URL and return the body text; throws on a failed request. */
suspend fun httpPostForm(url: String, fields: Map<String, String>): String = ""

/** The app's one catalog repository. */
class CatalogRepository {
    suspend fun preload() {}
    suspend fun home(): HomeData = HomeData(emptyList(), emptyList())
    suspend fun ranking(tabId: String): List<BookSummary> = emptyList()
    /** Books under a category id, a ranking id or a home section key. */
    suspend fun listing(key: String?): List<BookSummary> = emptyList()
    suspend fun search(keyword: String): List<BookSummary> = emptyList()
    suspend fun bookDetail(bookId: Int): BookDetail = BookDetail(BookSummary(bookId, ""), emptyList())
    suspend fun chapterText(bookId: Int, chapterId: Int): String = ""
    suspend fun loadEpisodes(book: BookSummary): List<Episode> = emptyList()
    suspend fun resolveMedia(episodeId: Int, allowCached: Boolean): ResolvedMedia? = null
    suspend fun discoverLinks(): List<DiscoverLink> = emptyList()
    /** The chapters of a welfare book, read from its source URL. */
    suspend fun sourceChapters(sourceUrl: String): List<ChapterText> = emptyList()
}

/** Resolves an episode known only by its page URL (id 0) into one with an id. */
object EpisodeLoader {
    suspend fun load(book: BookSummary, episode: Episode): Episode = episode
}

/** Favourites and history, saved on the device. */
class ShelfStore {
    fun load(key: String): List<BookSummary> = emptyList()
    fun saveFavorites(list: List<BookSummary>) {}
    fun saveHistory(list: List<BookSummary>) {}
}

/** Cover URLs of welfare books, keyed by their source URL's hash. */
class WelfareCoverCache {
    fun get(key: String): String? = null
    fun put(key: String, value: String) {}
}

/** The signed-in account (a stand-in: there is no sign-in). */
class AccountStore {
    fun current(): String? = null

    companion object {
        val instance = AccountStore()
    }
}

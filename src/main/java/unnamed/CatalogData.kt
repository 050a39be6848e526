package unnamed

// AccountStore below stands in for the account service: there is no sign-in, so no account is ever signed in.

import android.content.Context
import android.content.SharedPreferences
import com.shnh.chengziqipao.BookDetail
import com.shnh.chengziqipao.BookSummary
import com.shnh.chengziqipao.Episode
import com.shnh.chengziqipao.ResolvedMedia
import com.ylm.zhangzhongge.R
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** One titled row of books on the bookstore's home. */
data class HomeSection(val key: String, val label: String, val books: List<BookSummary>)

/** The bookstore's home: rotating banners and titled sections. */
data class HomeData(val banners: List<BookSummary>, val sections: List<HomeSection>)

/** A link the Discover tab lists. */
data class DiscoverLink(val title: String, val url: String)

/** One chapter of a welfare book, text included. */
data class ChapterText(val title: String, val text: String)

/** A request the server answered with a status outside 2xx. */
class HttpStatusException(val code: Int, url: String) : IOException("HTTP $code for $url")

/** Base URL of the audio catalog (a resource setting). */
fun audioApiBaseUrl(): String = appContext!!.getString(R.string.audio_api_base_url)

/** Base URL of the reading catalog (a resource setting). */
fun readingApiBaseUrl(): String = appContext!!.getString(R.string.reading_api_base_url)

/** GET a URL and return the body text; throws on a failed request. */
suspend fun httpGet(url: String): String = withContext(Dispatchers.IO) {
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
        connection.connectTimeout = 10_000
        connection.readTimeout = 15_000
        readAnswer(connection, url)
    } finally {
        connection.disconnect()
    }
}

/** POST form fields to a URL and return the body text; throws on a failed request. */
suspend fun httpPostForm(url: String, fields: Map<String, String>): String = withContext(Dispatchers.IO) {
    val body = fields.entries.joinToString("&") { urlEncode(it.key) + "=" + urlEncode(it.value) }
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
        connection.connectTimeout = 10_000
        connection.readTimeout = 15_000
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
        connection.outputStream.use { it.write(body.toByteArray()) }
        readAnswer(connection, url)
    } finally {
        connection.disconnect()
    }
}

private fun readAnswer(connection: HttpURLConnection, url: String): String {
    val code = connection.responseCode
    if (code !in 200..299) throw HttpStatusException(code, url)
    return connection.inputStream.bufferedReader().use { it.readText() }
}

private fun urlEncode(text: String): String = URLEncoder.encode(text, "UTF-8")

private fun JSONObject.text(name: String): String? = if (isNull(name)) null else getString(name)

private fun JSONObject.long(name: String): Long? = if (isNull(name)) null else getLong(name)

private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

/** A book from the server's or the shelf's JSON (keys are the property names). */
fun bookFromJson(json: JSONObject): BookSummary = BookSummary(
    id = json.getInt("id"),
    title = json.getString("title"),
    author = json.text("author"),
    type = json.text("type"),
    coverUrl = json.text("coverUrl"),
    sourceUrl = json.text("sourceUrl"),
    sourceId = json.text("sourceId"),
    source = json.text("source"),
    category = json.text("category"),
    intro = json.text("intro"),
    favoritedAtMillis = json.long("favoritedAtMillis"),
    lastEpisodeTitle = json.text("lastEpisodeTitle"),
    lastListenedAtMillis = json.long("lastListenedAtMillis"),
    lastEpisodeId = if (json.isNull("lastEpisodeId")) null else json.getInt("lastEpisodeId"),
    lastEpisodeSourcePageUrl = json.text("lastEpisodeSourcePageUrl"),
    lastPlaybackPositionMs = json.long("lastPlaybackPositionMs"),
    lastPlaybackDurationMs = json.long("lastPlaybackDurationMs")
)

/** A book as JSON with every property; null ones are left out. */
fun bookToJson(book: BookSummary): JSONObject = JSONObject()
    .put("id", book.id).put("title", book.title).put("author", book.author).put("type", book.type)
    .put("coverUrl", book.coverUrl).put("sourceUrl", book.sourceUrl).put("sourceId", book.sourceId)
    .put("source", book.source).put("category", book.category).put("intro", book.intro)
    .put("favoritedAtMillis", book.favoritedAtMillis).put("lastEpisodeTitle", book.lastEpisodeTitle)
    .put("lastListenedAtMillis", book.lastListenedAtMillis).put("lastEpisodeId", book.lastEpisodeId)
    .put("lastEpisodeSourcePageUrl", book.lastEpisodeSourcePageUrl)
    .put("lastPlaybackPositionMs", book.lastPlaybackPositionMs).put("lastPlaybackDurationMs", book.lastPlaybackDurationMs)

fun episodeFromJson(json: JSONObject): Episode = Episode(json.getInt("id"), json.getString("title"), json.text("sourcePageUrl"))

private fun books(array: JSONArray): List<BookSummary> = array.objects().map(::bookFromJson)

private fun episodes(array: JSONArray): List<Episode> = array.objects().map(::episodeFromJson)

/** The app's one catalog repository (home, rankings, listings, search, details, chapters, episodes, media). */
class CatalogRepository {
    @Volatile
    private var cachedHome: HomeData? = null
    private val mediaCache = ConcurrentHashMap<Int, ResolvedMedia>()

    /** Warms the home data; a failure leaves it to be fetched when the home asks. */
    suspend fun preload() {
        runCatching { cachedHome = fetchHome() }
    }

    suspend fun home(): HomeData = cachedHome ?: fetchHome().also { cachedHome = it }

    private suspend fun fetchHome(): HomeData {
        val json = JSONObject(httpGet("${audioApiBaseUrl()}/api/home"))
        val sections = json.getJSONArray("sections").objects().map {
            HomeSection(it.getString("key"), it.getString("label"), books(it.getJSONArray("books")))
        }
        return HomeData(books(json.getJSONArray("banners")), sections)
    }

    suspend fun ranking(tabId: String): List<BookSummary> =
        books(JSONArray(httpGet("${audioApiBaseUrl()}/api/rankings/${urlEncode(tabId)}")))

    /** Books under a category id, a ranking id or a home section key. */
    suspend fun listing(key: String?): List<BookSummary> =
        books(JSONArray(httpGet("${audioApiBaseUrl()}/api/books" + (key?.let { "?key=" + urlEncode(it) } ?: ""))))

    suspend fun search(keyword: String): List<BookSummary> =
        books(JSONArray(httpGet("${audioApiBaseUrl()}/api/search?q=${urlEncode(keyword)}")))

    suspend fun bookDetail(bookId: Int): BookDetail {
        val json = JSONObject(httpGet("${readingApiBaseUrl()}/api/books/$bookId"))
        return BookDetail(bookFromJson(json.getJSONObject("book")), episodes(json.getJSONArray("chapters")))
    }

    suspend fun chapterText(bookId: Int, chapterId: Int): String =
        JSONObject(httpGet("${readingApiBaseUrl()}/api/books/$bookId/chapters/$chapterId")).getString("text")

    /** A book's episodes; a book with a source URL (not a welfare book) lists them from its source. */
    suspend fun loadEpisodes(book: BookSummary): List<Episode> {
        val sourceUrl = book.sourceUrl
        if (!sourceUrl.isNullOrBlank() && !isWelfareReadingBook(book)) {
            return episodes(JSONObject(httpGet(sourceUrl)).getJSONArray("episodes"))
        }
        return episodes(JSONArray(httpGet("${audioApiBaseUrl()}/api/books/${book.id}/episodes")))
    }

    /** Where an episode's audio is; null when the server has none for that id. */
    suspend fun resolveMedia(episodeId: Int, allowCached: Boolean): ResolvedMedia? {
        if (allowCached) mediaCache[episodeId]?.let { return it }
        val json = try {
            JSONObject(httpGet("${audioApiBaseUrl()}/api/episodes/$episodeId/media"))
        } catch (e: HttpStatusException) {
            if (e.code == 404) return null else throw e
        }
        val headers = json.optJSONObject("headers")
        val media = ResolvedMedia(
            json.getString("url"),
            headers?.keys()?.asSequence()?.associateWith { headers.getString(it) } ?: emptyMap()
        )
        mediaCache[episodeId] = media
        return media
    }

    suspend fun discoverLinks(): List<DiscoverLink> =
        JSONArray(httpGet("${audioApiBaseUrl()}/api/discover")).objects().map { DiscoverLink(it.getString("title"), it.getString("url")) }

    /** The chapters of a welfare book, read from its source URL. */
    suspend fun sourceChapters(sourceUrl: String): List<ChapterText> =
        JSONObject(httpGet(sourceUrl)).getJSONArray("chapters").objects().map { ChapterText(it.getString("title"), it.getString("text")) }
}

/** Resolves an episode known only by its page URL (id 0) into one with an id. */
object EpisodeLoader {
    suspend fun load(book: BookSummary, episode: Episode): Episode {
        if (!hasPendingEpisodeUrl(book, episode)) return episode
        val url = "${audioApiBaseUrl()}/api/episodes/resolve?url=${urlEncode(episode.sourcePageUrl!!)}"
        return episodeFromJson(JSONObject(httpGet(url)))
    }
}

private fun preferences(name: String): SharedPreferences = appContext!!.getSharedPreferences(name, Context.MODE_PRIVATE)

/** Favourites and history, saved on the device. */
class ShelfStore {
    /** Either list: "library_favorites_v1" or "library_history_v1". */
    fun load(key: String): List<BookSummary> {
        val saved = preferences("library").getString(key, null) ?: return emptyList()
        return books(JSONArray(saved))
    }

    fun saveFavorites(list: List<BookSummary>) = save("library_favorites_v1", list)

    fun saveHistory(list: List<BookSummary>) = save("library_history_v1", list)

    private fun save(key: String, list: List<BookSummary>) {
        preferences("library").edit().putString(key, JSONArray(list.map(::bookToJson)).toString()).apply()
    }
}

/** Cover URLs of welfare books, keyed by their source URL's hash. */
class WelfareCoverCache {
    fun get(key: String): String? = preferences("welfare_covers").getString(key, null)

    fun put(key: String, value: String) {
        preferences("welfare_covers").edit().putString(key, value).apply()
    }
}

/** Stand-in for the app's account service: there is no sign-in, so there is never a signed-in account. */
class AccountStore {
    fun current(): String? = null

    companion object {
        val instance = AccountStore()
    }
}

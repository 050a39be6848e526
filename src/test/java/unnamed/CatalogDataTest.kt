package unnamed

import androidx.test.core.app.ApplicationProvider
import com.shnh.chengziqipao.BookSummary
import com.shnh.chengziqipao.Episode
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CatalogDataTest {
    private val repository = CatalogRepository()

    @Before
    fun setUp() {
        appContext = ApplicationProvider.getApplicationContext()
        TestCatalog.start()
    }

    @Test
    fun homeListingsAndSearchComeFromTheServer() = runBlocking {
        repository.preload()
        val home = repository.home()
        assertEquals(listOf("recommend", "hot", "new"), home.sections.map { it.key })
        assertEquals("深夜电台怪谈", home.banners.first().title)
        assertEquals(listOf("铁马冰河", "相声小段合集"), repository.listing(categoryIdMap["相声评书"]).map { it.title })
        assertEquals(listOf(101, 202, 103), repository.ranking(rankingTabs[1].id).map { it.id })
        assertEquals(listOf(101), repository.search("雾港 林知远").map { it.id })
        assertEquals(emptyList<BookSummary>(), repository.search("没有这本书"))
    }

    @Test
    fun readingDetailHasChaptersWithText() = runBlocking {
        val detail = repository.bookDetail(101)
        assertEquals("雾港旧案", detail.book.title)
        assertEquals(listOf("第一章 匿名信", "第二章 灯塔旧址", "第三章 底片"), detail.chapters.map { it.title })
        assertTrue(repository.chapterText(101, detail.chapters[1].id).startsWith("旧址上只剩下一圈水泥地基"))
    }

    @Test
    fun episodesResolveToPlayableMedia() = runBlocking {
        val book = repository.home().banners.first { it.id == 201 }
        val episodes = repository.loadEpisodes(book)
        assertEquals(4, episodes.size)
        val media = repository.resolveMedia(episodes[0].id, true)!!
        assertEquals("RIFF", String(URL(media.url).openStream().use { it.readBytes() }.copyOf(4)))
        assertNull(repository.resolveMedia(0, false))
        // A playlist book lists its episodes from its source with id 0; HomeCoroutine kind 9 gives them ids.
        val playlist = repository.home().banners.first { !it.sourceUrl.isNullOrBlank() }
        val pending = repository.loadEpisodes(playlist)[1]
        assertTrue(hasPendingEpisodeUrl(playlist, pending))
        val resolved = HomeCoroutine(playlist, pending, null, 9).invoke(null) as Episode
        assertEquals(Episode(40102, pending.title, pending.sourcePageUrl), resolved)
        assertTrue(repository.resolveMedia(resolved.id, true)!!.url.endsWith("/media/40102.wav"))
    }

    @Test
    fun shelfKeepsFavoritesAndHistoryAcrossNewInstances() {
        val welfare = BookSummary(301, "茶山小记", type = "reading", source = "welfare", sourceUrl = "http://localhost:18080/api/source/welfare-tea")
        val listened = BookSummary(
            201, "深夜电台怪谈", type = "audio", favoritedAtMillis = 5L, lastEpisodeTitle = "第2集 空房间", lastListenedAtMillis = 9L,
            lastEpisodeId = 20102, lastPlaybackPositionMs = 1200L, lastPlaybackDurationMs = 1500L
        )
        ShelfStore().saveFavorites(listOf(welfare, listened))
        ShelfStore().saveHistory(listOf(listened.copy(lastEpisodeSourcePageUrl = "p")))
        cacheWelfareCover(WelfareCoverCache(), welfare.copy(coverUrl = "http://localhost:18080/images/welfare-tea.png"))

        val favorites = loadFavoritesWithCovers(ShelfStore(), WelfareCoverCache())
        assertEquals(listOf(welfare.copy(coverUrl = "http://localhost:18080/images/welfare-tea.png"), listened), favorites)
        assertEquals(favorites, ShelfStore().load("library_favorites_v1"))
        assertEquals(listOf(listened.copy(lastEpisodeSourcePageUrl = "p")), loadHistoryWithCovers(ShelfStore(), WelfareCoverCache()))
    }
}

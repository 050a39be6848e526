/*
 * Checks that loading favourites gives a saved welfare favourite its cover from the welfare cover
 * cache. A non-welfare favourite passes through unchanged, and the list order is kept.
 */
package unnamed

import androidx.test.core.app.ApplicationProvider
import com.shnh.chengziqipao.BookSummary
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CatalogDataTest {
    @Test
    fun aWelfareFavouriteTakesItsCoverFromTheCoverCache() {
        appContext = ApplicationProvider.getApplicationContext()
        val welfare = BookSummary(301, "茶山小记", type = "reading", source = "welfare", sourceUrl = "${TestCatalog.BASE}/api/source/welfare-tea")
        val listened = BookSummary(201, "深夜电台怪谈", type = "audio")
        ShelfStore().saveFavorites(listOf(welfare, listened))
        // The cover is cached only after the favourites were saved without one, so the expected
        // URL can only come from the cache.
        cacheWelfareCover(WelfareCoverCache(), welfare.copy(coverUrl = "${TestCatalog.BASE}/images/welfare-tea.png"))
        val favorites = loadFavoritesWithCovers(ShelfStore(), WelfareCoverCache())
        assertEquals(listOf(welfare.copy(coverUrl = "${TestCatalog.BASE}/images/welfare-tea.png"), listened), favorites)
    }
}

/*
 * Exercises the home tabs in MainActivity, and the search and category pages mounted alone,
 * against TestCatalog. The RuleChain's before() runs before launch: it starts the server, sets
 * appContext and saves one favourite and two history entries, so the activity opens on a known
 * shelf. assertOnHome treats a single 发现 label as the bottom bar being shown. Each test taps
 * through a screen and checks what it shows, the stored shelf, a toast or the WebView's loaded
 * URL.
 */
package unnamed

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import com.shnh.chengziqipao.BookSummary
import com.shnh.chengziqipao.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeTabsTest {
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            TestCatalog.start()
            // Set before ShelfStore is used, so the seeding runs with the application context in
            // place.
            appContext = RuntimeEnvironment.getApplication()
            ShelfStore().saveFavorites(listOf(BookSummary(101, "雾港旧案", "林知远", "reading")))
            // History holds an audio book first, then a reading book with its last chapter; the
            // recent-reading test relies on both.
            ShelfStore().saveHistory(
                listOf(BookSummary(201, "深夜电台怪谈", type = "audio"), BookSummary(102, "长安食肆", type = "reading", lastEpisodeId = 2, lastEpisodeTitle = "第二章 胡商"))
            )
        }
    }).around(rule)

    private fun awaitText(text: String) =
        rule.waitUntil(30_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun assertOnHome(onHome: Boolean) = rule.onAllNodesWithText("发现").assertCountEquals(if (onHome) 1 else 0)

    @Test
    fun searchFindsByWordsAndSaysSoForNoHitAndForNoKeyword() {
        // Replaces the activity's content, so only the search page is on screen.
        rule.runOnUiThread { rule.activity.setContent { SearchPage(CatalogRepository(), {}, {}) } }
        val field = rule.onNode(hasSetTextAction())
        val searchButton = rule.onNode(hasText("搜索") and hasClickAction())
        field.performTextReplacement("雾港")
        searchButton.performClick()
        awaitText("雾港旧案")
        field.performTextReplacement("没有这本书")
        searchButton.performClick()
        awaitText("没有找到相关书籍")
        // Two spaces count as no keyword: the page asks for one instead of searching.
        field.performTextReplacement("  ")
        searchButton.performClick()
        rule.onNodeWithText("请输入关键词").assertExists()
    }

    @Test
    fun categoryListsTheBooksOfItsIdAndItsSearchEntryOpensSearch() {
        var searched = false
        // The flag flips only through the page's search callback.
        rule.runOnUiThread { rule.activity.setContent { CategoryTab(CatalogRepository(), { searched = true }, {}) } }
        rule.onNodeWithText("男频").performClick()
        awaitText("星河拾光")
        rule.onNodeWithText("搜索书名或作者").performClick()
        assertTrue(searched)
    }

    @Test
    fun aRankingTabShowsItsOwnListAndItsMoreRowOpensThatListing() {
        rule.onNodeWithText("书城").performClick()
        awaitText("历史文化")
        // The book is absent before the tab is chosen, so its later appearance shows the list
        // belongs to 历史文化.
        rule.onAllNodesWithText("铁马冰河").assertCountEquals(0)
        rule.onNodeWithText("历史文化").performClick()
        awaitText("铁马冰河")
        rule.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToNode(hasText("更多 ›"))
        rule.onAllNodesWithText("更多 ›").onFirst().performClick()
        // Opening the listing leaves home and hides the bottom bar; the listing keeps its tab
        // title.
        assertOnHome(false)
        awaitText("青瓷记")
        rule.onNodeWithText("历史文化").assertExists()
    }

    @Test
    fun theMenuOpensRecentReadingWhichReopensABookWhereItWasLeft() {
        rule.onNodeWithText("书城").performClick()
        rule.onNodeWithContentDescription("菜单").performClick()
        rule.onNodeWithText("最近阅读").performClick()
        // Only the reading book is listed; the seeded audio entry is left out of recent reading.
        rule.onAllNodesWithText("深夜电台怪谈").assertCountEquals(0)
        rule.onNodeWithText("长安食肆").performClick()
        rule.waitForIdle()
        val top = ShelfStore().load("library_history_v1").first()
        // Reopening moves 102 to the top of history with its last chapter title kept.
        assertEquals(102 to "第二章 胡商", top.id to top.lastEpisodeTitle)
    }

    @Test
    fun managingTheLibraryRemovesAFavouriteAndHidesTheBottomBarMeanwhile() {
        rule.onNodeWithText("书架").performClick()
        rule.onNodeWithText("管理").performClick()
        assertOnHome(false)
        rule.onNodeWithText("雾港旧案").performClick()
        // In manage mode, a tap on the only favourite removes it at once and empties the shelf.
        rule.onNodeWithText("书架还是空的").assertExists()
        assertEquals("已移出书架", ShadowToast.getTextOfLatestToast())
        assertTrue(ShelfStore().load("library_favorites_v1").isEmpty())
        rule.onNodeWithText("完成").performClick()
        // 完成 ends manage mode and brings the bottom bar back.
        assertOnHome(true)
    }

    @Test
    fun discoverLinkOpensTheWebPageAndBackReturnsHome() {
        rule.onNodeWithText("发现").performClick()
        awaitText("听书指南")
        rule.onNodeWithText("听书指南").performClick()
        rule.waitForIdle()
        val web = findWebView(rule.activity.window.decorView)!!
        // The WebView is an Android view, not a compose node. The test finds it in the window's
        // view tree and reads its URL from Robolectric's shadow.
        assertEquals("${TestCatalog.BASE}/pages/discover-guide.html", shadowOf(web).lastLoadedUrl)
        rule.onNodeWithContentDescription("返回").performClick()
        assertOnHome(true)
    }

    /**
     * Searches the view tree depth-first and returns the first WebView it meets, or null.
     */
    private fun findWebView(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findWebView(group.getChildAt(it)) } }
}

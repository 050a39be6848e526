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
import androidx.compose.ui.test.hasSetTextAction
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
            appContext = RuntimeEnvironment.getApplication()
            ShelfStore().saveFavorites(listOf(BookSummary(101, "雾港旧案", "林知远", "reading")))
            ShelfStore().saveHistory(
                listOf(BookSummary(301, "夜航电台", type = "audio"), BookSummary(102, "长安食肆", type = "reading", lastEpisodeId = 2, lastEpisodeTitle = "第二章 胡商"))
            )
        }
    }).around(rule)

    private fun awaitText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun assertOnHome(onHome: Boolean) = rule.onAllNodesWithText("发现").assertCountEquals(if (onHome) 1 else 0)

    @Test
    fun bookstoreShowsServerBooksAndOpensOneInItsDetail() {
        rule.onNodeWithText("书城").performClick()
        awaitText("雾港旧案")
        rule.onAllNodesWithText("雾港旧案").onFirst().performClick()
        rule.waitForIdle()
        assertOnHome(false)
    }

    @Test
    fun searchFindsByWordsAndSaysSoForNoHitAndForNoKeyword() {
        rule.runOnUiThread { rule.activity.setContent { SearchPage(CatalogRepository(), {}, {}) } }
        val field = rule.onNode(hasSetTextAction())
        field.performTextReplacement("雾港")
        rule.onNodeWithText("搜索").performClick()
        awaitText("雾港旧案")
        field.performTextReplacement("没有这本书")
        rule.onNodeWithText("搜索").performClick()
        awaitText("没有找到相关书籍")
        field.performTextReplacement("  ")
        rule.onNodeWithText("搜索").performClick()
        rule.onNodeWithText("请输入关键词").assertExists()
    }

    @Test
    fun managingTheLibraryRemovesAFavouriteAndHidesTheBottomBarMeanwhile() {
        rule.onNodeWithText("书架").performClick()
        rule.onNodeWithText("管理").performClick()
        assertOnHome(false)
        rule.onNodeWithText("雾港旧案").performClick()
        rule.onNodeWithText("书架还是空的").assertExists()
        assertEquals("已移出书架", ShadowToast.getTextOfLatestToast())
        assertTrue(ShelfStore().load("library_favorites_v1").isEmpty())
        rule.onNodeWithText("完成").performClick()
        assertOnHome(true)
    }

    @Test
    fun discoverLinkOpensTheWebPageAndBackReturnsHome() {
        rule.onNodeWithText("发现").performClick()
        awaitText("TODO")
        rule.onNodeWithText("TODO").performClick()
        rule.waitForIdle()
        val web = findWebView(rule.activity.window.decorView)!!
        assertEquals("${TestCatalog.BASE}/pages/TODO.html", shadowOf(web).lastLoadedUrl)
        rule.onNodeWithContentDescription("返回").performClick()
        assertOnHome(true)
    }

    private fun findWebView(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findWebView(group.getChildAt(it)) } }
}

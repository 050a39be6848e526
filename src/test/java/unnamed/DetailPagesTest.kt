/*
 * Opens detail pages in MainActivity against the local TestCatalog server. It checks chapter and
 * episode lists, the favourite toggle, and that locked items raise a dialog. The RuleChain starts
 * the server before the compose rule launches the activity. openFromBookstore waits for both the
 * home and the rankings to load before tapping a title, and favoriteIds reads the stored
 * favourites directly.
 */
package unnamed

import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.shnh.chengziqipao.Episode
import com.shnh.chengziqipao.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DetailPagesTest {
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() = TestCatalog.start()
    }).around(rule)

    private fun awaitText(text: String) =
        rule.waitUntil(30_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun openFromBookstore(title: String) {
        rule.onNodeWithText("书城").performClick()
        awaitText(title)
        // The rankings (their audio rows carry 听书) load apart from the home and push its sections down.
        awaitText("听书")
        // The title can appear in more than one section, so the first match is tapped.
        rule.onAllNodesWithText(title).onFirst().performClick()
    }

    /**
     * Reads the persisted list by its key, so the assertions check the store and not only the
     * button label.
     */
    private fun favoriteIds() = ShelfStore().load("library_favorites_v1").map { it.id }

    @Test
    fun aReadingBookShowsItsChaptersAndAChapterGoesThroughTheAdGate() {
        openFromBookstore("雾港旧案")
        awaitText("第一章 匿名信")
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("第三章 底片"))
        // Checked before the tap, so the dialog that follows can only come from the chapter
        // itself.
        rule.onNode(isDialog()).assertDoesNotExist()
        rule.onNodeWithText("第三章 底片").performClick()
        rule.onNode(isDialog()).assertExists()
    }

    @Test
    fun theFavouriteButtonAddsThenRemovesTheBook() {
        openFromBookstore("雾港旧案")
        awaitText("第一章 匿名信")
        rule.onNodeWithText("收藏").performClick()
        rule.onNodeWithText("已收藏").assertExists()
        // The store holds exactly this one id after the first tap and none after the second.
        assertEquals(listOf(101), favoriteIds())
        rule.onNodeWithText("已收藏").performClick()
        rule.onNodeWithText("收藏").assertExists()
        assertEquals(emptyList<Int>(), favoriteIds())
    }

    @Test
    fun anAudioBookListsItsEpisodesAndListenGoesThroughTheAdGate() {
        openFromBookstore("深夜电台怪谈")
        awaitText("第1集 零点来电")
        val list = rule.onNode(hasScrollAction())
        list.performScrollToNode(hasText("第4集 最后一位听众"))
        // Scrolled twice: first to the last episode, then to the listen button.
        list.performScrollToNode(hasText("开始收听"))
        rule.onNode(isDialog()).assertDoesNotExist()
        rule.onNodeWithText("开始收听").performClick()
        rule.onNode(isDialog()).assertExists()
    }

    @Test
    fun anAudioBookWithASourceOpensAsAPlaylistWhoseEpisodesGoThroughTheAdGate() {
        openFromBookstore("城市夜听")
        awaitText("天桥上的风")
        rule.onNodeWithText("选集 · 共3集").assertExists()
        rule.onNodeWithText("末班地铁").performClick()
        // Any dialog counts; the test waits up to 30 seconds for one to appear.
        rule.waitUntil(30_000) { rule.onAllNodes(isDialog()).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aPlaylistEpisodeKnownOnlyByItsPageIsResolvedBeforeItPlays() {
        // Book 401 is taken from the home banners and shown alone in BookInfoPage. Its
        // onPlayEpisode records each call instead of playing.
        val book = runBlocking { CatalogRepository().home().banners.first { it.id == 401 } }
        val played = mutableListOf<Triple<List<Episode>, Int, Boolean>>()
        rule.runOnUiThread {
            rule.activity.setContent { BookInfoPage(book, {}, onPlayEpisode = { list, i, ad -> played += Triple(list, i, ad) }) }
        }
        awaitText("便利店的灯")
        rule.onNodeWithText("便利店的灯").performClick()
        rule.waitUntil(30_000) { played.isNotEmpty() }
        val (list, index, requireAd) = played.single()
        // Exactly one play call is expected. The tapped entry, at index 1, carries id 40102 once
        // resolved, its neighbours keep id 0, and an ad is required.
        assertEquals(listOf(0, 40102, 0), list.map { it.id })
        assertEquals(1 to true, index to requireAd)
    }
}

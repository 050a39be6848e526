/*
 * Drives the accelerator tab's flash-pack popup in MainActivity against TestCatalog. It covers the
 * default node on a first start, a reader unlocked by connecting a node, and the delayed close
 * button. The server starts once for the whole class. Each test swaps in an image loader that can
 * decode under Robolectric. nextStart waits for a cached flash-pack config, then recreates the
 * activity so the next start reads it.
 */
package unnamed

import android.content.Context
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.imageDecoderEnabled
import com.shnh.chengziqipao.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FlashPackTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    companion object {
        @JvmStatic
        @BeforeClass
        fun server() = TestCatalog.start()
    }

    /** Robolectric's ImageDecoder can't decode without native graphics; coil's BitmapFactory path can. */
    @Before
    fun images() {
        SingletonImageLoader.setUnsafe(ImageLoader.Builder(rule.activity).imageDecoderEnabled(false).build())
    }

    private fun count(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size

    /** A new user's first start stores the server's flash-pack config; the next start uses it. */
    private fun nextStart() {
        val prefs = rule.activity.getSharedPreferences("welfare_config_cache", Context.MODE_PRIVATE)
        // Polls the welfare_config_cache preferences; recreate runs only once the key holds text,
        // so the restarted activity finds a cached config.
        rule.waitUntil(30_000) { prefs.getString("flash_pack_config", null) != null }
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("加速").performClick()
        rule.waitForIdle()
    }

    /** The popup's confirm is its image button, clickable once the button image has loaded. */
    private fun confirmPopup() {
        rule.waitUntil(30_000) {
            // Waits for exactly one node with the text and a nonzero height; zero height means the
            // button image hasn't loaded.
            rule.onAllNodesWithText("立即连接").fetchSemanticsNodes().singleOrNull()?.let { it.size.height > 0 } == true
        }
        rule.onNodeWithText("立即连接").performClick()
    }

    private fun openRecentBook() {
        rule.onNodeWithText("书架").performClick()
        rule.onNodeWithText("最近阅读").performClick()
        rule.onNodeWithText("雾港旧案").performClick()
        rule.waitForIdle()
    }

    @Test
    fun aFirstStartsNodeDialogShowsTheDefaultWordsAndItsButtonCanBePressed() {
        // Nothing is cached yet: the node is PopupState's default one, which has no address.
        rule.onNodeWithText("加速").performClick()
        rule.onNodeWithText("点击加速").performClick()
        rule.onNode(hasText("加速节点") and hasAnyAncestor(isDialog())).assertExists()
        rule.onNodeWithText("立即连接").performClick()
        // The dialog closes asynchronously, so the test waits for every dialog to go before
        // checking that the status reads 未连接.
        rule.waitUntil(30_000) { rule.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("未连接").assertExists()
    }

    @Test
    fun theNodeConnectUnlocksTheReaderThatRaisedTheFlashPrompt() {
        val book = runBlocking { CatalogRepository().bookDetail(101).book }
        // Book 101's detail is saved as reading history, so the shelf's recent list has it after
        // the restart.
        ShelfStore().saveHistory(listOf(book))
        nextStart()
        // Locked: the reader raises the flash prompt, whose confirm leads to the accelerator tab.
        openRecentBook()
        rule.onAllNodes(isDialog()).assertCountEquals(1)
        confirmPopup()
        rule.onNodeWithText("点击加速").performClick()
        rule.waitForIdle()
        // After the reader's prompt is confirmed, tapping 点击加速 leaves exactly one dialog, and its
        // confirm connects the node.
        rule.onAllNodes(isDialog()).assertCountEquals(1)
        confirmPopup()
        rule.waitUntil(30_000) { count("已加速") == 1 }
        rule.onNodeWithText("已连接 本地加速节点", substring = true).assertExists()
        rule.onAllNodes(isDialog()).assertCountEquals(0)
        // Unlocked: the same book now opens its reader, and no prompt comes up.
        openRecentBook()
        rule.onAllNodes(isDialog()).assertCountEquals(0)
        // No 最近阅读 node left means the shelf screen has given way to the opened book.
        rule.onAllNodesWithText("最近阅读").assertCountEquals(0)
    }

    @Test
    fun thePopupCloseButtonAppearsOnlyAfterItsSeconds() {
        nextStart()
        // With auto-advance off, time moves only by the explicit advances below.
        rule.mainClock.autoAdvance = false
        rule.onNodeWithText("点击加速").performClick()
        rule.mainClock.advanceTimeByFrame()
        rule.onNodeWithText("本地加速节点").assertExists()
        // The close mark is still absent 2.8 s after the popup opens and present by 3.1 s.
        rule.mainClock.advanceTimeBy(2_800)
        rule.onAllNodesWithText("✕").assertCountEquals(0)
        rule.mainClock.advanceTimeBy(300)
        rule.onNodeWithText("✕").performClick()
        rule.mainClock.advanceTimeByFrame()
        rule.onAllNodes(isDialog()).assertCountEquals(0)
    }
}

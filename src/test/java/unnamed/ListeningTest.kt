/*
 * Drives the audio-book flow end to end against the catalog stub server. From the bookstore tab it
 * opens a title's detail, presses a listen button, clears the ad gate and then follows the shared
 * player. The test clocks do not move by themselves, so run advances Compose's clock and the
 * system clock together and sleeps briefly for server I/O. until repeats run under a real-time
 * limit. A player listener records each media item's file name as tracks change, so tests can
 * check the order of episodes, the saved shelf progress and the error shown for media the server
 * cannot serve.
 */
package unnamed

import android.content.DialogInterface
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import com.shnh.chengziqipao.MainActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class ListeningTest {
    companion object {
        /**
         * Runs once before the rule launches the activity for the first test, so the home screen's
         * first loads already reach the server.
         */
        @JvmStatic
        @BeforeClass
        fun server() = TestCatalog.start()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /** Lets the app run for [ms]: Compose's clock, the system clock ExoPlayer reads, and real time for I/O. */
    private fun run(ms: Long) = repeat((ms / 100).toInt()) {
        // Steps are whole 100 ms units: ms = 250 gives two steps, 200 ms, and anything under 100
        // gives none.
        rule.mainClock.advanceTimeBy(100)
        ShadowSystemClock.advanceBy(Duration.ofMillis(100))
        // Each 10 ms of real sleep gives the server and the player's loaders time to run while the
        // advanced clocks stand still.
        Thread.sleep(10)
        // Idling after each step lets recompositions and posted main-thread work finish before the
        // clocks move again.
        rule.waitForIdle()
    }

    /** Runs the app until [done], for up to 30 s of real time (the stub server and ExoPlayer's loads run in it). */
    private fun until(done: () -> Boolean) {
        // The limit is measured in real time, not the advanced clocks, because each step of run
        // costs only about 10 ms of real time plus idling.
        val end = System.nanoTime() + 30_000_000_000L
        while (!done() && System.nanoTime() < end) run(100)
        // done is checked once more, so a condition met on the final step still passes.
        assertTrue("timed out", done())
    }

    /**
     * Fetching all matches keeps this a yes/no check that never throws on zero or several nodes.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun open(title: String, action: String) {
        rule.onNodeWithText("书城").performClick()
        // The rankings (their audio rows carry 听书) load apart from the home and push its sections down.
        until { shown(title) && shown("听书") }
        // onFirst is used because a title may appear in more than one section.
        rule.onAllNodesWithText(title).onFirst().performClick()
        until { shown(action) }
        rule.onNodeWithText(action).performClick()
        // assertIsEnabled throws while the ad button is missing or disabled; runCatching turns
        // that into a boolean for until to poll.
        until { runCatching { rule.onNodeWithText("看广告").assertIsEnabled() }.isSuccess }
    }

    /** Opens [title]'s detail from the bookstore, presses [action], confirms the ad gate and closes the ad. */
    private fun listen(title: String, action: String) {
        open(title, action)
        rule.onNodeWithText("看广告").performClick()
        // One step lets the ad's dialog come up before the latest dialog is read.
        run(100)
        val ad = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(ad.isShowing)
        // Pressing the positive button closes the ad; the following step lets the app react before
        // the caller continues.
        ad.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        run(100)
    }

    /**
     * The media each track played, in order. Under Robolectric a track plays out at once, so the tests
     * follow the order of the tracks rather than their timing.
     */
    private fun recordPlayed(): List<String> = mutableListOf<String>().also { played ->
        activeAudioPlayer!!.player!!.addListener(object : Player.Listener {
            // The tests call recordPlayed before listen, so activeAudioPlayer and its player must
            // already exist then. The listener therefore sees the very first transition.
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                // Only the last path segment is kept, e.g. a URI ending in /20101.wav becomes
                // 20101.wav. Items without a local configuration are skipped.
                mediaItem?.localConfiguration?.uri?.let { played += it.toString().substringAfterLast('/') }
            }
        })
    }

    @Test
    fun listenPlaysTheBookFromItsFirstEpisodeOnAndLeavingSavesProgress() {
        val played = recordPlayed()
        listen("深夜电台怪谈", "开始收听")
        // Each ended track moves on to the next episode, until the book's last one has ended.
        val player = activeAudioPlayer!!.player!!
        // Waiting for both the last file and STATE_ENDED makes sure the final track ran out, not
        // merely started.
        until { played.lastOrNull() == "20104.wav" && player.playbackState == Player.STATE_ENDED }
        assertEquals(listOf("20101.wav", "20102.wav", "20103.wav", "20104.wav"), played)
        rule.onNodeWithText("返回").performClick()
        rule.waitForIdle()
        // A fresh ShelfStore reads what leaving the player wrote; the newest history entry must be
        // this book.
        val saved = ShelfStore().load("library_history_v1").first()
        // Book 201 and episode 20104 are compared as one pair, so a failure shows both values.
        assertEquals(201 to 20104, saved.id to saved.lastEpisodeId)
        // The !! fails if no position was stored, and the position must be past zero.
        assertTrue(saved.lastPlaybackPositionMs!! > 0L)
        // Home's mini player shows the episode.
        assertTrue(shown("第4集 最后一位听众"))
    }

    @Test
    fun mediaTheServerCannotGiveShowsThePlayersError() {
        // This book's button reads 听书; the test expects the player's error text and a retry button
        // instead of playback.
        listen("雾港旧案", "听书")
        until { shown("音频播放失败，请尝试重新播放") }
        rule.onNodeWithText("重试").assertExists()
    }

    @Test
    fun everyEpisodeOfAPlaylistPlaysAndAPickInThePlayerPlaysIt() {
        val played = recordPlayed()
        listen("城市夜听", "播放全部")
        // Only the first episode was resolved by the playlist page; the others are resolved as they play.
        val player = activeAudioPlayer!!.player!!
        // Three transitions plus an ended state mean each episode was resolved and played in turn.
        until { played.size == 3 && player.playbackState == Player.STATE_ENDED }
        assertEquals(listOf("40101.wav", "40102.wav", "40103.wav"), played)
        assertTrue(!shown("音频播放失败，请尝试重新播放"))
        val pick = hasText("天桥上的风") and hasClickAction()
        // The episode row may lie below the fold, so the scrollable node is scrolled until the
        // clickable row with that title is composed.
        rule.onNode(hasScrollAction()).performScrollToNode(pick)
        rule.onNode(pick).performClick()
        // Picking the row adds a fourth transition. Its file, 40103.wav, shows that the row is the
        // third episode.
        until { played.size == 4 }
        assertEquals("40103.wav", played.last())
        assertTrue(!shown("音频播放失败，请尝试重新播放"))
    }

    @Test
    fun aDismissedPlaylistAdIsNotReplayedByTheNextListen() {
        // open stops at the enabled ad button; the playlist's gate is then cancelled instead of
        // watched.
        open("城市夜听", "播放全部")
        rule.onNodeWithText("取消").performClick()
        // This 返回 is matched by content description, unlike the text button used in the first
        // test.
        rule.onNodeWithContentDescription("返回").performClick()
        val played = recordPlayed()
        listen("深夜电台怪谈", "开始收听")
        until { played.isNotEmpty() }
        // The first item played is the new book's first episode, so the cancelled playlist ad left
        // no pending playback behind.
        assertEquals("20101.wav", played.first())
    }
}

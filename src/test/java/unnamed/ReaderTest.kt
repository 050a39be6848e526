/*
 * Tests the chapter reader and the welfare-source reader against the stub server, mostly through
 * their Android views rather than Compose nodes. Helpers walk the window's view tree to find views
 * by text, tag or type, run clicks on the UI thread and wait for Compose to settle. They also
 * inject down/up touches at a fraction of a page's width. A page's output is read by drawing it
 * into a bitmap-backed canvas whose Robolectric shadow records each text and rect with its
 * position and paint. That record lets tests measure line gaps, header positions during a turn and
 * the background colour. Most tests replace the activity's compose content with a reader directly.
 */
package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.imageDecoderEnabled
import com.shnh.chengziqipao.BookSummary
import com.shnh.chengziqipao.MainActivity
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCanvas
import org.robolectric.shadows.ShadowTextToSpeech

/** Waits on the in-process stub server allow for a slow CI machine. */
private const val WAIT = 30_000L

/** The readers against the stub server: through AppScaffold once unlocked, then as AppScaffold calls them. */
@RunWith(RobolectricTestRunner::class)
class ReaderTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Before
    fun setUp() {
        // Runs after the rule has launched the activity, so the activity's very first requests may
        // happen before this call.
        TestCatalog.start()
        // Robolectric's ImageDecoder can't decode without native graphics; coil's BitmapFactory path can.
        SingletonImageLoader.setUnsafe(ImageLoader.Builder(rule.activity).imageDecoderEnabled(false).build())
    }

    /**
     * Depth-first with the parent before its children, in child order; find returns the first
     * match in this order.
     */
    private fun views(v: View = rule.activity.window.decorView): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * first throws when nothing matches, failing the test at once instead of waiting.
     */
    private inline fun <reified T : View> find(crossinline match: (T) -> Boolean = { true }): T =
        views().filterIsInstance<T>().first { match(it) }

    /** Runs a view action, then lets Compose take in the states it wrote. */
    private fun act(action: () -> Unit) {
        // runOnUiThread blocks until the action has run on the UI thread, where views must be
        // touched.
        rule.runOnUiThread(action)
        rule.waitForIdle()
    }

    /**
     * Requiring isClickable skips plain labels that show the same text as a button.
     */
    private fun click(label: String) = act { find<TextView> { it.text == label && it.isClickable }.performClick() }

    private fun touch(page: ReaderPageView, xFraction: Float) {
        // Down and up share one time stamp, so the pair reads as a tap. It lands at xFraction of
        // the width and at mid-height: 0.1 near the left, 0.9 near the right, 0.5 in the middle.
        val t = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            page.dispatchTouchEvent(MotionEvent.obtain(t, t, action, page.width * xFraction, page.height / 2f, 0))
        }
    }

    private fun tap(page: ReaderPageView, xFraction: Float) = act { touch(page, xFraction) }

    /** The texts a view draws now, where it draws them (Robolectric's canvas records them). */
    private fun drawn(view: View): ShadowCanvas {
        // maxOf(1, …) keeps the bitmap valid before layout, when the view is still 0×0 and
        // createBitmap would refuse the size.
        val canvas = Canvas(Bitmap.createBitmap(maxOf(1, view.width), maxOf(1, view.height), Bitmap.Config.ARGB_8888))
        view.draw(canvas)
        return shadowOf(canvas)
    }

    /**
     * Gives the draw events in the order drawn, each with its text and x, y.
     */
    private fun texts(view: View) = drawn(view).let { c -> (0 until c.textHistoryCount).map { c.getDrawnTextEvent(it) } }

    private fun waitForText(text: String): ReaderPageView {
        // Every ReaderPageView is redrawn on each poll, so the wait ends on the first poll whose
        // drawing contains the text.
        rule.waitUntil(WAIT) { views().any { it is ReaderPageView && texts(it).any { e -> e.text.contains(text) } } }
        // Returns the first ReaderPageView in tree order.
        return find()
    }

    /** How far apart the page draws its lines: the font's size times the line spacing. */
    private fun lineGap(page: ReaderPageView) =
        texts(page).filter { !it.text.startsWith("‹ ") && !it.text.matches(Regex("\\d+/\\d+")) }.let { it[1].y - it[0].y }

    /** Shows a reader in MainActivity's compose view in place of AppScaffold, which locks it. */
    private fun show(content: @Composable () -> Unit) {
        // Replaces the content of the first ComposeView in the tree, so the reader runs without
        // the scaffold's routes.
        rule.runOnUiThread { find<ComposeView>().setContent(content) }
    }

    private fun read(
        expect: String = "清晨的港口还没有散雾", episodeId: Int? = null, onToggleFavorite: (BookSummary) -> Unit = {}
    ): ReaderPageView {
        // Opens book 101 at episodeId, or at the reader's default chapter when it is null. expect
        // is text that chapter must draw.
        show { ReaderPage(CatalogRepository(), BookSummary(101, "雾港旧案"), episodeId, {}, {}, false, onToggleFavorite) }
        return waitForText(expect)
    }

    private fun confirmPopup() {
        rule.waitUntil(WAIT) {
            // singleOrNull plus a nonzero height waits for exactly one measured 立即连接 button, so
            // the click cannot hit a duplicate or an unlaid node.
            rule.onAllNodesWithText("立即连接").fetchSemanticsNodes().singleOrNull()?.let { it.size.height > 0 } == true
        }
        rule.onNodeWithText("立即连接").performClick()
    }

    @Test
    fun afterUnlockingBothReadersShowTheirTextAndTheHistoryButtonOpensRecent() {
        // The welfare favourite uses its URL's hashCode as its id, the same id the last test
        // expects for a shelved welfare book.
        val welfare = "${TestCatalog.BASE}/api/source/welfare-tea"
        val inn = BookSummary(102, "长安食肆", type = "reading", lastEpisodeId = 10202)
        // Seeds two favourites and one history entry before the app is recreated below.
        ShelfStore().saveFavorites(listOf(BookSummary(welfare.hashCode(), "茶山小记", type = "reading", source = "welfare", sourceUrl = welfare), inn))
        ShelfStore().saveHistory(listOf(inn))
        // A new user's first start stores the flash-pack config; the accelerator connects on the next.
        val prefs = rule.activity.getSharedPreferences("welfare_config_cache", Context.MODE_PRIVATE)
        // Polled because the config arrives asynchronously from the server; recreating before it
        // is stored would give a first start again.
        rule.waitUntil(WAIT) { prefs.getString("flash_pack_config", null) != null }
        // recreate gives the second start within the same test.
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("加速").performClick()
        rule.onNodeWithText("点击加速").performClick()
        confirmPopup()
        // 已加速 appears only once connecting has finished; the shelf is used after that.
        rule.waitUntil(WAIT) { rule.onAllNodesWithText("已加速").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("书架").performClick()
        rule.onNodeWithText("茶山小记").performClick()
        // The first chapter is fetched straight from the repository so the test knows text the
        // reader must draw. Its first 10 characters are matched.
        val first = runBlocking { CatalogRepository().sourceChapters(welfare) }.first()
        // Taken off the shelf in the reader; opening the other favourite then saves the favourites without it.
        tap(waitForText(first.text.take(10)), 0.5f)
        // 已在书架 removes the welfare book from the favourites.
        click("已在书架")
        rule.onNodeWithText("历史").performClick()
        rule.onNodeWithText("长安食肆").performClick()
        waitForText("入秋以后")
        // Only 102 remains: the removal was saved, and opening the other book from history did not
        // bring the welfare book back.
        assertEquals(listOf(102), ShelfStore().load("library_favorites_v1").map { it.id })
    }

    @Test
    fun openingAChapterShowsItsTextAndTheShelfButtonTogglesTheFavourite() {
        // chapters[1] is the second chapter; the reader opens it by id, and the wait is for its
        // text, not the first chapter's.
        val second = runBlocking { CatalogRepository().bookDetail(101) }.chapters[1]
        val toggled = mutableListOf<Int>()
        read("旧址上只剩下一圈水泥地基", second.id) { toggled += it.id }
        // The loading label stays in the tree but is hidden once text is drawn.
        assertEquals(View.GONE, find<TextView> { it.text == "加载中..." }.visibility)
        click("加书架")
        // The callback received book 101 exactly once.
        assertEquals(listOf(101), toggled)
        // find throws unless the button now reads 已收藏, so its label follows the toggle.
        find<TextView> { it.text == "已收藏" }
    }

    @Test
    fun fontSizeAndLineSpacingStep() {
        val page = read()
        // The base gap at default settings: the font's size times the line spacing, e.g. 18 × 1.5
        // = 27. lineGap drops headers starting with ‹ and counters like 3/12, then takes the y
        // difference of the first two body lines.
        val gap = lineGap(page)
        click("A+")
        // A+ raises the size by one, from 18 to 19 per the label checked next, so the gap scales
        // by 19/18.
        assertEquals(gap * 19 / 18, lineGap(page), 0.01f)
        find<TextView> { it.text == "19" }
        click("A-")
        click("A-")
        // Two A- steps from 19 give 17, so the gap becomes gap × 17/18.
        assertEquals(gap * 17 / 18, lineGap(page), 0.01f)
        click("+")
        // + raises the spacing by 0.1, from 1.5 to 1.6, at size 17.
        assertEquals(gap * 17 / 18 * 1.6f / 1.5f, lineGap(page), 0.01f)
        click("-")
        click("-")
        // Two - steps give 1.4; the 0.01 tolerance absorbs float rounding in the drawn y values.
        assertEquals(gap * 17 / 18 * 1.4f / 1.5f, lineGap(page), 0.01f)
    }

    @Test
    fun aColourRecoloursThePageAndMovesTheCheckMark() {
        val page = read()
        // Each colour swatch is a FrameLayout tagged with its colour int, and its child at index 1
        // is the check mark.
        fun mark(color: Int) = find<FrameLayout> { it.tag == color }.getChildAt(1).visibility
        assertEquals(View.VISIBLE, mark(-921103))
        rule.runOnUiThread { find<FrameLayout> { it.tag == -10072246 }.performClick() }
        // The first rect the page draws is its background, painted in the chosen colour.
        assertEquals(-10072246, drawn(page).getDrawnRect(0).paint.color)
        assertEquals(View.VISIBLE, mark(-10072246))
        assertEquals(View.INVISIBLE, mark(-921103))
        // Tags 4 and 5 are the page-turn modes used in the next test; choosing 5 must select it
        // and leave 4 unselected.
        rule.runOnUiThread { find<TextView> { it.tag == 5 }.performClick() }
        assertTrue(find<TextView> { it.tag == 5 }.isSelected)
        assertTrue(!find<TextView> { it.tag == 4 }.isSelected)
    }

    @Test
    fun theTableOfContentsOpensAndAPickLoadsTheChapterThatTheRecentPageNamesAndReopens() {
        // As opening the first chapter from the detail page leaves it, with an episode id from listening.
        ShelfStore().saveHistory(listOf(BookSummary(101, "雾港旧案", type = "reading", lastEpisodeTitle = "第一章 匿名信", lastEpisodeId = 10101)))
        // Opens the default chapter, which the history entry above names as the first.
        read()
        // 目录 opens the table-of-contents drawer at the end edge.
        click("目录")
        val drawer = find<DrawerLayout>()
        // Robolectric draws no frames: let the slide's time pass, then run its settle step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // computeScroll runs the drawer's settle step once the time has passed, finishing the
        // open.
        rule.runOnUiThread { drawer.computeScroll() }
        rule.waitForIdle()
        assertTrue(drawer.isDrawerOpen(GravityCompat.END))
        // Position 2 is the third chapter, 第三章 底片, whose text the next line waits for.
        act { find<ListView>().performItemClick(null, 2, 0) }
        waitForText("冲洗出来的照片上")
        // The recent page's pick opens the reader, as AppScaffold's RecentRoute does.
        val opened = mutableStateOf<Pair<BookSummary, Int?>?>(null)
        show {
            // While opened is null the recent page shows. Its pick stores the book and episode id,
            // which recomposes into the reader.
            val (book, episodeId) = opened.value ?: return@show RecentPage({}) { book, episode, _ -> opened.value = book to episode?.id }
            ReaderPage(CatalogRepository(), book, episodeId, {}, {}, false, {})
        }
        // The recent entry now names chapter three instead of the 第一章 seeded above, so loading the
        // pick saved the progress.
        rule.onNodeWithText("读到：第三章 底片").performClick()
        waitForText("冲洗出来的照片上")
    }

    @Test
    fun tapsTurnAcrossChaptersAndTheMiddleShowsTheBars() {
        val page = read()
        // The top bar is the 返回 label's parent; the bottom bar is four levels above A+.
        val bars = listOf(find<TextView> { it.text == "返回" }.parent as View, find<TextView> { it.text == "A+" }.parent.parent.parent.parent as View)
        // 0.9 lies in the right part and turns forward into the second chapter; 0.1 turns back.
        tap(page, 0.9f)
        waitForText("旧址上只剩下一圈水泥地基")
        tap(page, 0.1f)
        waitForText("清晨的港口还没有散雾")
        // Page turns leave both bars hidden.
        assertEquals(listOf(View.GONE, View.GONE), bars.map { it.visibility })
        tap(page, 0.5f)
        // Only a tap in the middle shows them.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), bars.map { it.visibility })
    }

    @Test
    @Config(qualifiers = "h160dp") // a page too low for the first chapter, so taps turn within it
    fun aTapsTurnMovesThePagesTheWayTheChosenModeSays() {
        val page = read()
        /** Where the two pages' headers (the chapter title) stand as the turn of a tap at [x] begins. */
        fun turning(mode: Int, x: Float): List<Pair<Float, Float>> {
            // Selects the mode's button, then starts a tap without idling, so the turn is caught
            // in progress.
            act { find<TextView> { it.tag == mode }.performClick() }
            // No wait for idle after the tap: that would run the turn to its end.
            rule.runOnUiThread { touch(page, x) }
            // Headers start with ‹; mid-turn the old and new pages each draw one, giving two
            // positions.
            return texts(page).filter { it.text.startsWith("‹ ") }.map { it.x to it.y }
        }
        // 平移: side by side at one height.
        val (slideFrom, slideTo) = turning(4, 0.9f)
        // 平移 keeps both headers at one y and different x.
        assertEquals(slideFrom.second, slideTo.second)
        assertTrue(slideFrom.first != slideTo.first)
        // Lets the first turn finish before the second mode is chosen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // 滚动, turning back: one above the other.
        val (scrollFrom, scrollTo) = turning(5, 0.1f)
        // 滚动 keeps x and separates the headers in y.
        assertEquals(scrollFrom.first, scrollTo.first)
        assertTrue(scrollFrom.second != scrollTo.second)
    }

    @Test
    fun listenSpeaksFromThePageAndClosingTheReaderEndsSpeechAndBrightness() {
        val page = read()
        click("听书")
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Robolectric never reports the engine as ready by itself, so the test calls the init
        // listener with SUCCESS; speaking starts only then.
        act { tts.onInitListener.onInit(TextToSpeech.SUCCESS) }
        // The spoken text must equal exactly the text of the page shown.
        assertEquals(page.textFromPage, tts.lastSpokenText)
        act { find<SeekBar>().progress = 51 }
        assertEquals(0.2f, rule.activity.window.attributes.screenBrightness)
        // Emptying the content disposes the reader. That must shut the speech engine down and
        // return brightness to the system default.
        show {}
        rule.waitForIdle()
        assertTrue(tts.isShutdown)
        assertEquals(BRIGHTNESS_OVERRIDE_NONE, rule.activity.window.attributes.screenBrightness)
    }

    @Test
    fun aWelfareBookShelvedFromItsDetailPageIsOnTheWelfareReadersShelfOnce() {
        // single fails unless the search finds exactly one book.
        val found = runBlocking { CatalogRepository().search("茶山小记") }.single()
        val favorites = mutableStateListOf<BookSummary>()
        // The detail page's favourite, as AppScaffold's toggleFavorite runs it.
        show { BookDetailPage(CatalogRepository(), found.id, found, false, {}, { FavoriteToggleAction(favorites, ShelfStore(), Analytics(), 1)(it) }, { _, _ -> }, { _, _ -> }, { _, _ -> }) }
        rule.waitUntil(WAIT) { rule.onAllNodesWithText("第一章 上山").fetchSemanticsNodes().isNotEmpty() }
        // 收藏 on the detail page shelves the book before the welfare reader opens.
        rule.onNodeWithText("收藏").performClick()
        val url = found.sourceUrl!!
        show { WelfareReaderPage(url, found.title, "", {}) }
        waitForText("第一章 上山")
        // Removing and re-adding from the reader must not leave a second copy.
        click("已在书架")
        click("加入书架")
        // One id remains, the URL's hashCode, so shelving from the detail page and from the reader
        // name the same book.
        assertEquals(listOf(url.hashCode()), ShelfStore().load("library_favorites_v1").map { it.id })
        // The label returns to 已在书架 after re-adding.
        find<TextView> { it.text == "已在书架" }
    }
}

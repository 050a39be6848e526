/*
 * Builds the two Compose reader screens, one for a catalogue book and one for a welfare source.
 * Each waits for a chapter list, picks a start chapter from the asked episode or the saved place,
 * and passes a shared ReaderStates to a view builder that returns a DrawerLayout. ShowChapter then
 * reaches the builder's views through those same states and watches s.chapter: each change loads
 * the chapter's text, gives it to the page view, and saves the place in ReaderProgressStore and in
 * the shelf history. OnReaderClose is composed before any early return, so leaving the screen
 * shuts speech down and restores the system brightness. Welfare books are keyed by their source
 * URL's hash everywhere: for progress, for the shelf and in toggleWelfareShelf.
 */
package unnamed

import android.content.Context
import android.view.View
import android.view.WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.drawerlayout.widget.DrawerLayout
import com.shnh.chengziqipao.BookDetail
import com.shnh.chengziqipao.BookSummary
import com.shnh.chengziqipao.ReaderProgressState
import kotlinx.coroutines.ensureActive

/** The state holders both reader builders fill and read, starting with the reader's default settings. */
class ReaderStates(chapter: Int) {
    val root = mutableStateOf<View?>(null)
    val background = mutableStateOf(-921103)
    /**
     * 4 is the sideways slide in ReaderPageView.setPageMode's table.
     */
    val pageMode = mutableStateOf(4)
    /**
     * In sp, the same default ReaderPageView starts with.
     */
    val fontSize = mutableStateOf(18f)
    val lineSpacing = mutableStateOf(1.5f)
    val brightness = mutableStateOf(127)
    /**
     * Watched by ShowChapter: writing a new index here is what loads and shows that chapter.
     */
    val chapter = mutableStateOf(chapter)
    val page = mutableStateOf(0)
    val topBar = mutableStateOf<LinearLayout?>(null)
    val panel = mutableStateOf<FrameLayout?>(null)
    /**
     * Null until the view builder fills it; ShowChapter reads it each time a chapter loads.
     */
    val pageView = mutableStateOf<ReaderPageView?>(null)
    val loading = mutableStateOf<TextView?>(null)
    val brightnessRow = mutableStateOf<FrameLayout?>(null)
    val fontRow = mutableStateOf<LinearLayout?>(null)
    val spacingRow = mutableStateOf<LinearLayout?>(null)
    val colorRow = mutableStateOf<LinearLayout?>(null)
    val modeRow = mutableStateOf<LinearLayout?>(null)
    val shelfButton = mutableStateOf<TextView?>(null)
}

/** The reader's saved place in each book, in the app's preferences. */
object ReaderProgressStore {
    /**
     * Null when appContext is; then load gives null and save does nothing.
     */
    private fun prefs() = appContext?.getSharedPreferences("reader_progress", Context.MODE_PRIVATE)

    /**
     * Null unless a chapter was saved under this key; the book index reads 0 when only the chapter
     * key exists.
     */
    fun load(bookKey: Int): ReaderProgressState? = prefs()?.takeIf { it.contains("chapter_$bookKey") }?.let {
        ReaderProgressState(it.getInt("chapter_$bookKey", 0), it.getInt("book_$bookKey", 0))
    }

    fun save(bookKey: Int, progress: ReaderProgressState) {
        // apply writes asynchronously, so save returns before the preferences reach disk.
        prefs()?.edit()?.putInt("chapter_$bookKey", progress.chapterIndex)
            ?.putInt("book_$bookKey", progress.bookIndex)?.apply()
    }
}

/** The asked chapter when there is one, else the saved place. */
private fun startChapter(count: Int, bookKey: Int, asked: Int): Int =
    (asked.takeIf { it >= 0 } ?: resolveProgressIndex(ReaderProgressStore.load(bookKey))).coerceIn(0, count - 1)

/**
 * Wraps a Kotlin lambda as the ComposableAction the view builders take.
 */
private fun action(f: () -> Unit) = object : ComposableAction {
    override fun invoke() = f()
}

/**
 * Wraps a lambda as a ContextCallback; the argument is passed on and the result is always null.
 */
private fun callback(f: (Any?) -> Unit) = object : ContextCallback {
    override fun invoke(p1: Any?): Any? = f(p1).let { null }
}

/** Puts the chapter the state points at into the page view, loading its text, and saves the place. */
@Composable
private fun ShowChapter(s: ReaderStates, bookKey: Int, titles: List<String>, load: suspend (Int) -> String) {
    // Read during composition, so the effect below restarts whenever s.chapter changes.
    val index = s.chapter.value
    // A new index cancels the load still running for the old one.
    LaunchedEffect(index) {
        val loading = s.loading.value
        loading?.text = "加载中..."
        loading?.visibility = View.VISIBLE
        // Any failure of load becomes null; runCatching also swallows cancellation, so the next
        // line checks for it.
        val text = runCatching { load(index) }.getOrNull()
        // Throws if the chapter changed during the load, so a stale text never reaches the page
        // view or the saved place.
        ensureActive()
        if (text == null) {
            // The label stays visible with the failure text, and nothing is saved.
            loading?.text = "加载失败"
            return@LaunchedEffect
        }
        // Skipped while the page view is not yet built.
        s.pageView.value?.setChapter(index, titles[index], text)
        loading?.visibility = View.GONE
        // The chapter's place in the list is also its place in the book.
        ReaderProgressStore.save(bookKey, ReaderProgressState(index, index))
        // The book's history entry names this chapter, with no episode id that RecentPage would reopen instead.
        ShelfStore().run {
            // Only the entry whose id is this book key changes; other books keep their history.
            saveHistory(load(HISTORY_KEY).map { if (it.id == bookKey) it.copy(lastEpisodeTitle = titles[index], lastEpisodeId = null) else it })
        }
    }
}

/** When a reader closes, its speech engine shuts down and the window's brightness is the system's again. */
@Composable
private fun OnReaderClose(then: () -> Unit) {
    // Taken at first composition; the window is touched only on dispose.
    val window = LocalActivity.current?.window
    // Keyed on Unit, so the cleanup runs once, when the reader leaves the composition.
    DisposableEffect(Unit) {
        onDispose {
            ReaderSpeech.shutdown()
            window?.let { it.attributes = it.attributes.apply { screenBrightness = BRIGHTNESS_OVERRIDE_NONE } }
            then()
        }
    }
}

@Composable
fun ReaderPage(
    repository: CatalogRepository,
    book: BookSummary,
    episodeId: Int?,
    onBack: () -> Unit,
    onActiveChange: (Boolean) -> Unit,
    isFavorite: Boolean,
    onToggleFavorite: (BookSummary) -> Unit
) {
    // Null until the detail request finishes; keyed on the book, so another book starts over.
    val detail = remember(book.id) { mutableStateOf<BookDetail?>(null) }
    // Read through these delegates, the long-lived effects and view callbacks always call the
    // latest callbacks.
    val back by rememberUpdatedState(onBack)
    val active by rememberUpdatedState(onActiveChange)
    val toggle by rememberUpdatedState(onToggleFavorite)
    LaunchedEffect(book.id) {
        active(true)
        // A failed request gives an empty chapter list, which shows the empty state below rather
        // than retrying.
        detail.value = runCatching { repository.bookDetail(book.id) }.getOrElse { BookDetail(book, emptyList()) }
    }
    // Composed before the early returns below, so closing while still loading also reports
    // inactive.
    OnReaderClose { active(false) }
    // Each early return ends this call with a loading or empty screen; the views are built only
    // once chapters exist.
    val chapters = detail.value?.chapters ?: return showLoadingState("加载中...")
    if (chapters.isEmpty()) return showEmptyState("暂无章节")
    // -1 when episodeId is null or matches no chapter, and startChapter then falls back to the
    // saved place.
    val asked = chapters.indexOfFirst { it.id == episodeId }
    // Built once per book, on the first composition that has chapters, so a later episodeId
    // doesn't move it.
    val s = remember(book.id) { ReaderStates(startChapter(chapters.size, book.id, asked)) }
    // Chapter texts by index; getOrPut stores only a load that returned, so a failed one is
    // fetched again next time.
    val texts = remember(book.id) { HashMap<Int, String>() }
    // Three ints shared with the view builder, created once for the screen's life.
    val geometry = remember { List(3) { mutableStateOf(0) } }
    // Remembered without a key, so only the first isFavorite picks the label here.
    val shelfLabel = remember { mutableStateOf(if (isFavorite) "已收藏" else "加书架") }
    val titles = chapters.map { it.title }
    // Chapter text comes from the cache, or else from the repository by the chapter's id.
    ShowChapter(s, book.id, titles) { i -> texts.getOrPut(i) { repository.chapterText(book.id, chapters[i].id) } }
    Box(Modifier.fillMaxSize()) {
        // The factory runs once per view, so the chapter index it gets is the one at creation;
        // later changes go through s.chapter.
        AndroidView(modifier = Modifier.fillMaxSize(), factory = { ctx ->
            val root = ContextLayoutBuilder(
                this, isFavorite, s.root, s.background, s.pageMode, s.fontSize, s.lineSpacing, action { back() },
                chapters, s.chapter.value, geometry[0], geometry[1], geometry[2], s.chapter, s.topBar, s.panel,
                s.pageView, s.loading, callback { active(true) }, texts, shelfLabel, callback { toggle(book) },
                s.shelfButton, s.brightnessRow, s.brightness, s.fontRow, s.spacingRow, s.colorRow, ctx, s.modeRow
            ).invoke(ctx) as DrawerLayout
            LayoutHelper.bindToc(root, titles, s.chapter)
            root
        })
    }
}

@Composable
fun WelfareReaderPage(sourceUrl: String, title: String, coverUrl: String, onBack: () -> Unit) {
    val repository = remember { CatalogRepository() }
    val loaded = remember(sourceUrl) { mutableStateOf<List<ChapterText>?>(null) }
    val back by rememberUpdatedState(onBack)
    LaunchedEffect(sourceUrl) {
        loaded.value = runCatching { repository.sourceChapters(sourceUrl) }.getOrDefault(emptyList())
    }
    OnReaderClose {}
    val chapters = loaded.value ?: return showLoadingState("加载中...")
    if (chapters.isEmpty()) return showEmptyState("暂无内容")
    // The URL's hash is the book id here, as in toggleWelfareShelf, for both progress and shelf
    // lookups.
    val key = sourceUrl.hashCode()
    // -1 means no asked chapter, so the start is always the saved place.
    val s = remember(sourceUrl) { ReaderStates(startChapter(chapters.size, key, -1)) }
    // Read once per source: on the shelf when any favourite has this hash as its id.
    val inShelf = remember(sourceUrl) { mutableStateOf(ShelfStore().load(FAVORITES_KEY).any { it.id == key }) }
    val titles = chapters.map { it.title }
    // The text already came with the chapter list, so load just indexes it.
    ShowChapter(s, key, titles) { chapters[it].text }
    Box(Modifier.fillMaxSize()) {
        AndroidView(modifier = Modifier.fillMaxSize(), factory = { ctx ->
            val root = ReaderViewFactory(
                this, s.root, s.background, s.pageMode, s.fontSize, s.lineSpacing, action { back() }, chapters,
                sourceUrl, title, "", coverUrl, s.chapter, s.topBar, s.panel, s.page, s.topBar, s.panel, s.pageView,
                s.loading, inShelf, s.shelfButton, ctx, emptyMap<Any, Any>(), s.brightnessRow, s.brightness,
                s.fontRow, s.spacingRow, s.colorRow, s.modeRow
            ).invoke(ctx) as DrawerLayout
            LayoutHelper.bindToc(root, titles, s.chapter)
            root
        })
    }
}

/** The keys AppScaffold keeps the favourites and the history under in ShelfStore. */
private const val FAVORITES_KEY = "library_favorites_v1"
private const val HISTORY_KEY = "library_history_v1"

/** Puts a welfare book on the saved shelf or takes it off; true when it is on the shelf after. */
fun toggleWelfareShelf(sourceUrl: String, title: String, author: String, coverUrl: String): Boolean {
    val store = ShelfStore()
    val list = store.load(FAVORITES_KEY).toMutableList()
    val id = sourceUrl.hashCode()
    // True when an entry was on the shelf; it is then taken off and nothing is added.
    val removed = list.removeAll { it.id == id }
    if (!removed) {
        // Otherwise a new entry goes to the front: a first toggle adds it and returns true, a
        // second removes it and returns false.
        list.add(0, BookSummary(id, title, author, "reading", coverUrl, sourceUrl, source = "welfare",
            favoritedAtMillis = System.currentTimeMillis()))
    }
    store.saveFavorites(list)
    return !removed
}

@Composable
fun ReaderHistoryButton(onClick: () -> Unit) {
    // Below the reader's top bar, at the end edge.
    Box(Modifier.fillMaxSize().padding(top = 96.dp, end = 12.dp), Alignment.TopEnd) {
        Text(
            "历史", color = Color.White, fontSize = 13.sp,
            modifier = Modifier.clip(RoundedCornerShape(16.dp)).background(Color(0x99000000))
                .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 6.dp)
        )
    }
}

/** Stops the reader's speech, if any is running. */
fun stopReaderSpeech() = ReaderSpeech.stop()

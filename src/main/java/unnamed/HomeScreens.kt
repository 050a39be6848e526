/*
 * Builds the bookstore, category, listing and search screens from CatalogRepository calls, plus
 * the rows they share. Each list of books passes through loadBooks, which turns a failed request
 * into an empty list but lets cancellation through, so a screen whose key changed never shows a
 * stale result. While loading, a screen holds null; BookList shows a spinner for null, the empty
 * state for an empty list and rows otherwise. The bookstore tab loads its home sections and
 * ranking lists through HomeCoroutine, backed by LoadTask and ListTask at the end of the file, and
 * its banner pager through another HomeCoroutine kind.
 */
package unnamed

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.shnh.chengziqipao.BookSummary
import kotlin.coroutines.Continuation
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Shows a spinner until the home load returns, then either the empty state or a full page. The
 * page holds the banners, the ranking tabs with the top three books of the picked ranking and a
 * More row, then one scrolling strip per remaining section.
 */
@Composable
fun BookstoreTab(
    repository: CatalogRepository,
    onOpenBook: (BookSummary) -> Unit,
    onOpenListing: (String, String?) -> Unit,
    onListen: (BookSummary) -> Unit,
    onOpenMenu: () -> Unit,
    notifier: LibraryNotifier
) {
    // LoadTask's list: the banners as a first, unlabelled section, then the home sections.
    val home = remember { mutableStateOf<List<*>>(emptyList<HomeSection>()) }
    // Kept apart from home being empty: the spinner shows only until the load returns, and an
    // empty result then shows the empty state.
    var loaded by remember { mutableStateOf(false) }
    // Keyed on repository, so a new repository starts a new load. loaded is set only after the
    // call returns.
    LaunchedEffect(repository) {
        HomeCoroutine(repository, home, null, 3).invoke(null)
        loaded = true
    }
    // Starts empty, so until the rankings arrive getOrNull below finds nothing and no ranked rows
    // show.
    val rankings by produceState<List<*>>(emptyList<List<BookSummary>>(), repository) {
        value = HomeCoroutine(rankingTabs.map { it.id }, repository, null, 2).invoke(this) as List<*>
    }
    // An index into rankingTabs, shared by the tab row, the ranked rows and the ranking's More
    // row.
    var rankingIndex by remember { mutableStateOf(0) }
    // filterIsInstance keeps only HomeSection items out of the untyped List<*>.
    val sections = home.value.filterIsInstance<HomeSection>()
    Column(Modifier.fillMaxSize()) {
        IconButton(onClick = onOpenMenu, Modifier.align(Alignment.End)) { Icon(Icons.Default.Menu, contentDescription = "菜单") }
        when {
            !loaded -> showLoadingState("加载中...")
            sections.isEmpty() -> showEmptyState("暂无内容")
            else -> LazyColumn(Modifier.fillMaxSize()) {
                // The first section carries the banners, which is why the sections below are read
                // with drop(1).
                item { BannerPager(sections.first().books, onOpenBook) }
                item {
                    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(8.dp)) {
                        rankingTabs.forEachIndexed { index, tab ->
                            Text(
                                tab.label,
                                Modifier.clickable { rankingIndex = index }.padding(8.dp),
                                color = if (index == rankingIndex) brandColor else Color(0xFF333333),
                                fontWeight = if (index == rankingIndex) FontWeight.Bold else FontWeight.Normal
                            )
                        }
                    }
                }
                // The outer list has one entry per ranking tab. An index past its end, or a list
                // still loading, gives an empty list.
                val ranked = rankings.getOrNull(rankingIndex) as? List<*> ?: emptyList<BookSummary>()
                // Only the top three are shown; e.g. a ranking of ten shows books one to three,
                // and the More row below opens the whole listing.
                items(ranked.filterIsInstance<BookSummary>().take(3)) { book ->
                    BookRow(book, { onOpenBook(book) }) {
                        // Only books whose type is audio get the listen action.
                        if (book.type == "audio") PrimaryAction("听书", { onListen(book) }, Modifier)
                    }
                }
                // The More row opens the listing by the selected tab's label and id.
                item { rankingTabs[rankingIndex].let { MoreRow(it.label) { onOpenListing(it.label, it.id) } } }
                // Each section after the banners gets a title row with More, which passes the
                // section's key, then a horizontal strip of covers.
                items(sections.drop(1)) { section ->
                    MoreRow(section.label) { onOpenListing(section.label, section.key) }
                    LazyRow(Modifier.padding(horizontal = 8.dp)) {
                        items(section.books) { book ->
                            Column(Modifier.width(96.dp).clickable { onOpenBook(book) }.padding(8.dp)) {
                                BookCover(book, Modifier.size(80.dp, 106.dp))
                                Text(book.title, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Returns early on an empty list, so no pager is built with zero pages. The LaunchedEffect keyed
 * on banners starts a new HomeCoroutine job when the list changes, handing it a copy of the list
 * and the pager state.
 */
@Composable
private fun BannerPager(banners: List<BookSummary>, onOpenBook: (BookSummary) -> Unit) {
    if (banners.isEmpty()) return
    val pager = rememberPagerState { banners.size }
    LaunchedEffect(banners) { HomeCoroutine(ArrayList(banners), pager, null, 1).invoke(null) }
    HorizontalPager(pager, Modifier.fillMaxWidth().height(150.dp).padding(horizontal = 16.dp)) { page ->
        val book = banners[page]
        Row(
            Modifier.fillMaxSize().padding(4.dp).background(Color(0xFFFFF6D8), RoundedCornerShape(12.dp))
                .clickable { onOpenBook(book) }.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            BookCover(book, Modifier.fillMaxHeight().width(92.dp))
            Spacer(Modifier.width(12.dp))
            Column {
                Text(book.title, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 2)
                // Shows the intro, or the author when there is no intro, or an empty string when
                // both are null.
                Text(book.intro ?: book.author ?: "", color = Color(0xFF6F6F6F), fontSize = 13.sp, maxLines = 3)
            }
        }
    }
}

/**
 * The label takes all spare width through weight(1f), which pushes the More link to the right end.
 * Only the link is clickable, not the whole row.
 */
@Composable
private fun MoreRow(label: String, onMore: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Text("更多 ›", Modifier.clickable(onClick = onMore), color = Color(0xFF777777))
    }
}

/** A back arrow, a title and [actions] at the end; the system back does the same as the arrow. */
@Composable
fun PageHeader(title: String, onBack: () -> Unit, actions: @Composable () -> Unit = {}) {
    // While this header is composed, the system back calls onBack just like the arrow.
    BackHandler(onBack = onBack)
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
        Text(title, Modifier.weight(1f), fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        actions()
    }
}

/**
 * A cover, then title, author and intro, each capped in lines, with action at the end. The whole
 * row clicks through onClick, and a null author or intro shows as an empty line.
 */
@Composable
fun BookRow(book: BookSummary, onClick: () -> Unit, action: @Composable () -> Unit = {}) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        BookCover(book, Modifier.size(60.dp, 80.dp))
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(book.title, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(book.author ?: "", fontSize = 13.sp, color = Color(0xFF6F6F6F), maxLines = 1)
            Text(book.intro ?: "", fontSize = 12.sp, color = Color(0xFF999999), maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        action()
    }
}

/** Books of a loaded list: a spinner while [books] is null, the empty state for none. */
@Composable
fun BookList(books: List<BookSummary>?, empty: String, onOpenBook: (BookSummary) -> Unit) {
    when {
        books == null -> showLoadingState("加载中...")
        books.isEmpty() -> showEmptyState(empty)
        else -> LazyColumn(Modifier.fillMaxSize()) { items(books) { BookRow(it, { onOpenBook(it) }) } }
    }
}

/** A catalog call's books; a failed request counts as no books. */
// A cancelled load is rethrown, so a superseded load never overwrites the newer one's list.
suspend fun loadBooks(load: suspend () -> List<BookSummary>): List<BookSummary> =
    runCatching { load() }.getOrElse { if (it is CancellationException) throw it else emptyList() }

@Composable
fun ListingPage(
    repository: CatalogRepository,
    label: String,
    key: String?,
    onBack: () -> Unit,
    onOpenBook: (BookSummary) -> Unit
) {
    // Keyed on key only, so a change of label with the same key keeps the loaded list.
    val books by produceState<List<BookSummary>?>(null, key) { value = loadBooks { repository.listing(key) } }
    Column(Modifier.fillMaxSize()) {
        PageHeader(label, onBack)
        BookList(books, "暂无内容", onOpenBook)
    }
}

@Composable
fun CategoryTab(repository: CatalogRepository, onSearch: () -> Unit, onOpenBook: (BookSummary) -> Unit) {
    // Starts on the first category, so categoryNames must not be empty.
    var selected by remember { mutableStateOf(categoryNames.first()) }
    val books by produceState<List<BookSummary>?>(null, selected) {
        // Reset to null first, so the spinner shows while the new category loads instead of the
        // previous category's books.
        value = null
        // A name that is missing from categoryIdMap passes null to listing.
        value = loadBooks { repository.listing(categoryIdMap[selected]) }
    }
    Column(Modifier.fillMaxSize()) {
        Text(
            "搜索书名或作者",
            Modifier.fillMaxWidth().padding(16.dp).background(Color(0xFFF2F2F2), RoundedCornerShape(20.dp))
                .clickable(onClick = onSearch).padding(horizontal = 16.dp, vertical = 10.dp),
            color = Color(0xFF999999)
        )
        Row(Modifier.fillMaxSize()) {
            LazyColumn(Modifier.width(96.dp).fillMaxHeight().background(Color(0xFFF7F7F7))) {
                items(categoryNames) { name ->
                    Text(
                        name,
                        Modifier.fillMaxWidth().background(if (name == selected) Color.White else Color.Transparent)
                            .clickable { selected = name }.padding(vertical = 14.dp, horizontal = 12.dp),
                        color = if (name == selected) brandColor else Color(0xFF333333)
                    )
                }
            }
            // weight(1f) gives the books whatever width the 96 dp category column leaves.
            Box(Modifier.weight(1f)) { BookList(books, "暂无内容", onOpenBook) }
        }
    }
}

@Composable
fun SearchPage(repository: CatalogRepository, onBack: () -> Unit, onOpenBook: (BookSummary) -> Unit) {
    var text by remember { mutableStateOf("") }
    // The submitted keyword: null before the first search, blank when the field was empty.
    var keyword by remember { mutableStateOf<String?>(null) }
    // Keyed on keyword, not text, so typing changes nothing until the button submits. Submitting
    // the same trimmed text again keeps the key and makes no new request. A blank keyword returns
    // after the reset, without a request.
    val books by produceState<List<BookSummary>?>(null, keyword) {
        value = null
        val words = keyword?.takeIf { it.isNotBlank() } ?: return@produceState
        value = loadBooks { repository.search(words) }
    }
    Column(Modifier.fillMaxSize()) {
        PageHeader("搜索", onBack)
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(text, { text = it }, Modifier.weight(1f), placeholder = { Text("书名或作者") }, singleLine = true)
            Spacer(Modifier.width(8.dp))
            // Trims before submitting, so spaces alone become a blank keyword and reach the
            // empty-keyword message below.
            PrimaryAction("搜索", { keyword = text.trim() }, Modifier)
        }
        when {
            // Null is checked before blank, so the prompt shows before the first search and the
            // empty-keyword message shows only after an empty submit.
            keyword == null -> showEmptyState("输入书名或作者搜索")
            keyword.isNullOrBlank() -> showEmptyState("请输入关键词")
            else -> BookList(books, "没有找到相关书籍", onOpenBook)
        }
    }
}

/**
 * Loads the ranking lists named by [keys] in parallel (HomeCoroutine kind 2), in the order of [keys].
 * Here and in LoadTask, completion and kind are only HomeCoroutine's call form.
 */
@Suppress("UNUSED_PARAMETER")
class ListTask(
    private val keys: List<*>,
    private val repository: CatalogRepository,
    completion: Continuation<Any?>?,
    kind: Int
) : suspend (CoroutineScope) -> Any? {
    /**
     * Starts one async per key in the given scope, so the rankings load at once. awaitAll returns
     * them in key order; e.g. keys [a, b] give [books of a, books of b]. Each load goes through
     * loadBooks, so one failed ranking becomes an empty list and does not fail the others.
     */
    override suspend fun invoke(scope: CoroutineScope): Any? =
        keys.map { key -> scope.async { loadBooks { repository.ranking(key as String) } } }.awaitAll()
}

/** Loads the home (HomeCoroutine kind 3): the banners as a first section, then the home sections; empty on failure. */
@Suppress("UNUSED_PARAMETER")
class LoadTask(
    private val repository: CatalogRepository,
    completion: Continuation<Any?>?,
    kind: Int
) : suspend (CoroutineScope) -> Any? {
    /**
     * Prepends a section with empty key and label that holds the banners, so a successful home()
     * always yields at least one section, which BookstoreTab reads as the banners. Any failure of
     * home() gives an empty list instead.
     */
    override suspend fun invoke(scope: CoroutineScope): Any? =
        runCatching { repository.home() }.map { listOf(HomeSection("", "", it.banners)) + it.sections }
            .getOrDefault(emptyList<HomeSection>())
}

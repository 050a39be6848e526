/*
 * Builds the library, recent-reading, discover, web and bookstore-menu screens in Compose, and a
 * notifier for favourite changes. The screens keep only view state, such as which shelf is shown
 * or whether management mode is on. The book lists and every change to them come from the caller
 * as state lists and callbacks, so removals happen in the caller and the grid redraws from the
 * same list. LibraryTab reports management mode upward, and removing a favourite also raises a
 * toast through LibraryNotifier, which keeps its last toast so a screen change can cancel it.
 */
package unnamed

import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.shnh.chengziqipao.BookSummary
import com.shnh.chengziqipao.Episode

/**
 * Shows favourites or history in a three-column grid; in management mode a tap removes the tapped
 * book instead of opening it.
 */
@Composable
fun LibraryTab(
    favorites: SnapshotStateList<BookSummary>,
    history: SnapshotStateList<BookSummary>,
    onOpen: (BookSummary) -> Unit,
    onRemoveFavorite: (BookSummary) -> Unit,
    onRemoveHistory: (BookSummary) -> Unit,
    onManagingChange: (Boolean) -> Unit,
    onOpenRecent: () -> Unit,
    notifier: LibraryNotifier
) {
    // Which list is shown; false means favourites. It lives only in composition, so the tab starts
    // on favourites each time it enters.
    var showHistory by remember { mutableStateOf(false) }
    var managing by remember { mutableStateOf(false) }
    // Changes the mode and tells the caller in one step, so the two never disagree while the tab
    // is shown.
    fun manage(on: Boolean) {
        managing = on
        onManagingChange(on)
    }
    // Leaving the tab while managing gives the bottom bar back.
    DisposableEffect(Unit) { onDispose { if (managing) onManagingChange(false) } }
    // Both are the caller's state lists, so a removal made through the callbacks below redraws the
    // grid with no local copy to update.
    val books = if (showHistory) history else favorites
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Each label is paired with the showHistory value it selects, and the selected one is
            // bold and dark. Switching is disabled while managing, so a delete tap always acts on
            // the list the badges are drawn on.
            listOf("收藏" to false, "历史" to true).forEach { (label, isHistory) ->
                Text(
                    label,
                    Modifier.clickable(enabled = !managing) { showHistory = isHistory }.padding(8.dp),
                    fontSize = 18.sp,
                    fontWeight = if (showHistory == isHistory) FontWeight.Bold else FontWeight.Normal,
                    color = if (showHistory == isHistory) Color(0xFF222222) else Color(0xFF999999)
                )
            }
            // Takes the spare width so the buttons sit at the row's end.
            Box(Modifier.weight(1f))
            if (!managing) TextButton(onClick = onOpenRecent) { Text("最近阅读") }
            TextButton(onClick = { manage(!managing) }) { Text(if (managing) "完成" else "管理") }
        }
        if (books.isEmpty()) showEmptyState(if (showHistory) "还没有阅读记录" else "书架还是空的")
        else LazyVerticalGrid(GridCells.Fixed(3), Modifier.fillMaxSize().padding(8.dp)) {
            // toList hands the grid a snapshot of the state list for this composition.
            items(books.toList()) { book ->
                Column(Modifier.padding(8.dp).clickable {
                    // Outside management a tap opens the book; inside it removes the book from the
                    // list on screen, and only a favourite removal raises the removed-from-shelf
                    // toast.
                    when {
                        !managing -> onOpen(book)
                        showHistory -> onRemoveHistory(book)
                        else -> {
                            onRemoveFavorite(book)
                            notifier.showFavoriteChanged(false)
                        }
                    }
                }) {
                    Box {
                        BookCover(book, Modifier.fillMaxWidth().aspectRatio(0.75f))
                        if (managing) Text(
                            "删除",
                            Modifier.align(Alignment.TopEnd).padding(4.dp).background(Color(0xCCB62323), CircleShape)
                                .padding(horizontal = 8.dp, vertical = 2.dp),
                            color = Color.White, fontSize = 12.sp
                        )
                    }
                    Text(book.title, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // The subtitle falls back from the last episode read to the author to an empty
                    // string; e.g. a book never read and with no author shows a blank line.
                    Text(book.lastEpisodeTitle ?: book.author ?: "", fontSize = 11.sp, color = Color(0xFF999999), maxLines = 1)
                }
            }
        }
    }
}

/** Recently read books from the saved history; opening one reopens the reader where it was left. */
@Composable
fun RecentPage(onBack: () -> Unit, onOpen: (BookSummary, Episode?, Int) -> Unit) {
    // History is read once each time the page enters composition, with audio books dropped, so
    // changes made while the page is open show only when it is opened again.
    val books = remember { ShelfStore().load("library_history_v1").filter { it.type != "audio" } }
    Column(Modifier.fillMaxSize()) {
        PageHeader("最近阅读", onBack)
        if (books.isEmpty()) showEmptyState("还没有阅读记录")
        else LazyColumn(Modifier.fillMaxSize()) {
            // An Episode is rebuilt only when the book records a last episode id; otherwise onOpen
            // gets null. The index is the book's position in the filtered list, not in the saved
            // history.
            itemsIndexed(books) { index, book ->
                val episode = book.lastEpisodeId?.let { Episode(it, book.lastEpisodeTitle ?: "", book.lastEpisodeSourcePageUrl) }
                // Only the row's copy gets the reading-progress intro, or a null intro when no
                // episode title was saved; onOpen receives the unchanged book.
                BookRow(book.copy(intro = book.lastEpisodeTitle?.let { "读到：$it" }), { onOpen(book, episode, index) })
            }
        }
    }
}

/**
 * Loads the discover links once per composition; null stands for still loading.
 */
@Composable
fun DiscoverTab(onOpen: (String, String) -> Unit) {
    val links by produceState<List<DiscoverLink>?>(null) {
        // Any failure becomes an empty list, so an error shows the same empty state as having no
        // content.
        value = runCatching { CatalogRepository().discoverLinks() }.getOrDefault(emptyList())
    }
    Column(Modifier.fillMaxSize()) {
        // Copied into a local so the null check below smart-casts.
        val list = links
        when {
            list == null -> showLoadingState("加载中...")
            list.isEmpty() -> showEmptyState("暂无内容")
            else -> LazyColumn(Modifier.fillMaxSize()) {
                items(list) { link ->
                    Column(Modifier.fillMaxWidth().clickable { onOpen(link.title, link.url) }.padding(16.dp)) {
                        Text(link.title, fontWeight = FontWeight.SemiBold)
                        Text(link.url, fontSize = 12.sp, color = Color(0xFF999999), maxLines = 1)
                    }
                }
            }
        }
    }
}

/**
 * The factory runs once, creating the WebView and loading url; with no update block, a later url
 * for the same view is not loaded. A plain WebViewClient keeps link navigation inside this view.
 */
@Composable
fun WebPage(title: String, url: String, onBack: () -> Unit) {
    Column(Modifier.fillMaxSize()) {
        PageHeader(title, onBack)
        AndroidView(
            factory = { WebView(it).apply { webViewClient = WebViewClient(); loadUrl(url) } },
            modifier = Modifier.fillMaxSize()
        )
    }
}

@Composable
fun BookstoreMenu(open: Boolean, onDismiss: () -> Unit, onOpenRecent: () -> Unit) {
    // Filling the screen and then wrapping the content to the top end anchors the menu at the
    // top-right corner.
    Box(Modifier.fillMaxSize().wrapContentSize(Alignment.TopEnd)) {
        DropdownMenu(expanded = open, onDismissRequest = onDismiss) {
            // Dismisses first so the menu closes before the recent page opens.
            DropdownMenuItem(text = { Text("最近阅读") }, onClick = { onDismiss(); onOpenRecent() })
        }
    }
}

/** Tells the user that a favourite was added or removed. */
class LibraryNotifier {
    /**
     * Only the latest toast is kept; an earlier one still on screen is no longer tracked.
     */
    private var toast: Toast? = null

    fun showFavoriteChanged(added: Boolean) {
        // Nothing is shown when no application context is set.
        val context = appContext ?: return
        toast = Toast.makeText(context, if (added) "已加入书架" else "已移出书架", Toast.LENGTH_SHORT).apply { show() }
    }

    /** A message about the screen just left does not stay over the next one. */
    suspend fun onScreenChanged(route: AppRoute, tab: MainTab) {
        // Both arguments are ignored: any screen change cancels the last toast.
        toast?.cancel()
    }
}

package unnamed

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.shnh.chengziqipao.BookSummary
import com.shnh.chengziqipao.Episode
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

// STUB (issue 4): signatures as AppScaffold calls them; bodies to be written.

@Composable
fun BookstoreTab(
    repository: CatalogRepository,
    onOpenBook: (BookSummary) -> Unit,
    onOpenListing: (String, String?) -> Unit,
    onListen: (BookSummary) -> Unit,
    onOpenMenu: () -> Unit,
    notifier: LibraryNotifier
) = showEmptyState("BookstoreTab")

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
) = showEmptyState("LibraryTab")

@Composable
fun CategoryTab(repository: CatalogRepository, onSearch: () -> Unit, onOpenBook: (BookSummary) -> Unit) =
    showEmptyState("CategoryTab")

@Composable
fun DiscoverTab(onOpen: (String, String) -> Unit) = showEmptyState("DiscoverTab")

@Composable
fun ListingPage(
    repository: CatalogRepository,
    label: String,
    key: String?,
    onBack: () -> Unit,
    onOpenBook: (BookSummary) -> Unit
) = showEmptyState("ListingPage")

@Composable
fun SearchPage(repository: CatalogRepository, onBack: () -> Unit, onOpenBook: (BookSummary) -> Unit) =
    showEmptyState("SearchPage")

@Composable
fun RecentPage(onBack: () -> Unit, onOpen: (BookSummary, Episode?, Int) -> Unit) = showEmptyState("RecentPage")

@Composable
fun WebPage(title: String, url: String, onBack: () -> Unit) = showEmptyState("WebPage")

@Composable
fun BookstoreMenu(open: Boolean, onDismiss: () -> Unit, onOpenRecent: () -> Unit) {}

/** Tells the user that a favourite was added or removed. */
class LibraryNotifier {
    fun showFavoriteChanged(added: Boolean) {}
    suspend fun onScreenChanged(route: AppRoute, tab: MainTab) {}
}

/** Loads the home lists named by [keys] in parallel (HomeCoroutine kind 2). */
class ListTask(
    private val keys: List<*>,
    private val repository: CatalogRepository,
    completion: Continuation<Any?>?,
    private val kind: Int
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? = emptyList<Any?>()
}

/** Loads the home sections (HomeCoroutine kind 3). */
class LoadTask(
    private val repository: CatalogRepository,
    completion: Continuation<Any?>?,
    private val kind: Int
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? = emptyList<Any?>()
}

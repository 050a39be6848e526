package unnamed

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.shnh.chengziqipao.BookSummary

class FavoriteToggleAction(
    private val favorites: SnapshotStateList<BookSummary>,
    private val shelfStore: ShelfStore,
    private val analytics: Analytics,
    private val variant: Int,
) : ContextCallback {
    override operator fun invoke(item: Any?): Any? {
        val summary = item as BookSummary
        // Matching is by id rather than equality, so an entry with a different favoritedAtMillis or type
        // still counts as the same book.
        val alreadyFavorite = favorites.any { it.id == summary.id }

        if (alreadyFavorite) {
            favorites.removeAll { it.id == summary.id }
        } else {
            val timestamp = System.currentTimeMillis()
            // Variant 0 defaults untyped entries to audio, the others to reading.
            val favoriteType = summary.type?.takeUnless(String::isBlank)
                ?: if (variant == 0) "audio" else "reading"
            // New favourites are inserted at index 0, keeping the list newest first.
            favorites.add(
                0,
                summary.copy(
                    favoritedAtMillis = timestamp,
                    type = favoriteType,
                ),
            )
        }
        // The whole list is saved after either branch.
        shelfStore.saveFavorites(favorites)
        analytics.logEvent(
            event = FavoriteEvent.NOVEL_FAVORITE,
            shelf = ShelfType.BOOKSHELF,
            action = if (alreadyFavorite) "取消收藏" else "收藏",
            label = summary.title,
        )
        return Unit
    }
}

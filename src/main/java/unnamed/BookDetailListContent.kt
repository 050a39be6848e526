/*
 * Fills a LazyListScope with a book detail list: three single rows built from the book and the
 * colours, then one row per chapter. Each row's content object is wrapped by
 * composableLambdaInstance before being handed to the scope, so the order of the item calls sets
 * the on-screen order.
 */
package unnamed

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.internal.composableLambdaInstance

import com.shnh.chengziqipao.BookDetail

class BookDetailListContent(
    val primaryColor: Long,
    val secondaryColor: Long,
    val surfaceColor: Long,
    val outlineColor: Long,
    val onItemAction: Function2<*, *, *>,
    val book: BookDetail
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        // Throws ClassCastException if called with anything other than a LazyListScope.
        val scope = p1 as LazyListScope

        val main = composableLambdaInstance(
            -1277270869,
            true,
            BookHeaderContent(book, primaryColor, secondaryColor, onItemAction)
        )
        scope.item(
            content = erasedCast(main),
        )

        val left = composableLambdaInstance(
            386535508,
            true,
            BookSectionContent(book, primaryColor, secondaryColor, 2)
        )
        scope.item(
            content = erasedCast(left),
        )

        val right = composableLambdaInstance(
            1044918387,
            true,
            BookSummaryContent(book, primaryColor, 3)
        )
        scope.item(
            content = erasedCast(right),
        )

        val chapters = book.chapters
        // An empty chapter list adds no chapter rows, but the three rows above still appear.
        val count = chapters.size

        val itemHeader = composableLambdaInstance(
            2113292674,
            true,
            BookChapterItemContent(surfaceColor, secondaryColor, outlineColor, primaryColor, onItemAction, book)
        )
        // One lambda instance serves every one of the count rows.
        scope.items(
            count = count,
            itemContent = erasedCast(itemHeader),
        )
        // Unit satisfies the (Any?) -> Any? signature.
        return Unit
    }
}

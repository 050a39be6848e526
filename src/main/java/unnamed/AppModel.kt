package unnamed

// Analytics and trackScreenView below stand in for the analytics service: they write to the log and send nothing.

import android.content.Context
import android.os.SystemClock
import android.util.Log
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import com.shnh.chengziqipao.BookSummary

/** The application context, set by MainActivity before anything reads it. */
var appContext: Context? = null

/** The screens AppScaffold switches between. */
sealed interface AppRoute

object HomeRoute : AppRoute
object SplashRoute : AppRoute
object WelfareRoute : AppRoute
object SearchRoute : AppRoute
object PlayerRoute : AppRoute
object RecentRoute : AppRoute
object DiscoverRoute : AppRoute
data class ListingRoute(val label: String, val key: String?) : AppRoute
data class BookInfoRoute(val book: BookSummary) : AppRoute
data class BookDetailRoute(val bookId: Int, val fromList: Boolean, val type: String?, val book: BookSummary?) : AppRoute
data class WelfareReaderRoute(val book: BookSummary) : AppRoute
data class ReaderRoute(val book: BookSummary, val episodeId: Int?) : AppRoute
data class WebRoute(val title: String, val url: String) : AppRoute

/** Home's tabs, in the order the welfare config counts them (tab visibility, main tab index). */
enum class MainTab(val title: String) {
    Vpn("加速"),
    Bookstore("书城"),
    Library("书架"),
    Category("分类"),
    Welfare("福利"),
    Discover("发现")
}

/** The glyphs IconPainter draws, one per MainTab in the same order. */
enum class IconType { Shield, Book, Shelf, Grid, Gift, Sun }

/** Draws a tab's glyph with IconPainter. */
fun DrawScope.drawTabGlyph(tab: MainTab, color: Color) {
    IconPainter(false, Color.Transparent, IconType.entries[tab.ordinal], color).invoke(this)
}

/** A no-argument action that Java code can name. */
interface ComposableAction : () -> Unit

/** A one-argument callback that Java code can implement. */
interface ContextCallback : (Any?) -> Any?

/** An erased composable body, called as (Composer, Int). */
interface ComposeFunction2 : (Any?, Any?) -> Any?

/** Whether one rewarded-ad request has finished. */
class ProgressState {
    var done: Boolean = false
}

/** How many ads one rewarded-ad request has shown. */
class AdShowCounter {
    var count: Int = 0
}

/** A ranking tab: its label and the id the server lists it under. */
data class RankingTab(val label: String, val id: String)

/** Seconds since a start time on the elapsed-realtime clock. */
class Stopwatch(val start: Long = SystemClock.elapsedRealtime()) {
    companion object {
        fun elapsedSeconds(start: Long): Long = (SystemClock.elapsedRealtime() - start) / 1000L
    }
}

enum class FavoriteEvent { NOVEL_FAVORITE }

enum class ShelfType { BOOKSHELF }

/** Analytics stand-in: events are written to the log, nothing is sent. */
class Analytics {
    fun logEvent(event: FavoriteEvent, shelf: ShelfType, action: String, label: String) {
        Log.i("Analytics", "$event $shelf $action $label")
    }
}

/** Analytics stand-in for screen views. */
fun trackScreenView(route: AppRoute, tab: MainTab) {
    Log.i("Analytics", "screen ${route::class.simpleName} tab ${tab.name}")
}

object Logger {
    fun unexpectedBranch() {
        Log.w("Logger", "unexpected branch")
    }
}

fun Modifier.roundedCard(radius: Float): Modifier = clip(RoundedCornerShape(radius.dp))

fun Modifier.padded(padding: Float): Modifier = padding(padding.dp)

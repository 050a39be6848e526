/*
 * Runs one of several suspend jobs chosen by kind, casting payload, captured or the receiver to
 * whatever that branch expects. Jobs push background image URLs to ListEmitter, rotate a pager,
 * load catalog lists, raise a flag after a delay, publish a ticking elapsed time, load an episode
 * or scroll a list to its end.
 */
package unnamed

import com.shnh.chengziqipao.BookSummary
import com.shnh.chengziqipao.Episode
import com.shnh.chengziqipao.backgroundImageUrls
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProduceStateScope
import kotlin.coroutines.Continuation
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import androidx.compose.runtime.State
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * Several small suspend blocks, selected by [kind].
 * [completion] is taken for the existing call sites; every call to [invoke] runs with its own continuation.
 */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
class HomeCoroutine(private val payload: Any?, private val captured: Any?, completion: Continuation<Any?>?, private val kind: Int) :
    suspend (Any?) -> Any? {

    /**
     * Leaves payload null, for kinds that read only captured or the receiver.
     */
    constructor(captured: Any?, completion: Continuation<Any?>?, kind: Int) : this(null, captured, completion, kind)

    /**
     * A kind without a branch below does nothing.
     */
    override suspend fun invoke(receiver: Any?): Any? {
        when (kind) {
            0 -> runCatching { ListEmitter.emit(backgroundImageUrls((captured as State<*>).value as AdSlotConfig)) }
            // Rechecks the size each round; every 3.5 seconds it moves one page forward and wraps,
            // so with 3 items page 2 goes to (2+1)%3 = 0.
            1 -> { val list=payload as ArrayList<*>; val state=captured as PagerState; while(list.size>1){ delay(3500L); state.animateScrollToPage((state.currentPage+1)%list.size) } }
            2 -> return coroutineScope(ListTask(payload as List<*>, captured as CatalogRepository, null, 4))
            // An empty result keeps the earlier list in the state.
            3 -> { val list=withContext(Dispatchers.Default, LoadTask(payload as CatalogRepository, null, 3)) as List<*>; if(list.isNotEmpty()) (captured as MutableState<List<*>>).value=list }
            // The payload counts whole seconds, so 3 waits 3000 ms.
            7 -> { delay((payload as Int)*1000L); (captured as MutableState<Boolean>).value=true }
            // Never returns on its own and runs until its scope is cancelled.
            8 -> { val state=receiver as ProduceStateScope<Any?>; val stopwatch=captured as Stopwatch; while(true){ state.value=formatDuration(Stopwatch.elapsedSeconds(stopwatch.start).toDuration(DurationUnit.SECONDS).inWholeMilliseconds); delay(500L) } }
            9 -> return EpisodeLoader.load(payload as BookSummary, captured as Episode)
            // An empty list gives -1, clamped to index 0.
            10 -> { val i=(captured as List<*>).size-1; (payload as LazyListState).animateScrollToItem(if(i<0) 0 else i) }
            11 -> runCatching { ListEmitter.emit(backgroundImageUrls(captured as AdSlotConfig)) }
        }
        // Only kinds 2 and 9 return their own result.
        return Unit
    }
}

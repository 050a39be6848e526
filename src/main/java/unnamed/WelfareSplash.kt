package unnamed

import androidx.compose.runtime.Composable
import com.shnh.chengziqipao.AdManager
import com.shnh.chengziqipao.WelfareGateConfig

// STUB (issue 9): signatures as their callers use them; bodies to be written.

/** The welfare gate config, from the local cache of the server's answer. */
fun welfareGateConfig(): WelfareGateConfig = WelfareGateConfig()

suspend fun refreshWelfareGateConfig() {}

suspend fun refreshWelfarePages(config: WelfareGateConfig) {}

/** The pre-ad splash config: its mode, steps and images. */
class AdSlotConfig(
    val mode: Int = 0,
    val total: Int = 0,
    val imageUrl: String = "",
    val fallbackUrl: String = "",
    val imageUrls: List<String> = emptyList(),
    val title: String = ""
) {
    suspend fun refresh() {}
}

fun loadSplashState(): AdSlotConfig = AdSlotConfig()

fun isSplashSkipped(): Boolean = false

/** Prefetches a list of image URLs. */
object ListEmitter {
    suspend fun emit(urls: List<String>) {}
}

object ListItemHelper {
    fun firstUrl(urls: List<String>): String? = urls.firstOrNull()
}

/** The welfare prize form. */
@Composable
fun PageChangeListener2(
    adManager: AdManager,
    onDismiss: () -> Unit,
    onSuccess: (String, String, String) -> Unit,
    nickname: String,
    phone: String,
    address: String,
    onRetry: () -> Unit
) = showEmptyState("PageChangeListener2")

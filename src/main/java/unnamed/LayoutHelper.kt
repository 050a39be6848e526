package unnamed

import androidx.compose.runtime.Composable
import com.shnh.chengziqipao.WelfareGateConfig

/**
 * Helpers of the welfare page (Compose) and of the reader's Android views (static, for the Java
 * builders).
 */
object LayoutHelper {
    // ---- welfare (issue 9) ----

    fun defaultConfig(): WelfareGateConfig = welfareGateConfig()

    @Composable
    fun UrlPanel(url: String, onClickFirst: () -> Unit, onCoReport: (String, String, String) -> Unit) =
        showEmptyState("UrlPanel")

    @Composable
    fun ResultPage(title: String, desc: String, tag: String, onBack: () -> Unit) = showEmptyState("ResultPage")

    // ---- reader views (issue 7) ----
}

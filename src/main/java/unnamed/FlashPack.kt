package unnamed

import android.content.Context
import androidx.compose.runtime.Composable

// STUB (issue 8): signatures as their callers use them; bodies to be written.

/** The accelerator node the flash-pack config names. */
class FlashNode(val host: String, val port: Int)

class FlashPackPrimary(val node: FlashNode)

/** The flash-pack (accelerator) config. */
class VpnData(val leftTabLabel: String, val rightTabLabel: String, val primary: FlashPackPrimary)

/** How long a node connect took. */
data class DurationMillis(val millis: Long)

/** A flash popup's content and style. */
data class PopupState(
    val title: String = "",
    val titleSize: Float? = null,
    val titleColor: String = "",
    val titleHidden: Boolean = false,
    val titlePosition: Float? = null,
    val message: String = "",
    val messagePosition: Float? = null,
    val messageSize: Float? = null,
    val heightFraction: Float? = null,
    val horizontalPadding: Int? = null,
    val buttonGradient: String = "",
    val buttonCornerRadius: Int? = null,
    val buttonHeight: Int? = null,
    val showSecondaryButton: Boolean = false,
    val secondaryButtonText: String = "",
    val primaryButtonText: String = ""
)

@Composable
fun VpnConnectPanel(vpn: VpnData, isOtherOn: Boolean, status: DurationMillis?) = showEmptyState("VpnConnectPanel")

@Composable
fun FlashNodeDialog(
    node: FlashNode,
    busy: Boolean = false,
    loading: Boolean = false,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {}

fun parseFlashPackConfig(raw: String?): VpnData = VpnData("", "", FlashPackPrimary(FlashNode("", 0)))

fun flashPackPrefetchUrls(config: VpnData): List<String> = emptyList()

suspend fun prefetchFlashPack(context: Context, config: VpnData) {}

suspend fun connectFlashNode(context: Context, node: FlashNode): DurationMillis? = null

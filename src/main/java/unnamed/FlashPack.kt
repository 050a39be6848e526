/*
 * Turns the flash-pack config JSON into a VpnData whose node is a PopupState, shows that node on
 * the connect panel, and times a TCP connect to it. parseFlashPackConfig falls back to
 * PopupState's defaults when the JSON has no primary.node, so every later step always gets a node.
 * prefetchFlashPack refreshes the cached config for the next start and queues image loads for both
 * the shown and the stored config. connectFlashNode yields a DurationMillis or null, and
 * VpnConnectPanel takes that as its status, reading null as not connected.
 */
package unnamed

// Accelerator stand-in: the accelerator (VPN) service can't be had here, so connectFlashNode only
// opens a TCP connection to the node's host and port from the flash-pack config and reports how long
// that took. The config itself comes from the catalog stub server's GET /api/config/flash-pack.

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** The accelerator node the flash-pack config names: its popup, plus the node's host and port. */
typealias FlashNode = PopupState

/**
 * Wraps the node under the config's primary key, the same primary.node path that
 * parseFlashPackConfig reads.
 */
class FlashPackPrimary(val node: FlashNode)

/** The flash-pack (accelerator) config. */
class VpnData(val leftTabLabel: String, val rightTabLabel: String, val primary: FlashPackPrimary)

/** How long a node connect took. */
data class DurationMillis(val millis: Long)

/**
 * A flash popup's content and style; as the config's node it also carries the node's address. The
 * defaults are the node a start without a config shows: its words and buttons, no image, no address.
 */
data class PopupState(
    val host: String = "",
    val port: Int = 0,
    val title: String = "加速节点",
    val titleSize: Float? = null,
    val titleColor: String = "",
    val titleHidden: Boolean = false,
    val titlePosition: Float? = null,
    val titleSpacing: Int? = null,
    val message: String = "连接加速节点后即可畅读全部书籍",
    val messagePosition: Float? = null,
    val messageSize: Float? = null,
    val heightFraction: Float? = null,
    val horizontalPadding: Int? = null,
    val textHorizontalPadding: Int? = null,
    val buttonGradient: String = "",
    val buttonCornerRadius: Int? = null,
    val buttonHeight: Int? = null,
    val showSecondaryButton: Boolean = true,
    val secondaryButtonText: String = "以后再说",
    val primaryButtonText: String = "立即连接",
    val backgroundColor: String = "",
    val transparentBackground: Boolean = false,
    val clickToConfirm: Boolean = false,
    val clickToClose: Boolean = false,
    val confirmText: String = "立即连接",
    val buttonWidthFraction: Float = 0.62f,
    val buttonHeightFraction: Float? = null,
    val buttonFontSize: Float? = null,
    val textColor: String = "",
    val line1: String = "",
    val line2: String = "",
    val line3: String = "",
    val textAreaHeightFraction: Float = 0.6f,
    val bodyFontSize: Float? = null,
    val firstLineBold: Boolean = false,
    val backgroundUrl: String = "",
    val tappable: Boolean = false,
    val cardWidthFraction: Float = 1f,
    val hasBorder: Boolean = false,
    val posterUrl: String = "",
    val fallbackPosterUrl: String = "",
    val contentHidden: Boolean = false,
    val imageUrl: String = "",
    val showImage: Boolean = false,
    val footerText: String = "",
    val autoCloseSeconds: Int? = 3
)

/** Do-nothing tap consumers: a popup area given one catches taps so they reach nothing below it. */
object PointerHandlerFn {
    // A tap detector with an empty handler: it consumes each tap and does nothing with it.
    val primary = PointerInputEventHandler { detectTapGestures { } }
    // secondary and tertiary refer to the very same handler object as primary, so all three act
    // alike.
    val secondary = primary
    val tertiary = primary
}

/**
 * Shows one of two tabs. With isOtherOn it shows the node's title and host:port. Otherwise it
 * shows a circle whose colour and words follow status: any non-null status counts as connected,
 * and its millis are printed, e.g. 42 ms.
 */
@Composable
fun VpnConnectPanel(vpn: VpnData, isOtherOn: Boolean, status: DurationMillis?) {
    val node = vpn.primary.node
    Column(Modifier.fillMaxSize().padding(24.dp), Arrangement.Center, Alignment.CenterHorizontally) {
        if (isOtherOn) {
            // The right tab shows the node itself.
            Text(node.title, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Text("${node.host}:${node.port}", color = Color(0x99FFFFFF), fontSize = 14.sp)
        } else {
            val connected = status != null
            Box(Modifier.size(168.dp).clip(CircleShape).background(if (connected) brandColor else Color(0xFF3A3D46)),
                contentAlignment = Alignment.Center) {
                Text(if (connected) "已加速" else "点击加速", color = if (connected) brandDarkColor else Color.White,
                    fontSize = 22.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(20.dp))
            Text(if (status == null) "未连接" else "已连接 ${node.title} · ${status.millis} ms",
                color = Color.White, fontSize = 15.sp)
        }
    }
}

/** Reads the flash-pack config JSON; without a node in it, the node is PopupState's default one. */
fun parseFlashPackConfig(raw: String?): VpnData {
    // Null, malformed or non-object text all end up as an empty JSONObject, because runCatching
    // swallows the parse error. The tab labels then take their defaults and the node is the
    // default one.
    val json = raw?.let { runCatching { JSONObject(it) }.getOrNull() } ?: JSONObject()
    // optJSONObject gives null when a key is missing or is not an object, so a node anywhere but
    // primary.node is ignored.
    val given = json.optJSONObject("primary")?.optJSONObject("node")
    val o = given ?: JSONObject()
    fun s(k: String) = o.optString(k, "")
    fun b(k: String) = o.optBoolean(k, false)
    // isNull is true both for a missing key and for JSON null, so both give null here. A present
    // value that can't be read as a number becomes NaN.
    fun f(k: String) = if (o.isNull(k)) null else o.optDouble(k).toFloat()
    // Missing or JSON null gives null. A value that can't be read as an int becomes 0, and 1.9
    // becomes 1.
    fun i(k: String) = if (o.isNull(k)) null else o.optInt(k)
    // Once a node object is present, absent keys take the helpers' fallbacks rather than
    // PopupState's defaults: strings become empty, booleans false, showSecondaryButton false and
    // autoCloseSeconds null. Only the three fractions fall back to the constructor's values. So an
    // empty node {} differs from no node at all.
    val node = if (given == null) PopupState() else PopupState(
        host = s("host"), port = o.optInt("port"), title = s("title"), titleSize = f("titleSize"),
        titleColor = s("titleColor"), titleHidden = b("titleHidden"), titlePosition = f("titlePosition"),
        titleSpacing = i("titleSpacing"), message = s("message"), messagePosition = f("messagePosition"),
        messageSize = f("messageSize"), heightFraction = f("heightFraction"),
        horizontalPadding = i("horizontalPadding"), textHorizontalPadding = i("textHorizontalPadding"),
        buttonGradient = s("buttonGradient"), buttonCornerRadius = i("buttonCornerRadius"),
        buttonHeight = i("buttonHeight"), showSecondaryButton = b("showSecondaryButton"),
        secondaryButtonText = s("secondaryButtonText"), primaryButtonText = s("primaryButtonText"),
        backgroundColor = s("backgroundColor"), transparentBackground = b("transparentBackground"),
        clickToConfirm = b("clickToConfirm"), clickToClose = b("clickToClose"), confirmText = s("confirmText"),
        buttonWidthFraction = f("buttonWidthFraction") ?: 0.62f, buttonHeightFraction = f("buttonHeightFraction"),
        buttonFontSize = f("buttonFontSize"), textColor = s("textColor"),
        line1 = s("line1"), line2 = s("line2"), line3 = s("line3"),
        textAreaHeightFraction = f("textAreaHeightFraction") ?: 0.6f, bodyFontSize = f("bodyFontSize"),
        firstLineBold = b("firstLineBold"), backgroundUrl = s("backgroundUrl"), tappable = b("tappable"),
        cardWidthFraction = f("cardWidthFraction") ?: 1f, hasBorder = b("hasBorder"), posterUrl = s("posterUrl"),
        fallbackPosterUrl = s("fallbackPosterUrl"), contentHidden = b("contentHidden"), imageUrl = s("imageUrl"),
        showImage = b("showImage"), footerText = s("footerText"), autoCloseSeconds = i("autoCloseSeconds")
    )
    // The labels are read from the top level, so they keep their defaults whenever they are
    // absent, whether or not a node was given.
    return VpnData(json.optString("leftTabLabel", "智能加速"), json.optString("rightTabLabel", "加速节点"), FlashPackPrimary(node))
}

/**
 * Collects the node's image URLs in this fixed order and drops blank ones; e.g. only posterUrl set
 * gives a one-item list.
 */
fun flashPackPrefetchUrls(config: VpnData): List<String> = with(config.primary.node) {
    listOf(backgroundUrl, posterUrl, fallbackPosterUrl, imageUrl).filter { it.isNotBlank() }
}

/**
 * AppScaffold reads the cached config only once, at start; so this stores the server's current one
 * for the next start, then has coil fetch the images of the shown config and of the stored one.
 */
suspend fun prefetchFlashPack(context: Context, config: VpnData) {
    // Order matters: the cache is read only after this refresh has returned.
    refreshConfig("flash-pack", "flash_pack_config")
    val stored = parseFlashPackConfig(cachedConfig("flash_pack_config").toString())
    // distinct queues a URL once even when both configs name it. enqueue returns at once, so this
    // function does not wait for any image to load.
    val loader = SingletonImageLoader.get(context)
    (flashPackPrefetchUrls(config) + flashPackPrefetchUrls(stored)).distinct()
        .forEach { loader.enqueue(ImageRequest.Builder(context).data(it).build()) }
}

/** Connects to the node; a connect that fails or takes over 5 s gives no status. */
suspend fun connectFlashNode(context: Context, node: FlashNode): DurationMillis? = withContext(Dispatchers.IO) {
    // withContext(Dispatchers.IO) keeps the blocking connect off the caller's thread. A refused
    // connect, an unknown host, or a timeout (SocketTimeoutException) all are IOExceptions and end
    // in the catch.
    try {
        val start = System.nanoTime()
        // use closes the socket straight after connecting, so only the connect itself is timed,
        // bounded by the 5000 ms timeout.
        Socket().use { it.connect(InetSocketAddress(node.host, node.port), 5000) }
        // nanoTime is monotonic, so wall-clock changes can't skew the span. Integer division
        // truncates; e.g. 42,900,000 ns gives 42 ms.
        DurationMillis((System.nanoTime() - start) / 1_000_000)
    } catch (e: IOException) {
        null
    }
}

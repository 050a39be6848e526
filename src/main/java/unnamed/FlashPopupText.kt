/*
 * Composable pieces for a full-screen popup dialog and for a two-tab VPN screen. The dialog hands
 * its body to a lambda called with the current composer. FlashPopupContent layers an optional
 * title and message, placed either at fractional heights or inside a main column, above
 * FlashPopupButtonRow. Styling is read from PopupState: nullable sizes and paddings fall back to
 * fixed defaults, and hex color strings go through parseHexColor, which returns null on bad input
 * so callers can pick a fallback. VpnScreen stacks a tappable panel that fills the remaining
 * height over a bottom tab row whose selection follows isOtherOn.
 */
package unnamed

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import java.util.Locale

/**
 * Used as the primary button's fallback container color and as the selected tab's text and
 * underline color; the leading FF byte makes it fully opaque.
 */
internal val brandColor = Color(0xFFE9B91F)
internal val brandDarkColor = Color(0xFF222222)
/**
 * Shadow applied to every white text in the popup so it stays legible over any background.
 */
internal val textShadow = Shadow(color = Color(0xCC000000), offset = Offset(0f, 2f), blurRadius = 8f)
/**
 * Size falls back to 20sp when titleSize is null, and a titleColor that does not parse gives
 * white.
 */
@Composable
internal fun FlashPopupTitle(state: PopupState) {
  Text(text = state.title,
      fontSize = ((state.titleSize ?: 20f).sp),
      fontWeight = FontWeight.Bold,
      color = parseHexColor(state.titleColor) ?: Color.White,
      textAlign = TextAlign.Center,
      style = TextStyle(shadow = textShadow))
}

@Composable
internal fun FlashPopupDialog(state: PopupState,
    disabled: Boolean = false,
    loading: Boolean = false,
    onClick: () -> Unit,
    onSecondaryClick: (() -> Unit)?) {
  // Tapping outside runs the secondary action only when the secondary button is shown and not
  // disabled. Back press never dismisses because dismissOnBackPress is false. The dialog stays up
  // until the caller stops composing it. Turning off the platform width and decorFitsSystemWindows
  // lets the content draw edge to edge.
  Dialog(onDismissRequest = {
    if (!disabled && state.showSecondaryButton) {
      onSecondaryClick?.invoke()
    }
  }, properties = DialogProperties(dismissOnBackPress = false, usePlatformDefaultWidth = false,
      decorFitsSystemWindows = false)) {
    // The body is MultiCaseComposeLambda run with this composer: disabled is its closing flag (no
    // taps), and loading lets the card show its preferred poster (posterUrl) while a connect runs.
    MultiCaseComposeLambda(state, onClick, onSecondaryClick ?: {}, disabled, loading)(currentComposer, 0)
  }
}

/**
 * Draws up to three overlapping layers in the Box: a positioned title column, a positioned message
 * column and the main column. Each positioned column fills the full height.
 */
@Composable
internal fun BoxScope.FlashPopupContent(state: PopupState,
    disabled: Boolean,
    onClick: () -> Unit,
    onSecondaryClick: (() -> Unit)?,
    modifier: Modifier,
    clickThrough: Boolean) {
  with(state) {
    // Title placed at a relative vertical position of the full height
    if (!title.isBlank() && !titleHidden && titlePosition != null) {
      Column(modifier = Modifier.align(Alignment.TopCenter).fillMaxWidth().fillMaxHeight(),
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = Alignment.CenterHorizontally) {
        // Two spacers split the free height. For example, titlePosition 0.3 gives weights 0.3
        // above and 0.7 below, so the title sits about 30% down. Clamping to 0.05..0.95 keeps both
        // weights above zero, which Modifier.weight requires. A value of 1.2 becomes 0.95 above
        // and 0.05 below.
        Spacer(Modifier.weight(titlePosition.toFloat().coerceIn(0.05f, 0.95f)))
        FlashPopupTitle(state)
        Spacer(Modifier.weight(1f - titlePosition.toFloat().coerceIn(0.05f, 0.95f)))
      }
    }
    // Message placed at a relative vertical position of the full height
    if (!message.isBlank() && messagePosition != null) {
      Column(modifier = Modifier.align(Alignment.TopCenter).fillMaxWidth().fillMaxHeight(),
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = Alignment.CenterHorizontally) {
        // Same split as the title, except the message is always white and has no color field.
        Spacer(Modifier.weight(messagePosition.toFloat().coerceIn(0.05f, 0.95f)))
        Text(text = message, fontSize = ((messageSize ?: 14f).sp),
            color = Color.White,
            textAlign = TextAlign.Center,
            style = TextStyle(shadow = textShadow))
        Spacer(Modifier.weight(1f - messagePosition.toFloat().coerceIn(0.05f, 0.95f)))
      }
    }
    // When heightFraction is null, the column is centered and sized to its content. Otherwise it
    // is anchored at the top, spans that fraction of the height, and packs its content to the
    // bottom. With 0.8, for example, the buttons end at 80% of the height.
    Column(modifier = Modifier.align(if (heightFraction == null) {
      Alignment.Center
    } else {
      Alignment.TopCenter
    }).fillMaxWidth().let {
      // With clickThrough set, an empty tap detector sits on the column, so taps on it are taken
      // there and do nothing.
      if (clickThrough) it.pointerInput(Unit) { detectTapGestures { } } else it
    }.let { if (heightFraction == null) it else it.fillMaxHeight(heightFraction) }.padding(
        horizontal = ((horizontalPadding ?: 34)).dp).then(modifier),
        verticalArrangement = if (heightFraction == null) {
          Arrangement.Top
        } else {
          Arrangement.Bottom
        },
        horizontalAlignment = Alignment.CenterHorizontally) {
      // Title and message appear here only when they have no position, so each is drawn in exactly
      // one place.
      if (!title.isBlank() && !titleHidden && titlePosition == null) {
        FlashPopupTitle(state)
      }
      if (!message.isBlank() && messagePosition == null) {
        // The 10dp gap is added only with a message, and it comes after the title if one is shown.
        Spacer(modifier = Modifier.height(10.dp))
        Text(text = message, fontSize = ((messageSize ?: 14f).sp),
            color = Color.White,
            textAlign = TextAlign.Center,
            style = TextStyle(shadow = textShadow))
      }
      Spacer(modifier = Modifier.height(20.dp))
      FlashPopupButtonRow(state, disabled, onClick, onSecondaryClick)
    }
  }
}

@Composable
internal fun FlashPopupButtonRow(state: PopupState,
    disabled: Boolean,
    onClick: () -> Unit,
    onSecondaryClick: (() -> Unit)?,
    modifier: Modifier = Modifier) {
  // Comma-separated (ASCII or full-width) list of hex colors for the main button gradient
  val colorStops = state.buttonGradient.split(',', '\uff0c').mapNotNull { parseHexColor(it.trim()) }
  // Fewer than two parseable stops means no gradient. For example, "#FF0000,bad" gives one stop,
  // so the button keeps the brand colors.
  val brush = if (colorStops.size < 2) null else {
    Brush.verticalGradient(colorStops)
  }
  // Corner radius defaults to 12dp and height to 46dp. The shape is shared by the primary button's
  // background and its own shape.
  val buttonShape = RoundedCornerShape((state.buttonCornerRadius ?: 12).dp)
  val buttonHeight = (state.buttonHeight ?: 46).dp
  Row(modifier = modifier, horizontalArrangement = Arrangement.spacedBy(12.dp),
      verticalAlignment = Alignment.Top) {
    // Needs both the state flag and a non-null callback. Its corners stay at a fixed 12dp,
    // whatever buttonCornerRadius is.
    if (state.showSecondaryButton && onSecondaryClick != null) {
      OutlinedButton(onClick = onSecondaryClick,
          modifier = Modifier.weight(1f).height(buttonHeight),
          enabled = !disabled,
          shape = RoundedCornerShape(12.dp),
          colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White),
          border = BorderStroke(1.dp, Color(0x99FFFFFF))) { Text(text = state.secondaryButtonText) }
    }
    // Both buttons weigh 1f, so they split the row equally when both are shown. A gradient is
    // painted as a background clipped to buttonShape, behind a transparent container with white
    // text.
    Button(onClick = onClick,
        modifier = Modifier.weight(1f).height(buttonHeight).let {
          if (brush == null) {
            it
          } else it.background(brush, buttonShape)
        },
        enabled = !disabled,
        shape = buttonShape,
        colors = if (brush == null) {
          ButtonDefaults.buttonColors(containerColor = brandColor,
              contentColor = brandDarkColor)
        } else {
          ButtonDefaults.buttonColors(
              containerColor = Color.Transparent,
              contentColor = Color.White)
        }) { Text(text = state.primaryButtonText) }
  }
}

@Composable
internal fun FlashPopupCardTextLine(line: String, baseTitleSizeSp: Float?) {
  // Blank lines draw nothing, not even padding. The size defaults to 14sp.
  if (line.isBlank()) return
  Text(
      text = line,
      modifier = Modifier.fillMaxWidth().padding(
          horizontal = 18.dp,
          vertical = 4.dp),
      color = Color.White,
      fontSize = ((baseTitleSizeSp ?: 14f).sp),
      textAlign = TextAlign.Center,
      style = TextStyle(shadow = textShadow))
}

// Accepts RRGGBB (made opaque) or AARRGGBB, with or without a leading '#'
internal fun parseHexColor(value: String): Color? {
  // "#336699" becomes 0x336699 OR 0xFF000000, which is 0xFF336699, fully opaque. An eight-digit
  // "80FFFFFF" keeps its own alpha of 0x80. Other lengths, such as "FFF", and non-hex characters
  // give null.
  val hex = value.trim().removePrefix("#")
  val argb = when (hex.length) {
    6 -> hex.toLongOrNull(16)?.or(0xFF000000L)
    8 -> hex.toLongOrNull(16)
    else -> null
  } ?: return null
  // toInt keeps the low 32 bits, which Color(Int) reads as ARGB.
  return Color(argb.toInt())
}

@Composable
internal fun flashPosterImage(posterUrl: String,
    modifier: Modifier,
    fitMode: String) {
  // A blank URL draws no image and starts no request.
  if (posterUrl.isBlank()) return
  AsyncImage(model = ImageRequest.Builder(LocalContext.current).data(posterUrl).build(),
      contentDescription = null,
      modifier = modifier,
      contentScale = when (fitMode.lowercase(Locale.ROOT)) {
        "crop" -> ContentScale.Crop
        "fit" -> ContentScale.Fit
        else -> /* fillWidth */ ContentScale.FillWidth
      })
}

/**
 * Dark-to-amber stops for the VPN screen's vertical background gradient.
 */
private val gradientColors = listOf(Color(0xFF15161A), Color(0xFF23262F), Color(0xFF3A2E18))

@Composable
internal fun VpnScreen(vpn: VpnData,
    isOn: Boolean,
    status: DurationMillis?,
    isOtherOn: Boolean,
    onSelect: (Boolean) -> Unit,
    onToggle: () -> Unit) {
  Column(modifier = Modifier.fillMaxSize().background(Brush.verticalGradient(gradientColors)),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start) {
    // The panel takes all the height above the tab row. It reacts to taps only while isOn is
    // false, so a tap can start the toggle but never stop it. A null indication removes the
    // ripple, and the remembered interaction source persists across recompositions.
    BoxWithConstraints(modifier = Modifier.fillMaxWidth().weight(1f).clickable(
        interactionSource = remember { MutableInteractionSource() },
        indication = null,
        enabled = !isOn,
        onClickLabel = "开启加速") { onToggle() }) { VpnConnectPanel(vpn, isOtherOn, status) }
    Row(modifier = Modifier.fillMaxWidth().background(Color(0xFF23262F)).navigationBarsPadding().padding(
        vertical = 4.dp), horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top) {
      // The left tab is selected when isOtherOn is false. Tapping a tab passes false or true to
      // onSelect, and the caller decides the new state.
      VpnTabItem(vpn.leftTabLabel, !isOtherOn, Modifier.weight(1f), onClick = { onSelect(false) })
      VpnTabItem(vpn.rightTabLabel, isOtherOn, Modifier.weight(1f), onClick = { onSelect(true) })
    }
  }
}

@Composable
internal fun VpnTabItem(text: String,
    selected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit) {
  Column(modifier = modifier.clickable { onClick() }.padding(vertical = 10.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.CenterHorizontally) {
    Text(text = text, fontSize = 15.sp, fontWeight = if (selected) {
      FontWeight.Bold
    } else FontWeight.Normal, color = if (selected) brandColor else Color.White)
    Spacer(modifier = Modifier.height(6.dp))
    // The underline always takes 28x3dp and is only transparent when unselected, so tab height
    // does not shift when selection changes.
    Box(modifier = Modifier.width(28.dp).height(3.dp).clip(
        RoundedCornerShape(2.dp)).background(if (selected) brandColor else Color.Transparent))
  }
}

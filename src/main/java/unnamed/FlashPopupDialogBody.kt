/*
 * Draws a flash popup into a caller-supplied BoxWithConstraintsScope by reading PopupState fields
 * once at the top of invoke and passing them down to poster, text and content helpers. Control
 * splits first on whether a title poster URL is present, then on the image URL and showImage, and
 * each branch stacks its card over the background poster. The disabled flag gates every clickable
 * here, and onConfirm is the shared confirm action for cards, buttons and nested content. A close
 * button keyed on autoCloseSeconds is added after the card branch in every layout.
 */
package unnamed

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * Renders one flash popup from its PopupState: a full-screen background poster, one of three card
 * layouts chosen by which posters and images are present, and an optional delayed close button.
 */
class FlashPopupDialogBody(
    val popupData: PopupState,
    val onConfirm: () -> Unit,
    val onClose: (() -> Unit)?,
    val useAltTitle: Boolean,
    val disabled: Boolean,
) {

  /**
   * Must be called from inside a BoxWithConstraints content block, because the body uses that
   * scope's maxHeight and align.
   */
  @Composable
  operator fun invoke(scope: BoxWithConstraintsScope) {
    // Entering the scope lets child modifiers call align and read maxHeight on the enclosing
    // constraints.
    with(scope) {
      val backgroundUrlValue = popupData.backgroundUrl
      val widthFraction = popupData.buttonWidthFraction
      val titleSizeValue = popupData.titleSize
      val tappable = popupData.tappable
      val showConfirmValue = popupData.clickToConfirm
      val cardWidthFraction = popupData.cardWidthFraction
      val confirmTextValue = popupData.confirmText

      // Drawn first so that every card emitted later in this Box stacks on top of the background.
      flashPosterImage(
          posterUrl = backgroundUrlValue,
          modifier = Modifier.fillMaxSize(),
          fitMode = "width",
      )
      // This framed look, with rounded clip, translucent fill, thin border and padding, is applied
      // only when hasBorder is set. It reaches only the FlashPopupContent calls, never the
      // image-based cards.
      val cardScrollModifier = if (popupData.hasBorder) {
        Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(Color(0x8C000000))
            .border(width = 1.dp, color = Color(0x33FFFFFF), shape = RoundedCornerShape(20.dp))
            .padding(horizontal = 18.dp, vertical = 20.dp)
      } else {
        Modifier
      }
      // The preferred poster is only used when allowed and present; otherwise the fallback one.
      val titlePosterUrl = if (!useAltTitle || popupData.posterUrl.isBlank())
          popupData.fallbackPosterUrl
      else
          popupData.posterUrl
      val contentHiddenValue = popupData.contentHidden

      // When no title poster URL is left after the fallback choice, the card layouts are skipped
      // and only FlashPopupContent is drawn, unless the content is hidden.
      if (titlePosterUrl.isNotBlank()) {
        val imageUrlValue = popupData.imageUrl
        // The first layout needs both a non-blank imageUrl and showImage. If the image exists but
        // showImage is false, the column layout below is used instead.
        if (imageUrlValue.isNotBlank() && popupData.showImage) {
          // Card width is cardWidthFraction × 0.62, clamped to 0.3..1. For example, 1.0 gives 0.62
          // and 0.4 gives 0.248, which is raised to 0.3. With clickToConfirm the whole card
          // confirms, falling back to a fixed label when confirmText is blank. Otherwise it only
          // gets a pointer handler.
          Box(
              modifier = Modifier
                  .align(Alignment.Center)
                  .fillMaxWidth((cardWidthFraction * 0.62f).coerceIn(0.3f, 1f))
                  .heightIn(max = maxHeight * 0.9f)
                  .padded(18f)
                  .then(
                      if (showConfirmValue) Modifier.clickable(
                          enabled = !disabled,
                          onClickLabel = confirmTextValue.takeIf { it.isNotBlank() }
                              ?: "\u786e\u8ba4",
                          onClick = onConfirm
                      ) else Modifier.pointerInput(Unit, PointerHandlerFn.primary)
                  ),
              contentAlignment = Alignment.TopStart
          ) {
            flashPosterImage(
                posterUrl = titlePosterUrl,
                modifier = Modifier
                    .fillMaxWidth()
                    .wrapContentHeight(),
                fitMode = "width",
            )
            // matchParentSize sizes this box to the poster drawn above, so the slot content is
            // laid out within the poster's bounds.
            BoxWithConstraints(
                modifier = Modifier.matchParentSize()
            ) {
              // The slot composable is invoked directly with this constraints scope and the
              // current composer, receiving the image URL that this branch has already checked is
              // non-blank.
              SlotContentLambda(popupData, disabled, onConfirm, imageUrlValue)(this, currentComposer, 0)
            }
          }
        } else if (imageUrlValue.isNotBlank()) {
          // In the column layout, tappable adds only a pointer handler on the column. Confirming
          // happens solely through the image button further down.
          Column(
              modifier = Modifier
                  .align(Alignment.Center)
                  .fillMaxWidth((cardWidthFraction * 0.62f).coerceIn(0.3f, 1f))
                  .then(
                      if (tappable) Modifier.pointerInput(
                          Unit,
                          PointerHandlerFn.secondary
                      ) else Modifier
                  ),
              verticalArrangement = Arrangement.Top,
              horizontalAlignment = Alignment.CenterHorizontally
          ) {
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.TopStart
            ) {
              flashPosterImage(
                  posterUrl = titlePosterUrl,
                  modifier = Modifier
                      .fillMaxWidth()
                      .padded(18f)
                      .wrapContentHeight(),
                  fitMode = "width",
              )
              // The footer overlays the bottom of the title poster. Its end padding (50dp) is
              // wider than its start padding (18dp). It uses titleSize, or 16sp when titleSize is
              // null.
              if (popupData.footerText.isNotBlank()) {
                Text(
                    text = popupData.footerText,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(start = 18.dp, end = 50.dp)
                        .padding(bottom = 20.dp),
                    color = Color.White,
                    fontSize = (titleSizeValue ?: 16f).sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    style = TextStyle(shadow = textShadow)
                )
              }
            }
            // Both text lines are passed the same base title size, which may be null.
            FlashPopupCardTextLine(
                line = popupData.line1,
                baseTitleSizeSp = titleSizeValue
            )
            FlashPopupCardTextLine(
                line = popupData.line2,
                baseTitleSizeSp = titleSizeValue
            )
            // Button width is buttonWidthFraction clamped to 0.2..1, so 0.1 becomes 0.2 and 1.5
            // becomes 1.
            Box(
                modifier = Modifier
                    .fillMaxWidth(widthFraction.coerceIn(0.2f, 1f))
                    .padding(top = 12.dp)
                    .clickable(
                        enabled = !disabled,
                        onClickLabel = confirmTextValue.takeIf { it.isNotBlank() }
                            ?: "\u786e\u8ba4",
                        onClick = onConfirm
                    ),
                contentAlignment = Alignment.TopStart
            ) {
              flashPosterImage(
                  posterUrl = imageUrlValue,
                  modifier = Modifier
                      .fillMaxWidth()
                      .wrapContentHeight(),
                  fitMode = "width",
              )
              if (confirmTextValue.isNotBlank()) {
                // An explicit buttonFontSize wins. Otherwise the size scales with the button
                // width: widthFraction 0.62 gives 16sp, 0.31 gives 8 (raised to 10), and 1.5 gives
                // about 38.7 (capped at 30).
                val cardTextPx = (popupData.buttonFontSize
                    ?: (widthFraction / 0.62f * 16f).coerceIn(10f, 30f)).sp
                Text(
                    text = popupData.confirmText,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(horizontal = 12.dp),
                    color = Color.White,
                    fontSize = cardTextPx,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    style = TextStyle(shadow = textShadow)
                )
              }
            }
          }
        } else {
          // This layout is used when there is no image. Click handling has a precedence:
          // clickToConfirm makes the card confirm, else tappable adds a pointer handler, else the
          // card has no input modifier.
          Box(
              modifier = Modifier
                  .align(Alignment.Center)
                  .fillMaxWidth((cardWidthFraction * 0.62f).coerceIn(0.3f, 1f))
                  .heightIn(max = maxHeight * 0.9f)
                  .padded(18f)
                  .then(
                      if (showConfirmValue) Modifier.clickable(
                          enabled = !disabled,
                          onClickLabel = confirmTextValue.takeIf { it.isNotBlank() }
                              ?: "\u786e\u8ba4",
                          onClick = onConfirm
                      ) else if (tappable) Modifier.pointerInput(
                          Unit,
                          PointerHandlerFn.tertiary
                      ) else Modifier
                  ),
              contentAlignment = Alignment.TopStart
          ) {
            flashPosterImage(
                posterUrl = titlePosterUrl,
                modifier = Modifier
                    .fillMaxWidth()
                    .wrapContentHeight(),
                fitMode = "width",
            )
            // When contentHidden is set, only the title poster is drawn in this card.
            if (!contentHiddenValue) {
              // When the card itself has no confirm click but is tappable, clickThrough is set.
              FlashPopupContent(
                  state = popupData,
                  disabled = disabled,
                  onClick = onConfirm,
                  onSecondaryClick = onClose,
                  modifier = cardScrollModifier,
                  clickThrough = tappable && showConfirmValue.not()
              )
            }
          }
        }
      } else if (!contentHiddenValue) {
        // With no title poster, the content sits directly over the background, and clickThrough
        // follows tappable alone.
        FlashPopupContent(
            state = popupData,
            disabled = disabled,
            onClick = onConfirm,
            onSecondaryClick = onClose,
            modifier = cardScrollModifier,
            clickThrough = popupData.tappable
        )
      }

      val autoCloseSeconds = popupData.autoCloseSeconds
      // The button needs a positive delay and a close callback. A null, zero or negative value, or
      // a null onClose, means no close button is ever shown.
      if (autoCloseSeconds != null && autoCloseSeconds > 0 && onClose != null) {
        // The close button only shows up once the configured delay has passed.
        val closeButtonVisible = remember(autoCloseSeconds) { mutableStateOf(false) }
        LaunchedEffect(autoCloseSeconds) {
          // Seconds are converted to milliseconds, so 3 waits 3000 ms. If the composable leaves
          // composition first, the coroutine is cancelled and the flag is never set.
          delay(autoCloseSeconds * 1000L)
          closeButtonVisible.value = true
        }
        if (closeButtonVisible.value) {
          // The button is a 36dp circle at the top-right corner, placed below the status bar
          // inset. It is disabled along with the rest of the popup, and tapping it calls onClose
          // without closing anything by itself.
          Box(
              modifier = Modifier
                  .align(Alignment.TopEnd)
                  .statusBarsPadding()
                  .padding(top = 12.dp, end = 16.dp)
                  .size(36.dp)
                  .clip(CircleShape)
                  .background(Color(0x66000000))
                  .clickable(
                      enabled = !disabled,
                      onClickLabel = "\u5173\u95ed",
                      onClick = onClose
                  ),
              contentAlignment = Alignment.Center
          ) {
            Text(
                text = "\u2715",
                color = Color.White,
                fontSize = 18.sp
            )
          }
        }
      }
    }
  }
}

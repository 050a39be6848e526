/*
 * Composes the flash popup's image card inside a box-with-constraints: an optional centred title
 * and up to three body lines in a text area at the top, then a clickable poster image with its
 * label drawn over it. Every size, colour and text comes from the PopupState given to the
 * constructor, which also stores the poster URL and click action. The stored values are held as
 * Any? and cast back on each call. invoke takes the box scope, the Composer and an int of changed
 * bits; it decides from those bits and the composer whether the body has to run, and otherwise
 * skips to the end of its group. The text area and the button area are both aligned to the box's
 * top and sized as fractions of its height, so they overlap, and each places its content at its
 * own bottom edge.
 */
package unnamed

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp

// The flash popup's image card body (text area and image button) as an erased composable lambda.
class SlotContentLambda : (Any?, Any?, Any?) -> Any? {
    /**
     * first is the PopupState and second the poster URL; invoke casts both back, so any other type
     * would fail there with a ClassCastException.
     */
    val first: Any?
    val second: Any?
    val buttonDisabled: Boolean
    /**
     * Cast back to () -> Unit in invoke and used as the button's click handler.
     */
    val onButtonClick: Any?

    constructor(
        state: PopupState,
        buttonDisabled: Boolean,
        action: () -> Unit,
        s: String
    ) : super() {
        this.first = state
        this.buttonDisabled = buttonDisabled
        this.onButtonClick = action
        this.second = s
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        val state = this.first as PopupState
        val action = this.onButtonClick as () -> Unit
        val s = this.second as String
        // The scope must be a BoxWithConstraintsScope; only its BoxScope side, align, is used.
        val boxScope: BoxScope = p1 as BoxWithConstraintsScope
        val composer = p2 as Composer
        // Bits of this int report which inputs changed; the checks below read bits 0 to 4.
        var changedFlags = p3 as Int
        // When the caller leaves the box-scope bits unset, the composer is asked instead: 4
        // marks it changed, 2 unchanged.
        if ((changedFlags and 6) == 0) {
            changedFlags = changedFlags or (if (composer.changed(boxScope)) 4 else 2)
        }
        // The body runs unless the flags report nothing changed; a skipped body reuses the
        // previous output via skipToGroupEnd.
        if ((changedFlags and 0x13) != 18 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    616729548,
                    changedFlags,
                    -1,
                    "com.shnh.chengziqipao.FlashPopupDialog.<anonymous>.<anonymous>.<anonymous>.<anonymous> (FlashPackScreens.kt:211)"
                )
            }
            val buttonWidth = state.buttonWidthFraction
            val btnText = state.confirmText
            val title = state.title

            // Blank colour strings fall back: body text to white, title to the body colour.
            val bodyColorText = state.textColor.trim().takeUnless { it.isBlank() }
            val bodyColor: Color = bodyColorText?.let { parseHexColor(it) } ?: Color.White
            val titleColorText = state.titleColor.trim().takeUnless { it.isBlank() }
            val titleColor: Color = titleColorText?.let { parseHexColor(it) } ?: bodyColor

            // Blank lines are dropped, and message is used only when all three are blank; e.g.
            // "", "A", " " gives ["A"].
            var bodyLines: List<String> =
                listOf(state.line1, state.line2, state.line3).filter { !it.isBlank() }
            if (bodyLines.isEmpty()) {
                bodyLines = listOf(state.message).filter { !it.isBlank() }
            }
            // The text area is left out entirely when there is neither a title nor a body
            // line, but the button area below is still drawn.
            val shouldShow = !(title.isBlank() && bodyLines.isEmpty())
            val body: @Composable () -> Unit = {
                if (shouldShow) {
                    // The text area hangs from the box's top at 5 % to 100 % of its height (0
                    // gives 0.05, 1.4 gives 1.0); the column sits at its bottom, so a smaller
                    // fraction lifts the text.
                    val boxMod: Modifier = with(boxScope) { Modifier.align(Alignment.TopCenter) }
                        .fillMaxWidth()
                        .fillMaxHeight(state.textAreaHeightFraction.coerceIn(0.05f, 1.0f))
                    Box(boxMod) {
                        val columnMod: Modifier =
                            Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                        val horizontalPadding = state.textHorizontalPadding
                        // A null padding means 24 dp on each side.
                        val paddedColumnMod = columnMod.padding(horizontal = Dp((horizontalPadding ?: 24).toFloat()))
                        val hAlign = Alignment.CenterHorizontally
                        Column(paddedColumnMod, Arrangement.Top, hAlign) {
                            // A hidden or blank title removes only the title and its spacer; body lines
                            // still show.
                            val noTitle = title.isBlank() || state.titleHidden
                            if (!noTitle) {
                                // 24 sp when the state gives no title size.
                                val titleSize = state.titleSize ?: 24.0f
                                Text(
                                    state.title, color = titleColor, fontSize = titleSize.sp,
                                    fontWeight = FontWeight.Bold, textAlign = TextAlign.Center
                                )
                                val spacer = state.titleSpacing ?: 0
                                // Zero or negative spacing adds no spacer.
                                if (spacer > 0) {
                                    Spacer(Modifier.height(Dp(spacer.toFloat())))
                                }
                            }
                            bodyLines.forEachIndexed { index, bodyLine ->
                                val bodySize = state.bodyFontSize ?: 13.0f
                                // Only the first line may be bold.
                                val bodyWeight =
                                    if (state.firstLineBold && index == 0) FontWeight.Bold else FontWeight.Normal
                                // Each body line is kept to one line of text and spaced 4 dp below
                                // the one before.
                                Text(
                                    bodyLine,
                                    Modifier.fillMaxWidth().padding(top = Dp(4.0f)),
                                    bodyColor, fontSize = bodySize.sp, fontWeight = bodyWeight,
                                    textAlign = TextAlign.Center, maxLines = 1
                                )
                            }
                        }
                    }
                }

                // Button width is clamped to 0.2..1.0 of the available width; e.g. 0.1 becomes
                // 0.2.
                val btnModifier: Modifier = with(boxScope) { Modifier.align(Alignment.TopCenter) }
                    .fillMaxWidth(buttonWidth.coerceIn(0.2f, 1.0f))
                val buttonHeight = state.buttonHeightFraction
                // A null height fraction means 0.85; the result is clamped to 0.05..1.0.
                val buttonAreaMod = btnModifier.fillMaxHeight((buttonHeight ?: 0.85f).coerceIn(0.05f, 1.0f))
                Box(buttonAreaMod) {
                    // The button is anchored at the bottom of its area, so a 0.85 height fraction
                    // puts the image's bottom at 85 % of the box.
                    val buttonMod: Modifier =
                        Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                    // A disabled button still draws its image and label but ignores clicks.
                    val canClickButton = !buttonDisabled
                    val hasButtonText = !btnText.isBlank()
                    val btnLabelText = if (hasButtonText) btnText else null
                    // The click label falls back to a fixed string when the button text is blank; the
                    // visible label below is skipped in that case.
                    val btnLabel = btnLabelText ?: "确认"
                    // The click label is what accessibility services announce for the click
                    // action.
                    val btnModifier2 = buttonMod.clickable(
                        enabled = canClickButton,
                        onClickLabel = btnLabel,
                        onClick = action
                    )
                    Box(btnModifier2) {
                        // The image fills the button width and takes its own height; the label is drawn
                        // over it.
                        flashPosterImage(posterUrl = s, modifier = Modifier.fillMaxWidth().wrapContentHeight(), fitMode = "width")
                        if (!btnText.isBlank()) {
                            val buttonTextMod = Modifier.align(Alignment.Center)
                                .padding(horizontal = Dp(12.0f))
                            val buttonFontSize = state.buttonFontSize
                            // Without an explicit size, the label scales with the raw, unclamped button
                            // width: 0.62 gives 16 sp, 0.31 gives 8 which is raised to 10, and 1.5 gives
                            // about 38.7 which is capped at 30.
                            val buttonTextSize =
                                (buttonFontSize ?: (buttonWidth / 0.62f * 16.0f).coerceIn(10.0f, 30.0f)).sp
                            val style = TextStyle(shadow = textShadow)
                            Text(
                                btnText, buttonTextMod, Color.White, fontSize = buttonTextSize,
                                fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, style = style
                            )
                        }
                    }
                }
            }
            // The body lambda runs at once with this call's composer and 0 as its changed bits, so
            // its content is composed right here.
            @Suppress("UNCHECKED_CAST")
            (body as (Composer, Int) -> Unit).invoke(composer, 0)
            // Ends the trace section only when one is in progress, matching the start above.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
        // Returns Unit to fit the Any? result of the three-argument function type.
        return Unit
    }
}

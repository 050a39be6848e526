package unnamed

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * The flash popup's dialog body as an erased composable. first, second, third and the two flags
 * hold its arguments, so the constructor must put them in the slots invoke casts them back from.
 */
class MultiCaseComposeLambda private constructor(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val firstFlag: Boolean,
    private val secondFlag: Boolean,
) : ComposeFunction2 {
    /**
     * onConfirm goes in first, onClose in second and popup in third. firstFlag holds closing and
     * secondFlag holds success.
     */
    constructor(
        popup: PopupState,
        onConfirm: () -> Unit,
        onClose: () -> Unit,
        closing: Boolean,
        success: Boolean,
    ) : this(
        first = onConfirm,
        second = onClose,
        third = popup,
        firstFlag = closing,
        secondFlag = success,
    )

    /**
     * composerArg must be a Composer and changedArg an Int. A value of the wrong type in any slot
     * throws ClassCastException at its cast.
     */
    override operator fun invoke(composerArg: Any?, changedArg: Any?): Any? {
        val composer = composerArg as Composer
        val changed = changedArg as Int
        // The slots are cast here, outside the lambda, so the lambda captures typed values
        // rather than re-reading the untyped fields.
        val popup = third as PopupState
        val onConfirm = first as () -> Unit
        val onClose = second as () -> Unit
        val body: @Composable () -> Unit = {
            var modifier = Modifier.fillMaxSize()
            val background = popup.backgroundColor.trim()
                .takeUnless(CharSequence::isBlank)
                ?.let(::parseHexColor)
            modifier =
                modifier.then(
                    background?.let { Modifier.background(color = it) } ?: if (!popup.transparentBackground) {
                        // Reached only when no colour came from backgroundColor. A colour
                        // parsed from backgroundColor takes precedence over
                        // transparentBackground.
                        Modifier.background(color = Color(0xFF0B0C10))
                    } else {
                        Modifier
                    },
                )
            modifier = if (popup.clickToConfirm) {
                // clickToConfirm takes precedence over clickToClose. Both click handlers
                // are disabled while firstFlag (closing) is true, so taps during closing
                // do nothing.
                modifier.clickable(
                    enabled = !firstFlag,
                    onClickLabel =
                        popup.confirmText
                            .takeUnless(CharSequence::isBlank)
                            ?: "确认",
                    onClick = onConfirm,
                )
            } else {
                if (popup.clickToClose) {
                    modifier.clickable(
                        enabled = !firstFlag,
                        onClickLabel = "关闭",
                        onClick = onClose,
                    )
                } else {
                    // With neither click option set, the popup area itself takes no
                    // clicks.
                    modifier
                }
            }

            BoxWithConstraints(modifier = modifier) {
                // FlashPopupDialogBody receives the same handlers and flags as the click
                // modifier, so both stay in step.
                FlashPopupDialogBody(
                    popupData = popup,
                    onConfirm = onConfirm,
                    onClose = onClose,
                    useAltTitle = secondFlag,
                    disabled = firstFlag,
                )(this)
            }
        }
        // A composable lambda runs as a (Composer, Int) function; this drives it with the given composer.
        @Suppress("UNCHECKED_CAST")
        return (body as (Composer, Int) -> Unit).invoke(composer, changed)
    }
}

package unnamed

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.DatePickerKt
import androidx.compose.material3.NavigationBarItemColors
import androidx.compose.material3.NavigationBarKt
import androidx.compose.material3.NavigationItemColors
import androidx.compose.material3.NavigationItemKt
import androidx.compose.material3.NavigationRailItemColors
import androidx.compose.material3.NavigationRailKt
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle

/**
 * One class serves several composable calls. caseIndex selects the call that invoke makes. first,
 * second, third and the two flags hold that call's arguments, so each constructor must put them in
 * the slots its branch of invoke casts them back from.
 */
class MultiCaseComposeLambda private constructor(
    private val caseIndex: Int,
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val firstFlag: Boolean,
    private val secondFlag: Boolean,
) : ComposeFunction2 {
    constructor(
        action: ComposableAction,
        flag: Boolean,
        otherAction: ComposableAction,
        modifier: Modifier,
        otherFlag: Boolean,
    ) : this(
        caseIndex = 0,
        first = action,
        second = otherAction,
        third = modifier,
        firstFlag = flag,
        secondFlag = otherFlag,
    )

    /**
     * onConfirm goes in first, onClose in second and popup in third. firstFlag holds closing and
     * secondFlag holds success.
     */
    constructor(
        popup: PopupState,
        onConfirm: ComposableAction,
        onClose: ComposableAction,
        closing: Boolean,
        success: Boolean,
    ) : this(
        caseIndex = 1,
        first = onConfirm,
        second = onClose,
        third = popup,
        firstFlag = closing,
        secondFlag = success,
    )

    /**
     * This is the only constructor whose caseIndex comes from the caller. invoke reads this slot
     * layout only in branches 2 and 5.
     */
    constructor(
        colors: Any,
        flag: Boolean,
        otherFlag: Boolean,
        animationSpec: FiniteAnimationSpec<*>,
        content: ComposeFunction2,
        caseIndex: Int,
    ) : this(
        caseIndex = caseIndex,
        first = colors,
        second = animationSpec,
        third = content,
        firstFlag = flag,
        secondFlag = otherFlag,
    )

    constructor(
        flag: Boolean,
        colors: NavigationItemColors,
        otherFlag: Boolean,
        content: ComposeFunction2,
        state: State<*>,
    ) : this(
        caseIndex = 3,
        first = colors,
        second = content,
        third = state,
        firstFlag = flag,
        secondFlag = otherFlag,
    )

    constructor(
        flag: Boolean,
        textStyle: TextStyle,
        colors: NavigationItemColors,
        otherFlag: Boolean,
        content: ComposeFunction2,
    ) : this(
        caseIndex = 4,
        first = textStyle,
        second = colors,
        third = content,
        firstFlag = flag,
        secondFlag = otherFlag,
    )

    /**
     * Tagged 6, which invoke handles in its else branch. Any index not matched above is read with
     * this slot layout.
     */
    constructor(
        flag: Boolean,
        otherFlag: Boolean,
        interactionSource: InteractionSource,
        colors: TextFieldColors,
        shape: Shape,
    ) : this(
        caseIndex = 6,
        first = interactionSource,
        second = colors,
        third = shape,
        firstFlag = flag,
        secondFlag = otherFlag,
    )

    /**
     * composerArg must be a Composer and changedArg an Int. A value of the wrong type in any slot
     * throws ClassCastException at its cast.
     */
    override operator fun invoke(composerArg: Any?, changedArg: Any?): Any? {
        val composer = composerArg as Composer
        val changed = changedArg as Int
        return when (caseIndex) {
            0 -> DatePickerKt.o0(
                first as ComposableAction,
                firstFlag,
                second as ComposableAction,
                third as Modifier,
                secondFlag,
                composer,
                changed,
            )

            1 -> {
                // The slots are cast here, outside the lambda, so the lambda captures typed values
                // rather than re-reading the untyped fields.
                val popup = third as PopupState
                val onConfirm = first as ComposableAction
                val onClose = second as ComposableAction
                val body: @Composable () -> Unit = {
                    var modifier = Modifier.fillMaxSize()
                    val background = StringUtils.trim(popup.backgroundColor)
                        .toString()
                        .takeUnless(StringUtils::isBlank)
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
                                    .takeUnless(StringUtils::isBlank)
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
                        // FlashPopupContent receives the same handlers and flags as the click
                        // modifier, so both stay in step.
                        FlashPopupContent(
                            state = popup,
                            onPrimary = onConfirm,
                            onSecondary = onClose,
                            success = secondFlag,
                            closing = firstFlag,
                        )
                    }
                }
                // A composable lambda runs as a (Composer, Int) function; this drives it with the given composer.
                @Suppress("UNCHECKED_CAST")
                (body as (Composer, Int) -> Unit).invoke(composer, changed)
            }

            2 -> NavigationBarKt.d(
                first as NavigationBarItemColors,
                firstFlag,
                secondFlag,
                second as FiniteAnimationSpec<Float>,
                third as ComposeFunction2,
                composer,
                changed,
            )

            3 -> NavigationItemKt.x(
                firstFlag,
                first as NavigationItemColors,
                secondFlag,
                second as ComposeFunction2,
                third as State<*>,
                composer,
                changed,
            )

            4 -> NavigationItemKt.j(
                firstFlag,
                first as TextStyle,
                second as NavigationItemColors,
                secondFlag,
                third as ComposeFunction2,
                composer,
                changed,
            )

            5 -> NavigationRailKt.b(
                first as NavigationRailItemColors,
                firstFlag,
                secondFlag,
                second as FiniteAnimationSpec<Float>,
                third as ComposeFunction2,
                composer,
                changed,
            )

            else -> TextFieldDefaults.b(
                firstFlag,
                secondFlag,
                first as InteractionSource,
                second as TextFieldColors,
                third as Shape,
                composer,
                changed,
            )
        }
    }
}

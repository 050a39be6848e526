package unnamed

import androidx.compose.foundation.ClickableKt
import androidx.compose.foundation.OverscrollEffect
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxScopeInstance
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.SpacerKt
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.selection.ToggleableKt
import androidx.compose.foundation.text.TextFieldScrollKt
import androidx.compose.foundation.text.TextFieldScrollerPosition
import androidx.compose.material3.AnalogTimePickerState
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.TextKt
import androidx.compose.material3.TimePickerColors
import androidx.compose.material3.TimePickerKt
import androidx.compose.runtime.ComposablesKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.ComposedModifierKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp

// Composable lambda bodies, chosen by kind.
class SlotContentLambda : (Any?, Any?, Any?) -> Any? {
    /**
     * Selects the branch in invoke: 0, 2, 3 and 4 have their own cases, 1 builds the popup body,
     * and any other value falls through to ToggleableKt.a.
     */
    val kind: Int
    val first: Any?
    val second: Any?
    val enabled: Boolean
    val fourth: Any?

    constructor(
        state: PopupState,
        cardH: Boolean,
        action: () -> Unit,
        s: String
    ) : super() {
        // cardH is stored as enabled, but kind 1 reads it inverted: the popup button is clickable
        // only while cardH is false.
        this.kind = 1
        this.first = state
        this.enabled = cardH
        this.fourth = action
        this.second = s
    }

    /**
     * The kind must match the types the chosen branch casts first, second and fourth to, or invoke
     * throws ClassCastException.
     */
    constructor(
        second: Any?,
        enabled: Boolean,
        first: Any?,
        fourth: Any?,
        kind: Int
    ) : super() {
        this.kind = kind
        this.second = second
        this.enabled = enabled
        this.first = first
        this.fourth = fourth
    }

    /**
     * Here second holds the colours and first the state, the same slots kind 4 reads them back
     * from.
     */
    constructor(
        colors: TimePickerColors,
        state: AnalogTimePickerState,
        enabled: Boolean,
        fourth: FocusManager
    ) : super() {
        this.kind = 4
        this.second = colors
        this.first = state
        this.enabled = enabled
        this.fourth = fourth
    }

    constructor(
        enabled: Boolean,
        s: String,
        role: Role,
        action: () -> Unit
    ) : super() {
        this.kind = 0
        this.enabled = enabled
        this.second = s
        this.first = role
        this.fourth = action
    }

    /**
     * The casts are unchecked, so a mismatch between constructor arguments and kind surfaces only
     * when invoke runs.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? = when (this.kind) {
        0 -> ClickableKt.c(
            this.enabled,
            this.second as String,
            this.first as Role,
            this.fourth as () -> Unit,
            p1 as Modifier,
            p2 as Composer,
            p3 as Int
        )
        1 -> {
            val state = this.first as PopupState
            val action = this.fourth as () -> Unit
            val s = this.second as String
            val boxScope: BoxScope = p1 as BoxWithConstraintsScope
            val composer = p2 as Composer
            var clicked1 = p3 as Int
            // When the caller leaves the box-scope bits unset, the composer is asked instead: 4
            // marks it changed, 2 unchanged.
            if ((clicked1 and 6) == 0) {
                clicked1 = clicked1 or (if (composer.changed(boxScope)) 4 else 2)
            }
            // The body runs unless the flags report nothing changed; a skipped body reuses the
            // previous output via skipToGroupEnd.
            if (composer.shouldExecute((clicked1 and 0x13) != 18, clicked1 and 1)) {
                if (isTraceInProgress()) {
                    traceEventStart(
                        616729548,
                        clicked1,
                        -1,
                        "com.shnh.chengziqipao.FlashPopupDialog.<anonymous>.<anonymous>.<anonymous>.<anonymous> (FlashPackScreens.kt:211)"
                    )
                }
                val buttonWidth = state.buttonWidthFraction
                val btnText = state.buttonText
                val title = state.title

                // Blank colour strings fall back: body text to white, title to the body colour.
                val bodyColorText = state.textColor.trim().toString().takeUnless { it.isBlank() }
                val bodyColor: Color = bodyColorText?.let { FlashPackScreensKt.parseColor(it) } ?: Color.White
                val titleColorText = state.titleColor.trim().toString().takeUnless { it.isBlank() }
                val titleColor: Color = titleColorText?.let { FlashPackScreensKt.parseColor(it) } ?: bodyColor

                // Blank lines are dropped, and message is used only when all three are blank; e.g.
                // "", "A", " " gives ["A"].
                var clicked: List<String> =
                    listOf(state.line1, state.line2, state.line3).filter { !it.isBlank() }
                if (clicked.isEmpty()) {
                    clicked = listOf(state.message).filter { !it.isBlank() }
                }
                // The text area is left out entirely when there is neither a title nor a body
                // line, but the button area below is still drawn.
                val shouldShow = !(title.isBlank() && clicked.isEmpty())
                if (!shouldShow) {
                    // Each branch opens and closes one replace group with its own key, so the
                    // composer can tell the branches apart between recompositions.
                    composer.startReplaceGroup(-876261994)
                    composer.endReplaceGroup()
                } else {
                    composer.startReplaceGroup(-879231484)
                    val boxMod: Modifier = with(boxScope) { Modifier.align(Alignment.TopCenter) }
                        .fillMaxWidth()
                        .fillMaxHeight(state.textAreaHeightFraction.coerceIn(0.05f, 1.0f))

                    // Text area box node, emitted by hand.
                    val boxPolicy = BoxKt.maybeCachedBoxMeasurePolicy(Alignment.TopStart, false)
                    val boxKeyHash = ComposablesKt.getCurrentCompositeKeyHashCode(composer, 0).hashCode()
                    val boxLocals = composer.currentCompositionLocalMap
                    val boxMaterialized = ComposedModifierKt.materializeModifier(composer, boxMod)
                    val boxConstructor = ComposeUiNode.Constructor
                    // Node creation needs an applier; invalidApplier is called when there is none.
                    if (composer.applier == null) {
                        ComposablesKt.invalidApplier()
                    }
                    // A new node is created only while inserting; on recomposition the existing
                    // one is reused. This node stays open until the second endNode at 253.
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(boxConstructor)
                    } else {
                        composer.useNode()
                    }
                    // Measure policy and composition locals are set on the node before its
                    // modifier.
                    NodePolicyHelper.setPolicyAndLocals(ComposeUiNode.Companion, composer, boxPolicy, composer, boxLocals)
                    Updater<ComposeUiNode>(composer).set(
                        boxMaterialized,
                        NodeKeyHelper.modifierSetter(ComposeUiNode.Companion, composer, boxKeyHash, composer)
                    )

                    val columnMod: Modifier =
                        with(BoxScopeInstance) { Modifier.align(Alignment.BottomCenter) }.fillMaxWidth()
                    val horizontalPadding = state.textHorizontalPadding
                    // A null padding means 24 dp on each side.
                    val paddedColumnMod = columnMod.padding(horizontal = Dp((horizontalPadding ?: 24).toFloat()))
                    val hAlign = Alignment.CenterHorizontally

                    // Column node inside the text area, emitted by hand.
                    val columnPolicy = ColumnKt.columnMeasurePolicy(Arrangement.Top, hAlign, composer, 48)
                    val columnKeyHash = ComposablesKt.getCurrentCompositeKeyHashCode(composer, 0).hashCode()
                    val columnLocals = composer.currentCompositionLocalMap
                    val columnMaterialized = ComposedModifierKt.materializeModifier(composer, paddedColumnMod)
                    val columnConstructor = ComposeUiNode.Constructor
                    if (composer.applier == null) {
                        ComposablesKt.invalidApplier()
                    }
                    // Opens the column as a child of the box; it is closed by the first endNode at
                    // 252.
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(columnConstructor)
                    } else {
                        composer.useNode()
                    }
                    NodePolicyHelper.setPolicyAndLocals(ComposeUiNode.Companion, composer, columnPolicy, composer, columnLocals)
                    Updater<ComposeUiNode>(composer).set(
                        columnMaterialized,
                        NodeKeyHelper.modifierSetter(ComposeUiNode.Companion, composer, columnKeyHash, composer)
                    )

                    // A hidden or blank title removes only the title and its spacer; body lines
                    // still show.
                    val noTitle = title.isBlank() || state.hideTitle
                    if (!noTitle) {
                        composer.startReplaceGroup(1560875984)
                        val titleSize = state.titleFontSize ?: 24.0f
                        TextKt.Text_Nvy7gAk(
                            state.title, null, titleColor, null, titleSize.sp, null,
                            FontWeight.Bold, null, 0L, null,
                            TextAlign.Center, 0L, 0, false, 0, 0,
                            null, null, composer, 1572864, 0, 261034
                        )
                        val spacer = state.titleSpacing ?: 0
                        // Zero or negative spacing adds no spacer; both branches open a group so
                        // the single endReplaceGroup below closes whichever was opened.
                        if (spacer > 0) {
                            composer.startReplaceGroup(-88174278)
                            SpacerKt.Spacer(Modifier.height(Dp(spacer.toFloat())), composer, 0)
                        } else {
                            composer.startReplaceGroup(1561600237)
                        }
                        composer.endReplaceGroup()
                        // Closes the title group opened at 215.
                        composer.endReplaceGroup()
                    } else {
                        composer.startReplaceGroup(1561641901)
                        composer.endReplaceGroup()
                    }
                    // All body lines share one group, so a changing line count stays inside it.
                    composer.startReplaceGroup(-88166801)
                    clicked.forEachIndexed { index, smoothed ->
                        val bodySize = state.bodyFontSize ?: 13.0f
                        // Only the first line may be bold.
                        val bodyWeight =
                            if (state.firstLineBold && index == 0) FontWeight.Bold else FontWeight.Normal
                        TextKt.Text_Nvy7gAk(
                            smoothed,
                            Modifier.fillMaxWidth().padding(top = Dp(4.0f)),
                            bodyColor, null, bodySize.sp, null,
                            bodyWeight, null, 0L, null,
                            TextAlign.Center, 0L, 0, false, 1, 0,
                            null, null, composer, 48, 24576, 244648
                        )
                    }
                    composer.endReplaceGroup()
                    // Closes the column, then the box, in reverse order of opening.
                    composer.endNode()
                    composer.endNode()
                    composer.endReplaceGroup()
                }

                // Button width is clamped to 0.2..1.0 of the available width; e.g. 0.1 becomes
                // 0.2.
                val btnModifier: Modifier = with(boxScope) { Modifier.align(Alignment.TopCenter) }
                    .fillMaxWidth(buttonWidth.coerceIn(0.2f, 1.0f))
                val buttonHeight = state.buttonHeightFraction
                // A null height fraction means 0.85; the result is clamped to 0.05..1.0.
                val buttonAreaMod = btnModifier.fillMaxHeight((buttonHeight ?: 0.85f).coerceIn(0.05f, 1.0f))

                // Button area box node, emitted by hand.
                val buttonAreaPolicy = BoxKt.maybeCachedBoxMeasurePolicy(Alignment.TopStart, false)
                val buttonAreaKeyHash = ComposablesKt.getCurrentCompositeKeyHashCode(composer, 0).hashCode()
                val buttonAreaLocals = composer.currentCompositionLocalMap
                val buttonAreaMaterialized = ComposedModifierKt.materializeModifier(composer, buttonAreaMod)
                val buttonAreaConstructor = ComposeUiNode.Constructor
                if (composer.applier == null) {
                    ComposablesKt.invalidApplier()
                }
                composer.startReusableNode()
                if (composer.inserting) {
                    composer.createNode(buttonAreaConstructor)
                } else {
                    composer.useNode()
                }
                NodePolicyHelper.setPolicyAndLocals(ComposeUiNode.Companion, composer, buttonAreaPolicy, composer, buttonAreaLocals)
                Updater<ComposeUiNode>(composer).set(
                    buttonAreaMaterialized,
                    NodeKeyHelper.modifierSetter(ComposeUiNode.Companion, composer, buttonAreaKeyHash, composer)
                )

                val buttonMod: Modifier =
                    with(BoxScopeInstance) { Modifier.align(Alignment.BottomCenter) }.fillMaxWidth()
                val canClickButton = !this.enabled
                val btnBg = !btnText.isBlank()
                val btnLabelText = if (btnBg) btnText else null
                // The click label falls back to a fixed string when the button text is blank; the
                // visible label below is skipped in that case.
                val btnLabel = btnLabelText ?: "确认"
                // The click wrapper is remembered and rebuilt only when action is a different
                // instance or nothing is stored yet.
                val changed = composer.changed(action)
                var onClick = composer.rememberedValue()
                if (changed || onClick === Composer.Empty) {
                    onClick = ActionLambda(11, action)
                    composer.updateRememberedValue(onClick)
                }
                val btnModifier2 = buttonMod.clickable(
                    enabled = canClickButton,
                    onClickLabel = btnLabel,
                    onClick = onClick as () -> Unit
                )

                // Clickable button box node, emitted by hand.
                val buttonPolicy = BoxKt.maybeCachedBoxMeasurePolicy(Alignment.TopStart, false)
                val buttonKeyHash = ComposablesKt.getCurrentCompositeKeyHashCode(composer, 0).hashCode()
                val buttonLocals = composer.currentCompositionLocalMap
                val buttonMaterialized = ComposedModifierKt.materializeModifier(composer, btnModifier2)
                val buttonConstructor = ComposeUiNode.Constructor
                if (composer.applier == null) {
                    ComposablesKt.invalidApplier()
                }
                // Opens the clickable node inside the button area; both are closed by the two
                // endNode calls after the label.
                composer.startReusableNode()
                if (composer.inserting) {
                    composer.createNode(buttonConstructor)
                } else {
                    composer.useNode()
                }
                NodePolicyHelper.setPolicyAndLocals(ComposeUiNode.Companion, composer, buttonPolicy, composer, buttonLocals)
                Updater<ComposeUiNode>(composer).set(
                    buttonMaterialized,
                    NodeKeyHelper.modifierSetter(ComposeUiNode.Companion, composer, buttonKeyHash, composer)
                )
                // The image fills the button width and takes its own height; the label is drawn
                // over it.
                FlashPackScreensKt.popupImage(
                    432,
                    composer,
                    Modifier.fillMaxWidth().wrapContentHeight(),
                    s,
                    "width"
                )
                if (!btnText.isBlank()) {
                    composer.startReplaceGroup(-1608290133)
                    val buttonTextMod = with(BoxScopeInstance) { Modifier.align(Alignment.Center) }
                        .padding(horizontal = Dp(12.0f))
                    val buttonFontSize = state.buttonFontSize
                    // Without an explicit size, the label scales with the raw, unclamped button
                    // width: 0.62 gives 16 sp, 0.31 gives 8 which is raised to 10, and 1.5 gives
                    // about 38.7 which is capped at 30.
                    val buttonTextSize =
                        (buttonFontSize ?: (buttonWidth / 0.62f * 16.0f).coerceIn(10.0f, 30.0f)).sp
                    val style = TextStyle(shadow = FlashPackScreensKt.buttonTextShadow)
                    TextKt.Text_Nvy7gAk(
                        state.buttonText, buttonTextMod, Color.White, null, buttonTextSize, null,
                        FontWeight.Bold, null, 0L, null,
                        TextAlign.Center, 0L, 0, false, 0, 0,
                        null, style, composer, 1573248, 12582912, 129960
                    )
                    composer.endReplaceGroup()
                } else {
                    composer.startReplaceGroup(-1607553790)
                    composer.endReplaceGroup()
                }
                composer.endNode()
                composer.endNode()
                // Ends the trace section only when one is in progress, matching the start above.
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            } else {
                composer.skipToGroupEnd()
            }
            Unit
        }
        2 -> TextFieldScrollKt.b(
            this.second as TextFieldScrollerPosition,
            this.enabled,
            this.first as OverscrollEffect,
            this.fourth as MutableInteractionSource,
            p1 as Modifier,
            p2 as Composer,
            p3 as Int
        )
        3 -> TimePickerKt.I(
            this.second as TextFieldValue,
            this.enabled,
            this.first as MutableInteractionSource,
            this.fourth as TextFieldColors,
            p1 as (Composer, Int) -> Unit,
            p2 as Composer,
            p3 as Int
        )
        4 -> TimePickerKt.D(
            this.second as TimePickerColors,
            p1 as ComposeFunction2,
            this.first as AnalogTimePickerState,
            this.enabled,
            this.fourth as FocusManager,
            p2 as Composer,
            p3 as Int
        )
        else -> ToggleableKt.a(
            this.second as ToggleableState,
            this.enabled,
            this.first as Role,
            this.fourth as () -> Unit,
            p1 as Modifier,
            p2 as Composer,
            p3 as Int
        )
    }
}

/*
 * Holds the welfare page's two Compose screens and the static helpers that the reader's
 * view-building Java code calls. The reader helpers read settings out of MutableState holders,
 * casting their values to Number or ViewGroup. They derive panel, tab and text colours from the
 * page background, using isLight's weighted channel sum to choose dark or light. The selection
 * helpers walk a row's children and match each child's tag against the chosen colour or mode.
 */
package unnamed

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

/**
 * Helpers of the welfare page (Compose) and of the reader's Android views (static, for the Java
 * builders).
 */
object LayoutHelper {
    // ---- welfare ----

    /** The first welfare URL's page, with a back button ([onBack]) and the prize form's opener ([onOpenPrizeForm]). */
    @Composable
    fun UrlPanel(url: String, onBack: () -> Unit, onOpenPrizeForm: (String, String, String) -> Unit) {
        // The prize button always passes three empty strings. The WebView loads the URL only if it
        // is non-empty, and only in the factory, which runs once, so a later url change does not
        // reload.
        Column(Modifier.fillMaxSize().background(Color.White)) {
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onBack) { Text("返回") }
                Spacer(Modifier.weight(1f))
                Button(onClick = { onOpenPrizeForm("", "", "") }) { Text("领取奖品") }
            }
            // Setting a WebViewClient makes links load inside this WebView rather than being
            // handed to another app.
            AndroidView(
                factory = { WebView(it).apply { webViewClient = WebViewClient(); if (url.isNotEmpty()) loadUrl(url) } },
                modifier = Modifier.fillMaxSize()
            )
        }
    }

    /** The prize result the server sent; back (the button or the system's) calls [onBack]. */
    @Composable
    fun ResultPage(title: String, desc: String, tag: String, onBack: () -> Unit) {
        // The system back and the on-screen button both lead to onBack.
        BackHandler(onBack = onBack)
        Column(
            Modifier.fillMaxSize().background(Color.White).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            TextButton(onClick = onBack, modifier = Modifier.align(Alignment.Start)) { Text("返回") }
            Text(title, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Text(desc, fontSize = 16.sp, textAlign = TextAlign.Center)
            // The tag pill appears only when the tag is non-empty.
            if (tag.isNotEmpty()) {
                Text(
                    tag, color = Color.White, fontSize = 14.sp,
                    modifier = Modifier.background(Color(0xFFFF8A00), RoundedCornerShape(12.dp))
                        .padding(horizontal = 12.dp, vertical = 4.dp)
                )
            }
        }
    }

    // ---- reader views ----

    @JvmStatic
    fun dp(density: Float, value: Int): Int = (value * density + 0.5f).toInt()

    /**
     * The state holds a packed ARGB colour as some Number. toInt keeps the low 32 bits, so
     * 0xFFF5F5F5 stored as a Long becomes the negative Int that Android colours use.
     */
    @JvmStatic
    fun backgroundColor(state: androidx.compose.runtime.MutableState<*>): Int = (state.value as Number).toInt()

    /**
     * Unpacks red, green and blue from a packed ARGB int and ignores alpha; e.g. 0xFF336699 gives
     * [51, 102, 153].
     */
    private fun channels(color: Int) = listOf(color shr 16 and 255, color shr 8 and 255, color and 255)

    /**
     * A weighted sum of the channels using luma weights, counted as light above 140. E.g. [51,
     * 102, 153] gives 15.2 + 59.9 + 17.4 ≈ 92.6, so it is dark.
     */
    private fun isLight(color: Int) =
        channels(color).zip(listOf(0.299, 0.587, 0.114)).sumOf { (c, weight) -> c * weight } > 140

    /** The rows and header on the panel: a shade darker on light backgrounds, lighter on dark. */
    @JvmStatic
    fun panelColor(background: Int): Int {
        val light = isLight(background)
        // Light backgrounds scale each channel to 92 % with truncation; dark ones add 28 to each
        // channel, capped at 255. E.g. the dark 0xFF336699 becomes (79, 130, 181).
        val (r, g, b) = channels(background).map { if (light) (it * 0.92f).toInt() else minOf(255, it + 28) }
        // Color.rgb always gives an opaque colour, whatever the background's alpha.
        return android.graphics.Color.rgb(r, g, b)
    }

    /**
     * Dark grey text on light backgrounds and light grey on dark ones, by the same 140 threshold
     * as panelColor.
     */
    @JvmStatic
    fun textColorFor(background: Int): Int = if (isLight(background)) 0xFF333333.toInt() else 0xFFE0E0E0.toInt()

    /**
     * Tabs use the same shade as the panel.
     */
    @JvmStatic
    fun tabBackgroundColor(background: Int): Int = panelColor(background)

    /** Applies the bound settings to the page view. */
    @JvmStatic
    fun bindReader(
        pageMode: androidx.compose.runtime.MutableState<*>,
        background: androidx.compose.runtime.MutableState<*>,
        fontSize: androidx.compose.runtime.MutableState<*>,
        lineSpacing: androidx.compose.runtime.MutableState<*>,
        view: ReaderPageView
    ) {
        // Each state value is cast to Number, so a holder of any other type throws here. The mode
        // and colour go over as ints, the font size and line spacing as floats.
        view.setPageMode((pageMode.value as Number).toInt())
        view.setPageBackground(backgroundColor(background))
        view.setFontSize((fontSize.value as Number).toFloat())
        view.setLineSpacing((lineSpacing.value as Number).toFloat())
    }

    @JvmStatic
    fun createToolbarButton(
        context: android.content.Context,
        background: androidx.compose.runtime.MutableState<*>,
        density: Float,
        label: String,
        listener: android.view.View.OnClickListener
    ): android.widget.TextView = android.widget.TextView(context).apply {
        // MATCH_PARENT height makes the button fill its row's height. These LinearLayout params
        // expect a LinearLayout parent.
        layoutParams = android.widget.LinearLayout.LayoutParams(
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT
        )
        // dp rounds to the nearest pixel by adding 0.5 before truncating; e.g. density 2.625 gives
        // 12 × 2.625 + 0.5 = 32.
        setPadding(dp(density, 12), 0, dp(density, 12), 0)
        gravity = android.view.Gravity.CENTER
        text = label
        textSize = 15f
        // The text colour is read from the background once, at creation.
        setTextColor(textColorFor(backgroundColor(background)))
        setOnClickListener(listener)
    }

    /** Shows the check mark (each swatch's second child) on the swatch whose tag is the colour. */
    @JvmStatic
    fun updateColorSelection(
        row: androidx.compose.runtime.MutableState<*>,
        context: android.content.Context,
        background: Int
    ) {
        // Each swatch's tag is compared with background through equals, so a boxed Integer tag
        // matches by value. A missing tag, or a tag of another type, never matches. Every swatch
        // must be a ViewGroup with at least two children.
        val swatches = row.value as android.view.ViewGroup
        for (i in 0 until swatches.childCount) {
            val swatch = swatches.getChildAt(i) as android.view.ViewGroup
            swatch.getChildAt(1).visibility =
                if (swatch.tag == background) android.view.View.VISIBLE else android.view.View.INVISIBLE
        }
    }

    /** Marks the tab whose tag is the mode; the others take the background's tab colour. */
    @JvmStatic
    fun updateTabSelection(
        context: android.content.Context,
        row: androidx.compose.runtime.MutableState<*>,
        background: androidx.compose.runtime.MutableState<*>,
        mode: Int
    ) {
        val tabs = row.value as android.view.ViewGroup
        for (i in 0 until tabs.childCount) {
            val tab = tabs.getChildAt(i) as android.widget.TextView
            // Matches the tag against mode the same way. Each tab's background must be a
            // GradientDrawable, or the cast on the next line throws.
            tab.isSelected = tab.tag == mode
            (tab.background as android.graphics.drawable.GradientDrawable).setColor(
                if (tab.isSelected) 0xFFE9B91F.toInt() else tabBackgroundColor(backgroundColor(background))
            )
            // The selected tab gets white text and the others a fixed colour, whatever the
            // background.
            tab.setTextColor(if (tab.isSelected) android.graphics.Color.WHITE else -9542054)
        }
    }

    /** Lists the chapter titles in the drawer's table of contents; a pick sets the chapter and closes it. */
    @JvmStatic
    fun bindToc(
        root: androidx.drawerlayout.widget.DrawerLayout,
        titles: List<String>,
        chapter: androidx.compose.runtime.MutableState<Int>
    ) {
        // Expects the drawer's second child to be a ViewGroup whose second child is the ListView.
        val list = (root.getChildAt(1) as android.view.ViewGroup).getChildAt(1) as android.widget.ListView
        list.adapter = android.widget.ArrayAdapter(root.context, android.R.layout.simple_list_item_1, titles)
        // The clicked position is used directly as the chapter index, so titles must be in chapter
        // order from 0.
        list.setOnItemClickListener { _, _, position, _ ->
            chapter.value = position
            // Closes the drawer once the chapter is set, so the reader is visible again.
            root.closeDrawers()
        }
    }
}

package unnamed

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.drawerlayout.widget.DrawerLayout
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

    @JvmStatic
    fun dp(density: Float, value: Int): Int = (value * density + 0.5f).toInt()

    @JvmStatic
    fun backgroundColor(state: MutableState<*>): Int = (state.value as Number).toInt()

    private fun isLight(color: Int) =
        0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color) > 140

    /** The rows and header on the panel: a shade darker on light backgrounds, lighter on dark. */
    @JvmStatic
    fun panelColor(background: Int): Int {
        fun shade(c: Int) = if (isLight(background)) (c * 0.92f).toInt() else minOf(255, c + 28)
        return Color.rgb(shade(Color.red(background)), shade(Color.green(background)), shade(Color.blue(background)))
    }

    @JvmStatic
    fun textColorFor(background: Int): Int = if (isLight(background)) 0xFF333333.toInt() else 0xFFE0E0E0.toInt()

    @JvmStatic
    fun tabBackgroundColor(background: Int): Int = panelColor(background)

    /** Applies the bound settings to the page view. */
    @JvmStatic
    fun bindReader(
        pageMode: MutableState<*>, background: MutableState<*>, fontSize: MutableState<*>,
        lineSpacing: MutableState<*>, view: ReaderPageView
    ) {
        view.setPageMode((pageMode.value as Number).toInt())
        view.setPageBackground(backgroundColor(background))
        view.setFontSize((fontSize.value as Number).toFloat())
        view.setLineSpacing((lineSpacing.value as Number).toFloat())
    }

    @JvmStatic
    fun createToolbarButton(
        context: Context, background: MutableState<*>, density: Float, label: String, listener: View.OnClickListener
    ): TextView = TextView(context).apply {
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
        setPadding(dp(density, 12), 0, dp(density, 12), 0)
        gravity = Gravity.CENTER
        text = label
        textSize = 15f
        setTextColor(textColorFor(backgroundColor(background)))
        setOnClickListener(listener)
    }

    /** Shows the check mark (each swatch's second child) on the swatch whose tag is the colour. */
    @JvmStatic
    fun updateColorSelection(row: MutableState<*>, context: Context, background: Int) {
        val swatches = row.value as ViewGroup
        for (i in 0 until swatches.childCount) {
            val swatch = swatches.getChildAt(i) as ViewGroup
            swatch.getChildAt(1).visibility = if (swatch.tag == background) View.VISIBLE else View.INVISIBLE
        }
    }

    /** Marks the tab whose tag is the mode; the others take the background's tab colour. */
    @JvmStatic
    fun updateTabSelection(context: Context, row: MutableState<*>, background: MutableState<*>, mode: Int) {
        val tabs = row.value as ViewGroup
        for (i in 0 until tabs.childCount) {
            val tab = tabs.getChildAt(i) as TextView
            tab.isSelected = tab.tag == mode
            (tab.background as GradientDrawable).setColor(
                if (tab.isSelected) 0xFFE9B91F.toInt() else tabBackgroundColor(backgroundColor(background))
            )
            tab.setTextColor(if (tab.isSelected) Color.WHITE else -9542054)
        }
    }

    /** Lists the chapter titles in the drawer's table of contents; a pick sets the chapter and closes it. */
    @JvmStatic
    fun bindToc(root: DrawerLayout, titles: List<String>, chapter: MutableState<Int>) {
        val list = (root.getChildAt(1) as ViewGroup).getChildAt(1) as ListView
        list.adapter = ArrayAdapter(root.context, android.R.layout.simple_list_item_1, titles)
        list.setOnItemClickListener { _, _, position, _ ->
            chapter.value = position
            root.closeDrawers()
        }
    }
}

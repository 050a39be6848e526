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
    // ---- welfare (issue 9) ----

    /** The first welfare URL's page, with a back button ([onClickFirst]) and the prize form's opener. */
    @Composable
    fun UrlPanel(url: String, onClickFirst: () -> Unit, onCoReport: (String, String, String) -> Unit) {
        Column(Modifier.fillMaxSize().background(Color.White)) {
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onClickFirst) { Text("返回") }
                Spacer(Modifier.weight(1f))
                Button(onClick = { onCoReport("", "", "") }) { Text("领取奖品") }
            }
            AndroidView(
                factory = { WebView(it).apply { webViewClient = WebViewClient(); if (url.isNotEmpty()) loadUrl(url) } },
                modifier = Modifier.fillMaxSize()
            )
        }
    }

    /** The prize result the server sent; back (the button or the system's) calls [onBack]. */
    @Composable
    fun ResultPage(title: String, desc: String, tag: String, onBack: () -> Unit) {
        BackHandler(onBack = onBack)
        Column(
            Modifier.fillMaxSize().background(Color.White).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            TextButton(onClick = onBack, modifier = Modifier.align(Alignment.Start)) { Text("返回") }
            Text(title, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Text(desc, fontSize = 16.sp, textAlign = TextAlign.Center)
            if (tag.isNotEmpty()) {
                Text(
                    tag, color = Color.White, fontSize = 14.sp,
                    modifier = Modifier.background(Color(0xFFFF8A00), RoundedCornerShape(12.dp))
                        .padding(horizontal = 12.dp, vertical = 4.dp)
                )
            }
        }
    }

    // ---- reader views (issue 7) ----
}

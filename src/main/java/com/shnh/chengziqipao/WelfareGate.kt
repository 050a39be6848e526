package com.shnh.chengziqipao

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import unnamed.AdSlotConfig

/**
 * The welfare gate: the watch button shows an ad and, once it is watched, enters the page; the exit
 * button is enabled when the gate's countdown ([exitSecondsLeft]) is over.
 */
@Composable
fun GateDialogContent(
    config: WelfareGateConfig,
    watchCount: Int,
    exitSecondsLeft: Int,
    unlocked: Boolean,
    remainingSeconds: Int,
    onWatch: () -> Unit,
    onDismiss: () -> Unit
) {
    Column(
        modifier = Modifier.background(Color.White, RoundedCornerShape(16.dp)).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("福利解锁", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text(
            if (unlocked) "广告已看完，福利已解锁" else "观看一段视频广告即可进入福利页面",
            fontSize = 15.sp,
            modifier = Modifier.padding(top = 12.dp)
        )
        Text("已观看 $watchCount 次", fontSize = 13.sp, color = Color.Gray, modifier = Modifier.padding(top = 6.dp))
        Button(
            onClick = onWatch,
            enabled = remainingSeconds <= 0,
            modifier = Modifier.padding(top = 20.dp).fillMaxWidth()
        ) {
            Text(
                when {
                    unlocked -> "进入福利"
                    remainingSeconds > 0 -> "${remainingSeconds}秒后可观看"
                    else -> "观看广告"
                }
            )
        }
        TextButton(onClick = onDismiss, enabled = exitSecondsLeft <= 0) {
            Text(if (exitSecondsLeft > 0) "${exitSecondsLeft}秒后可退出" else "退出")
        }
    }
}

/** The splash config's background images, in step order (the fallbacks last), for prefetching. */
fun backgroundImageUrls(config: AdSlotConfig): List<String> =
    (config.imageUrls + config.fallbackUrl + config.imageUrl).filter { it.isNotEmpty() }.distinct()

/*
 * Renders a full-screen gate that makes the user finish config.total ad views in turn before
 * onDone is called. Compose state tracks the step index, SDK initialization, an ad request in
 * flight and a 5-second cool-down after each completed ad. A click goes through AdManager.showAd,
 * and its callback advances the index. Background images come from config, are preloaded into
 * Coil's singleton loader and change per step, with the previous image kept underneath until the
 * next one loads. Layers stack in a Box in declaration order: base color, images, scrims, centred
 * content, then a bottom accent line.
 */
package unnamed

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.SingletonImageLoader
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import com.shnh.chengziqipao.AdManager
import kotlinx.coroutines.delay

/**
 * 前置广告页面
 */
@Composable
fun PreAdScreen(
    config: AdSlotConfig,
    manager: AdManager,
    onDone: () -> Unit
) {
    val total = config.total
    val imageUrl = config.imageUrl
    val fallbackUrl = config.fallbackUrl
    val imageUrls = config.imageUrls
    val title = config.title
    val context = LocalContext.current

    // Number of ads completed so far. It picks the background image, fills the progress bar and
    // ends the screen once it reaches total. With total = 4 and two done, the bar fills 0.5 of its
    // 280 dp, which is 140 dp.
    var currentImageIndex by remember { mutableStateOf(0) }
    // True during the cool-down after a completed ad that was not the last one. It blocks clicks
    // and changes the button label.
    var isAdShown by remember { mutableStateOf(false) }
    // Seconds left in that cool-down, counted down by the effect keyed on this value.
    var countdownSecond by remember { mutableStateOf(0) }
    var adLoadError by remember { mutableStateOf("") }
    // Set when a click starts showAd. It is cleared by the showAd callback or by the 3-second
    // timer below, whichever comes first.
    var adRequesting by remember { mutableStateOf(false) }
    // Starts true and is cleared after the first initSdk call returns. Nothing here sets it back
    // to true, so later initSdk runs do not bring back the loading text.
    var isInitializing by remember { mutableStateOf(true) }  // 广告初始化中
    // Last URL that AsyncImage reported as loaded. It is kept as an underlay while a new URL
    // loads.
    var lastImageUrl by remember { mutableStateOf<String?>(null) }

    // 切换图片时清空错误信息
    LaunchedEffect(currentImageIndex) {
        // The error is cleared only while steps remain; after the last step it is left unchanged.
        if (currentImageIndex < config.total) {
            adLoadError = ""
        }
    }

    // 初始化广告 SDK，完成后结束初始化状态
    LaunchedEffect(currentImageIndex) {
        // Keyed on currentImageIndex, so this runs at first composition and again after each
        // completed ad.
        manager.initSdk()
        isInitializing = false
    }

    // 刷新广告位配置
    LaunchedEffect(config) {
        // Runs once per distinct config instance; a recomposition with the same config does not
        // repeat it.
        config.refresh()
    }

    // 展示广告后倒计时，结束后才可再次点击
    LaunchedEffect(countdownSecond) {
        // Each decrement changes the key, which cancels this run and launches a new one, so the
        // chain ticks once per second. Set to 5, it reaches 0 after about 5 s and then ends the
        // cool-down. With isAdShown false or a value of 0, the effect does nothing.
        if (isAdShown && countdownSecond > 0) {
            delay(1000)
            countdownSecond--
            if (countdownSecond == 0) {
                isAdShown = false
            }
        }
    }

    // 广告请求中：等待后自动结束请求状态
    LaunchedEffect(adRequesting) {
        // Acts as a 3 s timeout that re-enables the button whether or not showAd has called back.
        // If the callback clears adRequesting first, the key change cancels this delay before it
        // fires.
        if (adRequesting) {
            delay(3000)
            if (adRequesting) {
                adRequesting = false
            }
        }
    }

    // 预加载全部背景图片
    LaunchedEffect(imageUrls, fallbackUrl, imageUrl) {
        // The list, the fallback and the single URL are merged into one list and empty strings are
        // dropped. Each remaining URL is enqueued on Coil's singleton loader so later AsyncImage
        // requests for the same URL can use its cache. Duplicates are not removed, so a URL
        // present twice is requested twice.
        val loader = SingletonImageLoader.get(context)
        (config.imageUrls + config.fallbackUrl + config.imageUrl)
            .filter { it.isNotEmpty() }
            .forEach { url ->
                loader.enqueue(
                    ImageRequest.Builder(context)
                        .data(url)
                        .build()
                )
            }
    }

    // 点击按钮：请求并展示广告，看完后进入下一步，全部完成后结束页面
    val onAdButtonClick: () -> Unit = {
        if (!isAdShown && !adRequesting && !isInitializing) {
            // The flag is set before showAd, so a second tap before the callback is rejected by
            // the guard above.
            adRequesting = true
            // The callback receives whether the ad completed. If it did not, only the request flag
            // is cleared and the same step can be retried. Example with total = 3: completions
            // move the index from 0 to 1 and from 1 to 2, each followed by a 5 s cool-down. The
            // third completion moves it to 3, which calls onDone instead.
            manager.showAd { completed ->
                adRequesting = false
                if (completed) {
                    currentImageIndex++
                    if (currentImageIndex >= config.total) {
                        onDone()
                    } else {
                        isAdShown = true
                        // Changing this from 0 to 5 relaunches the countdown effect.
                        countdownSecond = 5
                    }
                }
            }
        }
    }

    // Picks the per-step image, else the fallback URL, else the single image URL, treating empty
    // strings as absent. With two list entries, step index 2 shows fallbackUrl, or imageUrl if the
    // fallback is empty. A null result leaves only the dark base color.
    val displayImage = imageUrls.getOrNull(currentImageIndex)
        ?: fallbackUrl.ifEmpty { imageUrl.ifEmpty { null } }

    // 广告初始化中的闪动效果
    val infiniteTransition = rememberInfiniteTransition(label = "initAnim")
    // Alpha swings between 0.4 and 1.0, taking 700 ms each way, and is read only inside the draw
    // lambda below.
    val initTextAlpha = infiniteTransition.animateFloat(
        initialValue = 0.4f,
        targetValue = 1.0f,
        animationSpec = infiniteRepeatable(
            animation = tween(700),
            repeatMode = RepeatMode.Reverse
        ),
        label = "initAlpha"
    )

    // 描边样式的文字测量器（用于绘制黑色外框）
    val strokeTextMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // Converted for the stroke style; at a density of 3 this is 6 px.
    val strokeWidth = with(density) { 2.dp.toPx() }

    // Children are drawn in order, so each later layer paints over the earlier ones.
    Box(
        modifier = Modifier
            .fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // 深色基础背景
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF1A1A2E))
        )

        if (displayImage != null) {
            // While a new URL is loading, the last loaded image stays drawn underneath it, so the
            // dark base does not show through between steps. Once the new image succeeds,
            // lastImageUrl equals displayImage and this underlay is dropped.
            if (lastImageUrl != null && lastImageUrl != displayImage) {
                AsyncImage(
                    model = lastImageUrl,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }
            AsyncImage(
                model = displayImage,
                contentDescription = "广告背景",
                modifier = Modifier.fillMaxSize(),
                onSuccess = { lastImageUrl = displayImage },
                contentScale = ContentScale.Crop
            )
        }
        // 渐变遮罩，压暗背景以突出文字
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            Color.Black.copy(alpha = 0.3f),
                            Color.Black.copy(alpha = 0.2f),
                            Color.Black.copy(alpha = 0.1f)
                        )
                    )
                )
        )
        // 底部加深
        Box(
            modifier = Modifier
                .fillMaxSize()
                .drawBehind {
                    // Darkening starts at 60% of the height and reaches 50% black at the bottom
                    // edge. On a 1000 px tall area, the top 600 px are untouched.
                    drawRect(
                        brush = Brush.verticalGradient(
                            colors = listOf(
                                Color.Transparent,
                                Color.Black.copy(alpha = 0.5f)
                            ),
                            startY = size.height * 0.6f,
                            endY = size.height
                        )
                    )
                }
        )

        // 内容层
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // 标题：带背景容器
            Text(
                text = title,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                color = Color.White,
                modifier = Modifier
                    .background(
                        Color(0x80000000),
                        shape = RoundedCornerShape(20.dp)
                    )
                    .padding(horizontal = 24.dp, vertical = 12.dp)
                    .padding(bottom = 10.dp)
            )

            // 步骤进度条
            Box(
                modifier = Modifier
                    .width(280.dp)
            ) {
                // 底色（浅色背景）
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(8.dp)
                        .background(
                            color = Color.White.copy(alpha = 0.3f),
                            shape = RoundedCornerShape(4.dp)
                        )
                )
                // 进度填充（黄色渐变）
                Box(
                    modifier = Modifier
                        .fillMaxWidth(currentImageIndex.toFloat() / total.toFloat())
                        .height(8.dp)
                        .background(
                            brush = Brush.horizontalGradient(
                                colors = listOf(
                                    Color(0xFFFFD700),
                                    Color(0xFFFFA500)
                                )
                            ),
                            shape = RoundedCornerShape(4.dp)
                        )
                )
            }

            Spacer(modifier = Modifier.height(20.dp))

            // 初始化中显示闪动文字，否则显示按钮
            when {
                // Shown until the first initSdk call returns; the button is not composed at all
                // meanwhile.
                isInitializing -> {
                    // 初始化中：大号闪动"初始化中"文字，添加黑色外框
                    val initTextMeasured = strokeTextMeasurer.measure(
                        text = "初始化中",
                        style = androidx.compose.ui.text.TextStyle(
                            fontSize = 26.sp,
                            fontWeight = FontWeight.Black,
                            drawStyle = androidx.compose.ui.graphics.drawscope.Stroke(
                                width = strokeWidth,
                                join = androidx.compose.ui.graphics.StrokeJoin.Round
                            )
                        )
                    )
                    // A second, plain layout of the same text supplies the white fill that the
                    // stroked layout outlines. Both are measured on each recomposition of this
                    // branch.
                    val fillMeasured = strokeTextMeasurer.measure(
                        text = "初始化中",
                        style = androidx.compose.ui.text.TextStyle(
                            fontSize = 26.sp,
                            fontWeight = FontWeight.Black
                        )
                    )
                    // The empty Text only supplies a 56 dp tall slot. drawWithContent never calls
                    // drawContent, so only the two measured layouts are drawn. Each is offset by
                    // (slot size minus text size) / 2, with the fill first and the 80% black
                    // stroke on top. Reading initTextAlpha.value here lets the blinking redraw
                    // without recomposing.
                    Text(
                        text = "",
                        fontSize = 26.sp,
                        fontWeight = FontWeight.Black,
                        modifier = Modifier
                            .height(56.dp)
                            .drawWithContent {
                                // 先画填充文字
                                drawText(
                                    textLayoutResult = fillMeasured,
                                    color = Color.White,
                                    topLeft = Offset(
                                        (size.width - fillMeasured.size.width) / 2f,
                                        (size.height - fillMeasured.size.height) / 2f
                                    ),
                                    alpha = initTextAlpha.value
                                )
                                // 再画描边文字（黑色外框）
                                drawText(
                                    textLayoutResult = initTextMeasured,
                                    color = Color.Black.copy(alpha = 0.8f),
                                    topLeft = Offset(
                                        (size.width - initTextMeasured.size.width) / 2f,
                                        (size.height - initTextMeasured.size.height) / 2f
                                    ),
                                    alpha = initTextAlpha.value
                                )
                            },
                    )
                }
                else -> {
                    // Transparent when idle, grey while an ad is requested or the cool-down runs.
                    val btnColors = ButtonDefaults.buttonColors(
                        containerColor = if (!isAdShown && !adRequesting) Color.Transparent
                        else Color(0xFF666666),
                        contentColor = Color.White
                    )
                    // Also disabled once every step is done; the click handler additionally checks
                    // isInitializing.
                    Button(
                        onClick = onAdButtonClick,
                        modifier = Modifier
                            .width(120.dp)
                            .height(56.dp),
                        enabled = !isAdShown && !adRequesting && currentImageIndex < total,
                        shape = RoundedCornerShape(28.dp),
                        colors = btnColors,
                        contentPadding = PaddingValues(0.dp)
                    ) {
                        Text(
                            text = when {
                                // The cool-down label is checked before the request label, so it
                                // wins if both flags are set.
                                isAdShown -> "正在加载\n请稍候..."
                                adRequesting -> "加载中\n请稍候..."
                                else -> "开启免费版\n立即畅享"
                            },
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                            color = Color.White,
                            textAlign = TextAlign.Center,
                            lineHeight = 20.sp,
                            modifier = Modifier.padding(vertical = 8.dp)
                        )
                    }
                }
            }

            // 描述
            Text(
                text = when {
                    // Initialization takes precedence over a pending request in this caption.
                    isInitializing -> "广告初始化中，请稍候..."
                    adRequesting -> "广告加载中，请稍候..."
                    else -> "观看短视频即可解锁全部功能"
                },
                fontSize = 16.sp,
                color = Color.White.copy(alpha = 0.7f),
                modifier = Modifier.padding(top = 36.dp)
            )

            // 错误信息
            if (adLoadError.isNotEmpty()) {
                // Shown only when adLoadError is non-empty; it is cleared above whenever the step
                // changes while steps remain.
                Text(
                    text = adLoadError,
                    fontSize = 15.sp,
                    color = Color(0xFFFFD700),
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.padding(top = 8.dp)
                )
            }
        }

        // 底部渐变装饰条
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(4.dp)
                .align(Alignment.BottomCenter)
                .background(
                    brush = Brush.horizontalGradient(
                        colors = listOf(
                            Color.Transparent,
                            Color(0xFFFFD700),
                            Color.Transparent
                        )
                    )
                )
        )
    }
}

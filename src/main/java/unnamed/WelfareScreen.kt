/*
 * Shows a welfare page whose content sits behind a rewarded-ad gate. WelfareScreen holds all page
 * state in remembered Compose state and first shows WelfareGateDialog over a background image.
 * Once the ad reward arrives and the user taps again, it saves the unlock through AdManager and
 * shows the first configured URL in a panel. From that panel a prize form can open in a dialog,
 * and a successful submit fills the result fields. Those fields drive a fullscreen result page,
 * and clearing them returns to the panel.
 */
package unnamed

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil3.compose.AsyncImage
import com.shnh.chengziqipao.AdManager
import com.shnh.chengziqipao.GateDialogContent
import com.shnh.chengziqipao.WelfareGateConfig
import kotlinx.coroutines.delay

/**
 * Passes every value and callback straight through to GateDialogContent inside a dialog, so the
 * gate's look and buttons all come from that composable.
 */
@Composable
fun WelfareGateDialog(
    config: WelfareGateConfig,
    watchCount: Int,
    exitSecondsLeft: Int,
    unlocked: Boolean,
    remaining: Int,
    onWatch: () -> Unit,
    onDismiss: () -> Unit
) {
    // Back press, outside taps and onDismissRequest are all turned off, so the dialog can only be
    // left through the onWatch or onDismiss callbacks.
    Dialog(
        onDismissRequest = { },
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false
        )
    ) {
        GateDialogContent(
            config = config,
            watchCount = watchCount,
            exitSecondsLeft = exitSecondsLeft,
            unlocked = unlocked,
            remainingSeconds = remaining,
            onWatch = onWatch,
            onDismiss = onDismiss
        )
    }
}

/**
 * Everything here is local state, so the gate, countdowns and form fields start again whenever
 * this screen leaves composition and comes back.
 */
@Composable
fun WelfareScreen(
    adManager: AdManager,
    isFullscreen: Boolean,
    onEnterFullscreen: () -> Unit,
    onExitFullscreen: () -> Unit,
    onExitApp: () -> Unit
) {
    // welfareGateConfig() runs only on first composition. The locked and watchCount states below
    // are seeded from it once and do not follow later changes.
    var config by remember { mutableStateOf(welfareGateConfig()) }
    var locked by remember { mutableStateOf(!config.isUnlocked) }
    var watchCount by remember { mutableStateOf(config.watchCount) }
    var allWatched by remember { mutableStateOf(false) }
    // Starts at 10 and is handed to the dialog as exitSecondsLeft. The effect below lowers it to 0
    // about ten seconds after the gate appears.
    var exitCountdown by remember { mutableStateOf(10) }
    var preloadVisible by remember { mutableStateOf(true) }
    var remaining by remember { mutableStateOf(0) }
    var showTitle by remember { mutableStateOf<String?>(null) }
    var showDesc by remember { mutableStateOf<String?>(null) }
    var showTag by remember { mutableStateOf<String?>(null) }
    var submitOpen by remember { mutableStateOf(false) }
    var username by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var deliveryAddress by remember { mutableStateOf("") }
    var submitting by remember { mutableStateOf(false) }
    var adRetryTick by remember { mutableStateOf(0) }

    // While the gate is shown, count the exitCountdown value down once per second.
    LaunchedEffect(locked) {
        if (locked) {
            while (exitCountdown > 0) {
                delay(1000L)
                exitCountdown--
            }
        }
    }

    // The effect is keyed on remaining, so each decrement restarts it for one more step. A value
    // of 3 reaches 0 after about three seconds and then stops.
    LaunchedEffect(remaining) {
        if (remaining > 0) {
            delay(1000L)
            remaining--
        }
    }

    // This uses the same restart-on-key pattern as remaining: a positive value drops by one each
    // second until it reaches 0.
    LaunchedEffect(adRetryTick) {
        if (adRetryTick > 0) {
            delay(1000L)
            adRetryTick--
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding(),
        contentAlignment = Alignment.TopStart
    ) {
        AsyncImage(
            model = "${audioApiBaseUrl()}/images/welfare_bg.png",
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        if (locked) {
            WelfareGateDialog(
                config = config,
                watchCount = watchCount,
                exitSecondsLeft = exitCountdown,
                unlocked = allWatched,
                remaining = remaining,
                onWatch = {
                    if (allWatched) {
                        // Locked is cleared before saving, so saveLocked stores false. Nothing is
                        // saved until the ad is watched: until then a tap shows the ad.
                        locked = false
                        // The stored count is one more than the remembered watchCount, which stays
                        // unchanged in this screen's state.
                        adManager.saveWatchCount(watchCount + 1)
                        adManager.saveLocked(locked)
                    } else adManager.showRewardedAd("REWARDED_WELFARE") { allWatched = true }
                },
                onDismiss = { onExitApp() }
            )
        } else {
            // When firstUrl returns null, orEmpty passes an empty string to the panel instead.
            val panelUrl = ListItemHelper.firstUrl(config.urls).orEmpty()
            panelUrl
                .let { url ->
                    LayoutHelper.UrlPanel(
                        url = url,
                        onBack = onExitApp,
                        onOpenPrizeForm = { nickname, submitPhone, address ->
                            username = nickname
                            phone = submitPhone
                            deliveryAddress = address
                            submitOpen = true
                        }
                    )
                }

            // A result needs both title and description. A missing tag still counts and is shown
            // as an empty string.
            val hasResult = showTitle != null && showDesc != null
            val title = showTitle ?: ""
            val desc = showDesc ?: ""
            val tag = showTag ?: ""
            // In the code shown, only the form's onDismiss sets submitOpen back to false.
            // onSuccess sets the result fields but leaves the dialog state alone.
            if (submitOpen) {
                Dialog(
                    onDismissRequest = { },
                    properties = DialogProperties(
                        dismissOnBackPress = false,
                        dismissOnClickOutside = false
                    )
                ) {
                    WelfarePrizeForm(
                        adManager = adManager,
                        onDismiss = { submitOpen = false },
                        onSuccess = { resultTitle, resultDesc, resultTag ->
                            showTitle = resultTitle
                            showDesc = resultDesc
                            showTag = resultTag
                            submitting = false
                        },
                        nickname = username,
                        phone = phone,
                        address = deliveryAddress,
                        onSubmit = { submitting = true }
                    )
                }
            }
            if (hasResult) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.White)
                ) {
                    // While the host is not yet fullscreen, this asks it once to enter fullscreen
                    // and shows a blank white box. onDispose calls onExitFullscreen whenever this
                    // branch leaves composition, whether because isFullscreen changes or because
                    // the result is cleared.
                    if (!isFullscreen) {
                        LaunchedEffect(Unit) {
                            onEnterFullscreen()
                        }
                        DisposableEffect(Unit) {
                            onDispose { onExitFullscreen() }
                        }
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .background(Color.White)
                        )
                    } else {
                        // Clearing all three makes hasResult false, which hides the result page and
                        // returns to the URL panel.
                        LayoutHelper.ResultPage(title, desc, tag) {
                            showTitle = null
                            showDesc = null
                            showTag = null
                        }
                    }
                }
            }
        }
    }
}

/*
 * Caches the server's welfare-gate and splash configs in private preferences, turns them into
 * WelfareGateConfig and AdSlotConfig values, and shows the welfare prize form.
 * refreshWelfareGateConfig stamps the current process, then refreshConfig fetches each config,
 * stores it as JSON text and bumps configRefreshes. cachedConfig reads that counter, so
 * composables built from the cache recompose after a refresh. A failed fetch changes nothing, so
 * readers keep the last stored answer.
 */
package unnamed

import android.content.Context
import android.os.Process
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import com.shnh.chengziqipao.AdManager
import com.shnh.chengziqipao.WelfareGateConfig
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// The server's configs, cached in "welfare_config_cache" (AppScaffold reads "flash_pack_config" there).
private const val WELFARE_KEY = "welfare_config"
private const val SPLASH_KEY = "splash_config"
private const val STARTED_KEY = "ui_started_process"

/**
 * Null while appContext is unset; readers then see an empty config and writes are skipped.
 */
private fun configCache() = appContext?.getSharedPreferences("welfare_config_cache", Context.MODE_PRIVATE)

/** Bumped by every refresh, so the composables that read a cached config read it again. */
private val configRefreshes = mutableIntStateOf(0)

internal fun cachedConfig(key: String): JSONObject {
    // This read registers the counter with the snapshot system, so a composable that calls here
    // recomposes when refreshConfig bumps it.
    configRefreshes.intValue
    // When nothing is cached, "{}" is parsed; unparseable stored text falls back to an empty
    // JSONObject. Callers always get an object and rely on opt defaults.
    return runCatching { JSONObject(configCache()?.getString(key, null) ?: "{}") }.getOrDefault(JSONObject())
}

/** Fetches `GET /api/config/{name}` into the cache; a failed fetch keeps the cached answer. */
internal suspend fun refreshConfig(name: String, key: String) {
    // If the request throws or the body isn't a JSON object, this returns before the cache or the
    // counter changes.
    val body = runCatching { JSONObject(httpGet("${audioApiBaseUrl()}/api/config/$name")).toString() }.getOrNull() ?: return
    configCache()?.edit()?.putString(key, body)?.apply()
    configRefreshes.intValue++
}

/**
 * The !! never runs on null: a null array gives size 0, so the element lambda is never called.
 */
private fun JSONArray?.strings(): List<String> = List(this?.length() ?: 0) { this!!.optString(it) }

/**
 * The welfare gate config, from the local cache of the server's answer, with the gate's progress that
 * the ad manager saved (RewardedAdManager's "ad_manager" store) over the server's.
 */
fun welfareGateConfig(): WelfareGateConfig = cachedConfig(WELFARE_KEY).run {
    val default = WelfareGateConfig()
    val saved = appContext?.getSharedPreferences("ad_manager", Context.MODE_PRIVATE)
    // Unlocked if the server says so or the saved store holds locked=false; an absent "locked"
    // reads as true and unlocks nothing. A saved watch_count wins, and its -1 default fails the >=
    // 0 check. A saved 2 over a server 0 gives 2, and no saved count gives the server's.
    WelfareGateConfig(
        optBoolean("isUnlocked", default.isUnlocked) || saved?.getBoolean("locked", true) == false,
        saved?.getInt("watch_count", -1)?.takeIf { it >= 0 } ?: optInt("watchCount", default.watchCount),
        optJSONArray("urls").strings(),
        optString("tabVisibility", default.tabVisibility),
        optInt("mainTabIndex", default.mainTabIndex)
    )
}

/**
 * The start's refresh of the config cache: the welfare gate config, and the splash config the next
 * start of the app's process reads. It marks this process as started (see [isSplashSkipped]).
 */
suspend fun refreshWelfareGateConfig() {
    // Stamped before either fetch, so isSplashSkipped is true for the rest of this process even if
    // both fetches fail.
    configCache()?.edit()?.putString(STARTED_KEY, processStart())?.apply()
    refreshConfig("welfare", WELFARE_KEY)
    loadSplashState().refresh()
}

/** Fetches the welfare pages again; a page that fails is left to the panel. */
suspend fun refreshWelfarePages(config: WelfareGateConfig) {
    // Each request has its own runCatching, so one failure doesn't stop the rest.
    config.urls.forEach { runCatching { httpGet(it) } }
}

/** The pre-ad splash config: its mode (3 shows the pre-ad page), steps and images. */
data class AdSlotConfig(
    val mode: Int = 0,
    val total: Int = 0,
    val imageUrl: String = "",
    val fallbackUrl: String = "",
    val imageUrls: List<String> = emptyList(),
    val title: String = ""
) {
    /** Fetches the splash config into the cache and prefetches its images. */
    suspend fun refresh() {
        refreshConfig("splash", SPLASH_KEY)
        // This is a fresh cache read made after refreshConfig: it holds the new answer if the
        // fetch succeeded and the previous one otherwise.
        HomeCoroutine(loadSplashState(), null, 11).invoke(null)
    }
}

/** The splash config, from the local cache of the server's answer (mode 0 when none is cached). */
fun loadSplashState(): AdSlotConfig = cachedConfig(SPLASH_KEY).run {
    // Missing fields become 0 or empty strings, and a missing imageUrls becomes an empty list.
    AdSlotConfig(
        optInt("mode"), optInt("total"), optString("imageUrl"), optString("fallbackUrl"),
        optJSONArray("imageUrls").strings(), optString("title")
    )
}

/** True when the app's UI already started in this process: the pre-ad page shows on a cold start only. */
fun isSplashSkipped(): Boolean = configCache()?.getString(STARTED_KEY, null) == processStart()

/** This process, told apart from a later one that gets the same id. */
private fun processStart() = "${Process.myPid()}@${Process.getStartUptimeMillis()}"

/** Prefetches a list of image URLs into coil's caches. */
object ListEmitter {
    suspend fun emit(urls: List<String>) {
        val context = appContext ?: return
        val loader = SingletonImageLoader.get(context)
        // Requests run one at a time, each suspending until coil completes it. Coil reports a
        // failed load as an ErrorResult rather than throwing, so later URLs are still tried.
        urls.forEach { loader.execute(ImageRequest.Builder(context).data(it).build()) }
    }
}

object ListItemHelper {
    fun firstUrl(urls: List<String>): String? = urls.firstOrNull()
}

/**
 * The welfare prize form. A complete form is sent after a rewarded ad; the server's title, desc and
 * tag go to [onSuccess] and the form closes. [onSubmit] marks each new attempt.
 */
@Composable
fun WelfarePrizeForm(
    adManager: AdManager,
    onDismiss: () -> Unit,
    onSuccess: (String, String, String) -> Unit,
    nickname: String,
    phone: String,
    address: String,
    onSubmit: () -> Unit
) {
    // Remembered without keys, so later changes to nickname, phone or address don't overwrite what
    // was typed.
    var name by remember { mutableStateOf(nickname) }
    var tel by remember { mutableStateOf(phone) }
    var place by remember { mutableStateOf(address) }
    var message by remember { mutableStateOf<String?>(null) }
    // True from a valid tap until the ad or the post settles; the disabled button stops a second
    // ad from starting.
    var busy by remember { mutableStateOf(false) }
    // Cancelled when the form leaves composition, which takes an unfinished post with it.
    val scope = rememberCoroutineScope()
    // Any blank field, whitespace-only included, stops here before onSubmit and the ad.
    val submit = {
        if (name.isBlank() || tel.isBlank() || place.isBlank()) {
            message = "请填写昵称、手机号和收货地址"
        } else {
            message = null
            busy = true
            // Runs before the ad, so each attempt that passes validation is marked even if the ad
            // or the post then fails.
            onSubmit()
            adManager.showRewardedAd("REWARDED_WELFARE_SUBMIT", {
                scope.launch {
                    val fields = mapOf("nickname" to name, "phone" to tel, "address" to place)
                    // A failed request and a response that isn't a JSON object both end in
                    // onFailure.
                    val result = runCatching { JSONObject(httpPostForm("${audioApiBaseUrl()}/api/welfare/submit", fields)) }
                    // Cleared before either branch so a retry is possible. On success, missing
                    // fields reach onSuccess as empty strings, and the form closes after it.
                    busy = false
                    result.onFailure { message = "提交失败，请重试" }.onSuccess {
                        onSuccess(it.optString("title"), it.optString("desc"), it.optString("tag"))
                        onDismiss()
                    }
                }
            }) {
                // The trailing callback re-enables submit and keeps the typed fields for another
                // try.
                busy = false
                message = "广告未看完，请重试"
            }
        }
    }
    Column(
        modifier = Modifier.background(Color.White, RoundedCornerShape(16.dp)).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text("领取奖品", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        OutlinedTextField(name, { name = it }, label = { Text("昵称") }, singleLine = true)
        OutlinedTextField(
            tel, { tel = it }, label = { Text("手机号") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone)
        )
        OutlinedTextField(place, { place = it }, label = { Text("收货地址") })
        message?.let { Text(it, color = Color(0xFFE53935), fontSize = 14.sp) }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton(onClick = onDismiss) { Text("取消") }
            Button(onClick = submit, enabled = !busy) { Text(if (busy) "提交中..." else "提交") }
        }
    }
}

/*
 * Tests the welfare screen's prize claim and the startup splash flow. MainActivity is launched
 * through ActivityScenario with an empty compose rule, so each test decides when the activity
 * starts and what content it sets. Ads appear as Robolectric alert dialogs and are closed through
 * their positive button. The prize test sets the welfare screen twice to check that the opened
 * gate persists. The splash test fills the splash cache before launching, then clears each step
 * before home shows.
 */
package unnamed

import android.app.AlertDialog
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.shnh.chengziqipao.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class WelfareSplashTest {
    init {
        // Runs once per test instance, before the rule and any activity launch.
        TestCatalog.start()
    }

    @get:Rule
    val rule = createEmptyComposeRule()

    /** Closes the ad stand-in's dialog, which reports the ad as watched. */
    private fun closeAd() {
        rule.waitUntil(5_000) { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        rule.runOnUiThread { ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick() }
        rule.waitForIdle()
    }

    private fun waitForText(text: String) =
        rule.waitUntil(30_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun prizeFormRefusesAnEmptyPhoneAndShowsTheServersResult() {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // Waits for the gate config from the server to hold URLs before the screen below is shown.
        rule.waitUntil(30_000) { welfareGateConfig().urls.isNotEmpty() }
        // The welfare screen replaces MainActivity's own content; the lambdas are no-op callbacks.
        scenario.onActivity { it.setContent { WelfareScreen(RewardedAdManager(), true, {}, {}, {}) } }
        // The server's config keeps the gate locked: an ad opens it.
        rule.onNodeWithText("观看广告").performClick()
        closeAd()
        rule.onNodeWithText("进入福利").performClick()
        rule.onNodeWithText("领取奖品").performClick()
        rule.onNodeWithText("昵称").performTextInput("小橙")
        rule.onNodeWithText("收货地址").performTextInput("杭州市西湖区")
        rule.onNodeWithText("提交").performClick()
        // With the phone number left empty, submitting is refused and the missing-fields message
        // shows.
        rule.onNodeWithText("请填写昵称、手机号和收货地址").assertIsDisplayed()

        rule.onNodeWithText("手机号").performTextInput("13800001234")
        rule.onNodeWithText("提交").performClick()
        // A valid submit plays an ad first; the result arrives only after it is closed.
        closeAd()
        waitForText("领取成功")
        // The confirmation repeats the address and the name, and shows only the last four digits
        // of 13800001234, i.e. 1234.
        rule.onNodeWithText("奖品将寄往杭州市西湖区，收件人小橙（尾号1234）").assertIsDisplayed()
        // Two 返回 nodes exist here; the second one leaves the result.
        rule.onAllNodesWithText("返回")[1].performClick()
        rule.onAllNodesWithText("领取成功").assertCountEquals(0)
        rule.onNodeWithText("领取奖品").assertIsDisplayed()
        // The gate's saved progress keeps it open on the next visit.
        scenario.onActivity { it.setContent { WelfareScreen(RewardedAdManager(), true, {}, {}, {}) } }
        rule.onNodeWithText("领取奖品").assertIsDisplayed()
        rule.onAllNodesWithText("观看广告").assertCountEquals(0)
        // close destroys the activity, so the next launch starts fresh.
        scenario.close()
    }

    @Test
    fun modeThreeStartsOnThePreAdPageAndEndsOnHomeAfterItsSteps() {
        // An earlier run of the app cached the server's splash config (mode 3); this is a cold start.
        appContext = ApplicationProvider.getApplicationContext()
        runBlocking { loadSplashState().refresh() }
        // A cold launch with the cached mode-3 config must show the pre-ad page and no bookstore
        // tab.
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("观看短视频即可解锁全部功能").assertIsDisplayed()
            rule.onAllNodesWithText("书城").assertCountEquals(0)
            // One round per splash step: press the button, close the ad, then advance 6 s of
            // Compose time before the next round waits for the button again.
            repeat(loadSplashState().total) {
                waitForText("开启免费版\n立即畅享")
                rule.onNodeWithText("开启免费版\n立即畅享").performClick()
                closeAd()
                // Advancing the clock lets time-based transitions to the next step run.
                rule.mainClock.advanceTimeBy(6_000)
            }
            rule.onNodeWithText("书城").assertIsDisplayed()
        }
        // The process has started its UI: a new activity goes straight home.
        ActivityScenario.launch(MainActivity::class.java).use { rule.onNodeWithText("书城").assertIsDisplayed() }
    }
}

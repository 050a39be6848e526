/*
 * Launches the main activity under Robolectric and checks the home screen's bottom tabs. Five
 * labelled tabs must be displayed, and no node may carry the text 分类.
 */
package unnamed

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import com.shnh.chengziqipao.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun homeShowsTheVisibleTabsButNeverCategory() {
        for (tab in listOf("加速", "书城", "书架", "福利", "发现")) {
            rule.onNodeWithText(tab).assertIsDisplayed()
        }
        // Counting every node with the text fails the test if the label is composed anywhere, even
        // off screen. Checking that one node is hidden would not.
        rule.onAllNodesWithText("分类").assertCountEquals(0)
    }
}

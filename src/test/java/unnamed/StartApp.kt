/*
 * Launches the main activity under Robolectric on a fixed 360×760 dp extra-high-density screen
 * with the stub server running, then dumps the first screen. The semantics tree goes to stdout and
 * target/first-screen.txt, and in native graphics mode a PNG of the root is saved too. A rule
 * chain puts the image-loader setup outside the compose rule, so coil is configured before the
 * activity starts.
 */
package unnamed

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import coil3.ImageLoader
import coil3.SingletonImageLoader
import com.shnh.chengziqipao.MainActivity
import java.io.File
import kotlinx.coroutines.Dispatchers
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Not a test: README's start command (start.sh) runs this to launch MainActivity under
 * Robolectric with the stub server running, print what the first screen shows and, in native
 * graphics mode (x86_64), save it to target/first-screen.png. The default test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class StartApp {
    companion object {
        /**
         * Starts the server once, before the rule creates the activity.
         */
        @JvmStatic
        @BeforeClass
        fun startServer() = TestCatalog.start()
    }

    private val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Native graphics fail when their first use is an image decode on a background thread, so coil
     * decodes on the main thread here.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        // The factory receives a context and is called when the loader is first needed.
        override fun before() = SingletonImageLoader.setUnsafe {
            ImageLoader.Builder(it).decoderCoroutineContext(Dispatchers.Main.immediate).build()
        }
    }).around(rule)

    @Test
    fun launch() {
        // A fixed three seconds of real time lets the server's first responses arrive, since there
        // is no single condition to wait on.
        Thread.sleep(3000L)
        rule.waitForIdle()
        val screen = rule.onRoot().printToString()
        // The target directory must already exist, because writeText does not create directories.
        File("target/first-screen.txt").writeText(screen)
        println(screen)
        // Only NATIVE graphics render pixels; in other modes only the text dump is written.
        if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
            File("target/first-screen.png").outputStream().use {
                rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
            }
        }
    }
}

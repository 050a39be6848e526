package com.shnh.chengziqipao

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import unnamed.AppScaffold
import unnamed.activeAudioPlayer
import unnamed.appContext

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appContext = applicationContext
        BuiltInAdManager.init(this)
        setContent { AppScaffold() }
    }

    /** The player this activity's AppScaffold made goes with it: nothing could control it any more. */
    override fun onDestroy() {
        super.onDestroy()
        activeAudioPlayer?.player?.release()
        activeAudioPlayer = null
    }
}

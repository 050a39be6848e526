package com.shnh.chengziqipao

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import unnamed.AppScaffold
import unnamed.appContext

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appContext = applicationContext
        BuiltInAdManager.init(this)
        setContent { AppScaffold() }
    }
}

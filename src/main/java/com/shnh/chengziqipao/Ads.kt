package com.shnh.chengziqipao

import android.content.DialogInterface

// STUB (issue 6).

/** The built-in ad dialog's bookkeeping. */
object BuiltInAdManager {
    @JvmStatic
    fun onDialogDismissed(dialog: DialogInterface) {}
}

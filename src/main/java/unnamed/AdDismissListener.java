/*
 * Passes each dialog dismissal straight to BuiltInAdManager.onDialogDismissed, along with the
 * dismissed dialog.
 */
package unnamed;

import android.content.DialogInterface;

import com.shnh.chengziqipao.BuiltInAdManager;

public final class AdDismissListener implements DialogInterface.OnDismissListener {
    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        BuiltInAdManager.onDialogDismissed(dialogInterface);
    }
}

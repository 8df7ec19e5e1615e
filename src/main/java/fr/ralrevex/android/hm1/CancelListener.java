/*
 * Dialog button handler that only re-enables the SynchronizeTask's view, so the user can start
 * synchronizing again.
 */
package fr.ralrevex.android.hm1;

import android.content.DialogInterface;

class CancelListener implements DialogInterface.OnClickListener {
    final SynchronizeTask task;

    CancelListener(SynchronizeTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        task.view.setEnabled(true);
    }
}

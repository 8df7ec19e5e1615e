/*
 * Dialog button handler that opens the activity's import confirmation dialog for the task's view,
 * using fixed title and message resources.
 */
package fr.ralrevex.android.hm1;

import android.content.DialogInterface;

class ImportConfirmListener implements DialogInterface.OnClickListener {
    final SynchronizeTask task;

    ImportConfirmListener(SynchronizeTask task) {
        this.task = task;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int id) {
        task.activity.showConfirmDialog(task.view, R.string.Synchronize_Data, R.string.Synchronize_Data_Check_Import);
    }
}

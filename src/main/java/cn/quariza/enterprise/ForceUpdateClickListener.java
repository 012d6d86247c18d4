/*
 * Handles the positive button of the forced-update dialog: pressing it starts the APK download
 * from the task's URL through MainActivity.
 */
package cn.quariza.enterprise;

import android.content.DialogInterface;

class ForceUpdateClickListener implements DialogInterface.OnClickListener {

    final ShowUpdateDialogTask task;

    ForceUpdateClickListener(ShowUpdateDialogTask task){
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        task.mainActivity.downloadApk(task.downloadUrl);//强制更新
    }
}

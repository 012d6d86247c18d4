/*
 * Handles the positive button of the optional-update dialog by starting the APK download from the
 * task's URL through MainActivity.
 */
package cn.quariza.enterprise;

import android.content.DialogInterface;

class OptionalUpdateClickListener implements DialogInterface.OnClickListener {

    final ShowUpdateDialogTask task;

    OptionalUpdateClickListener(ShowUpdateDialogTask task){
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        task.mainActivity.downloadApk(task.downloadUrl);//下载最新的版本程序
    }
}

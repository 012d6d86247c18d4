/*
 * Runs on the UI thread to show the update dialog for one version-check result. It builds a new
 * UpdateDialog.Builder into mainActivity.updateDialog, which the download callbacks later update.
 * It passes itself to the button listeners so they can read the activity and the download URL.
 */
package cn.quariza.enterprise;

import android.content.DialogInterface;

import app.update.UpdateDialog;

class ShowUpdateDialogTask implements Runnable{

    final MainActivity mainActivity;
    final int forceUpdate;
    final String message;
    final String downloadUrl;

    ShowUpdateDialogTask(MainActivity mainActivity, int forceUpdate, String message, String downloadUrl){
        this.mainActivity = mainActivity;
        this.forceUpdate = forceUpdate;
        this.message = message;
        this.downloadUrl = downloadUrl;
    }

    @Override
    public void run(){
        // A value of 1 gives a dialog with only the download button; 0 adds a second button that
        // just dismisses it; -1, -2 and any other value show nothing.
        switch (forceUpdate) {
            case 1:
                mainActivity.updateDialog = new UpdateDialog.Builder(mainActivity.activity);
                mainActivity.updateDialog.setTitle(message);
                mainActivity.updateDialog.setPositiveButton("", new ForceUpdateClickListener(this));
                mainActivity.updateDialog.setShowNegativeButton(false);
                break;

            case 0:
                mainActivity.updateDialog = new UpdateDialog.Builder(mainActivity.activity);
                mainActivity.updateDialog.setTitle(message);
                mainActivity.updateDialog.setPositiveButton("", new OptionalUpdateClickListener(this));
                mainActivity.updateDialog.setNegativeButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                });
                break;
            default:
                return;
        }
        // Reached only for 0 and 1, so the builder shown here is always the one just made.
        mainActivity.updateDialog.create(false).show();
    }
}

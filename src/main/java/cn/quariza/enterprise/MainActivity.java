/*
 * Hosts the Flutter UI and runs the native side of app updating and install tracking. On create it
 * resolves the distribution channel and reports an install event, either at once or after
 * READ_PHONE_STATE has been asked for. On the first resume it starts a VersionChecker, whose
 * callback posts a ShowUpdateDialogTask to the UI thread. That task builds the dialog into
 * updateDialog, and its buttons call downloadApk, whose download listener then drives that same
 * dialog's button text and progress.
 */
package cn.quariza.enterprise;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Browser;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.leon.channel.helper.ChannelReaderUtil;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import app.update.ApkDownloader;
import app.update.UpdateDialog;
import app.util.AppResources;
import app.util.LogUtil;
import app.util.ToastUtil;

import io.flutter.embedding.android.FlutterActivity;

import org.json.JSONObject;

public class MainActivity extends FlutterActivity implements UpdateCallback {
    private VersionChecker versionChecker;
    /**
     * Set by ShowUpdateDialogTask before any download can start; the download callbacks in
     * downloadApk update it, so they rely on the dialog having been built first.
     */
    UpdateDialog.Builder updateDialog;
    Activity activity;
    private ApkDownloader apkDownloader;
    /**
     * Makes the version check run once per activity instance, not on every return to the
     * foreground.
     */
    private boolean firstResume = true;
    private String channel;

    private void trackAppInstall(){
        try {
            JSONObject properties = new JSONObject();
            properties.put("DownloadChannel", channel);
            SensorsDataAPI.sharedInstance().trackInstallation("AppInstall", properties);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Each call replaces apkDownloader with a new downloader; the listener reads the field, so it
     * installs through whichever downloader was created last.
     */
    final void downloadApk(String url) {
        apkDownloader = new ApkDownloader(activity, new ApkDownloader.DownloadListener() {
            @Override
            public void onComplete() {
                // Once the download completes, the button offers installing, and the progress bar
                // is reset and hidden.
                apkDownloader.installApk(activity);
                updateDialog.setPositiveButtonText(R.string.quick_install);
                updateDialog.setProgress(0);
                updateDialog.hideProgress();
            }

            @Override
            public void onStart() {
                updateDialog.setPositiveButtonText(R.string.app_downloading);
            }

            @Override
            public void onContentLength(int fileBytes) {
                LogUtil.debug("fileBytes=" + fileBytes);
                if (fileBytes <= 0) {
                    updateDialog.showProgress();
                }
            }

            @Override
            public void onProgress(int progress, int fileBytes) {
                LogUtil.debug("progress=" + progress);
                updateDialog.setProgress(progress);
            }

            @Override
            public void onError(final String msg) {
                LogUtil.debug("onDownloadFailed-->" + msg);
                ToastUtil.showToast(activity, "下载出错啦，用浏览器试试");
                // On failure the same URL is handed to a browser; EXTRA_APPLICATION_ID lets the
                // browser reuse a tab tied to this app instead of opening a new one each time.
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException exception) {
                    ToastUtil.showToast(activity, "未找到浏览器");
                }

            }

            @Override
            public void onCancel() {
            }
        });
        apkDownloader.download(url);
    }

    @Override
    public void onUpdateCheck(int forceUpdate, String message, String downloadUrl) {
        LogUtil.debug("forceUpdate=" + forceUpdate + ",message=" + message + ",downloadUrl= " + downloadUrl);
        // VersionChecker calls this from its worker thread, so the dialog work is posted to the UI
        // thread.
        this.runOnUiThread(new ShowUpdateDialogTask(this,forceUpdate,message,downloadUrl));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        AppResources.getInstance(this);
        channel = ChannelReaderUtil.getChannel(getApplicationContext());
        if(TextUtils.isEmpty(channel)){
            channel = "default";
        }
        // Below Android M there are no runtime permissions, so tracking runs at once; otherwise it
        // waits for the permission answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 100);
        }else{
            trackAppInstall();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Tracking runs whatever the user chose; only request code 100, used in onCreate, is
        // handled.
        if (requestCode == 100) {
            trackAppInstall();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (firstResume) {
            firstResume = false;
            if (versionChecker == null) {
                versionChecker = new VersionChecker(this);
            }
            versionChecker.checkVersion(activity);
        }
    }
}

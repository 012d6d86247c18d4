/*
 * Downloads an APK over HTTP into an "apk" folder under the external cache directory, then
 * launches the system installer for it. download starts a background thread that streams the
 * response to a file and posts numbered messages to a Handler on the main looper. That Handler
 * turns each code into a DownloadListener call, so listener methods run on the main thread. The
 * file name comes from the last path segment of the connection URL and is kept in apkName, which
 * installApk later reads to find the file, so installApk belongs after onComplete.
 */
package app.update;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.core.content.FileProvider;

import app.util.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ApkDownloader {
    private Activity activity;
    /**
     * Checked after each chunk is written; when true the copy loop stops without sending the
     * completion message.
     */
    private boolean cancelled;
    private DownloadListener listener;
    private String apkDir;
    /**
     * Null until a download run parses the URL path; written on the worker thread and read by
     * installApk.
     */
    private String apkName = null;

    /**
     * Callbacks arrive on the main thread: onStart, then onContentLength, then onProgress
     * repeatedly, ending in onComplete or onError.
     */
    public interface DownloadListener {
        void onStart();

        /**
         * The value comes straight from HttpURLConnection.getContentLength, which is -1 when the
         * server sends no length.
         */
        void onContentLength(int contentLength);

        /**
         * progress is a whole percentage and currentSize the running byte count.
         */
        void onProgress(int progress, int currentSize);

        void onError(String error);

        void onComplete();

        void onCancel();
    }

    /**
     * Creates the cache subfolder up front so apkDir is set before any download;
     * getExternalCacheDir must not return null here.
     */
    public ApkDownloader(Activity activity, DownloadListener listener) {
        this.activity = activity;
        this.listener = listener;
        cancelled = false;
        String root = activity.getExternalCacheDir().getAbsolutePath();
        File dir = new File(root, "apk");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        apkDir = dir.getAbsolutePath();
    }

    /**
     * On API 24 and above a FileProvider content URI with a read grant is used, because passing a
     * file URI to another app is rejected there; older versions use the plain file URI. The
     * authority string must match a provider declared in the manifest.
     */
    public void installApk(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri data;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            data = FileProvider.getUriForFile(context.getApplicationContext(), "com.example.app.provider", new File(apkDir + File.separator + apkName));
        } else {
            data = Uri.fromFile(new File(apkDir + File.separator + apkName));
        }
        intent.setDataAndType(data, "application/vnd.android.package-archive");
        // Starts the installer through the stored activity; the context argument is used only to
        // build the URI.
        activity.startActivity(intent);
    }

    public void download(final String url) {
        LogUtil.debug("downloadUrl=" + url);
        // Code 0 (onStart) is posted before the worker thread starts.
        handler.sendEmptyMessage(0);
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection httpURLConnection = null;
                InputStream inputStream = null;
                FileOutputStream fileOutputStream = null;
                try {
                    httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
                    int contentLength = httpURLConnection.getContentLength();
                    // pendingMessage is a shared field, but every send first obtains a fresh
                    // Message, so the handler never receives one that is being refilled.
                    pendingMessage = handler.obtainMessage();
                    pendingMessage.what = 1;
                    pendingMessage.obj = contentLength;
                    handler.sendMessage(pendingMessage);
                    String path = httpURLConnection.getURL().getPath();
                    // Keeps the last path segment, e.g. "/files/app-release.apk" gives
                    // "app-release.apk"; a path ending in '/' gives an empty name.
                    apkName = path.substring(path.lastIndexOf('/') + 1);
                    LogUtil.debug("apkName=" + apkName);
                    File apkFolder = new File(apkDir + File.separator);
                    if (!apkFolder.exists()) {
                        apkFolder.mkdir();
                    }
                    File apkFile = new File(apkDir + File.separator + apkName);
                    // An existing file is deleted rather than truncated; the FileOutputStream
                    // below creates it again, so either branch leaves a fresh empty file.
                    if (apkFile.exists()) {
                        apkFile.delete();
                    } else {
                        apkFile.createNewFile();
                    }
                    inputStream = httpURLConnection.getInputStream();
                    fileOutputStream = new FileOutputStream(apkFile);
                    // lastCurrentProgress throttles messages: one is sent only when the whole
                    // percentage rises, so at most about 100 are posted. Example: 10,240 of
                    // 102,400 bytes gives (10240 / 102400) * 100 = 10.
                    int lastCurrentProgress = 0;
                    byte[] bytes = new byte[1024];
                    int total = 0;
                    while (true) {
                        int readCount = inputStream.read(bytes);
                        total += readCount;
                        double currentProgress = total;
                        double totalLength = contentLength;
                        int progress = (int) ((currentProgress / totalLength) * 100.0d);
                        if (progress > lastCurrentProgress) {
                            pendingMessage = handler.obtainMessage();
                            pendingMessage.what = 2;
                            pendingMessage.arg1 = progress;
                            pendingMessage.arg2 = total;
                            handler.sendMessage(pendingMessage);
                            lastCurrentProgress = progress;
                        }
                        // read returns -1 at end of stream; the check comes after the progress
                        // step, and code 4 then fires onComplete.
                        if (readCount <= 0) {
                            handler.sendEmptyMessage(4);
                            break;
                        }
                        fileOutputStream.write(bytes, 0, readCount);
                        // Cancelling breaks out without code 4, so no completion callback is sent.
                        if (cancelled) {
                            break;
                        }
                    }
                } catch (IOException ioException) {
                    // Reports the exception text as code 3 (onError), then releases the connection
                    // and streams; a failure while closing just ends the thread.
                    try {
                        pendingMessage = handler.obtainMessage();
                        pendingMessage.what = 3;
                        pendingMessage.obj = ioException.toString();
                        handler.sendMessage(pendingMessage);
                        if (httpURLConnection != null) {
                            httpURLConnection.disconnect();
                        }
                        if (fileOutputStream != null) {
                            fileOutputStream.close();
                        }
                        if (inputStream == null) {
                            return;
                        }
                        inputStream.close();
                    } catch (IOException closeException) {
                        return;
                    }
                } catch (Throwable throwable) {
                    // Any other throwable still releases resources and is then rethrown, which
                    // ends the worker thread with it.
                    if (httpURLConnection != null) {
                        httpURLConnection.disconnect();
                    }
                    try {
                        if (fileOutputStream != null) {
                            fileOutputStream.close();
                        }
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    } catch (IOException ignored) {
                    }
                    throw throwable;
                }
                // Normal exit, reached after end of stream or cancellation, closes the same
                // resources; close failures are ignored.
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
                try {
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                    if (inputStream == null) return;
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
        }).start();
    }


    /**
     * Bound to the main looper, so handleMessage and every listener call run on the UI thread no
     * matter which thread sends.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Codes: 0 start, 1 length (obj holds a boxed Integer), 2 progress (arg1 percent, arg2
            // bytes), 3 error (obj holds the text), 4 complete, 5 cancel; any other code is
            // ignored.
            switch (msg.what) {
                default:
                    return;
                case 0:
                    listener.onStart();
                    return;
                case 1:
                    listener.onContentLength((int) msg.obj);
                    return;
                case 2:
                    listener.onProgress(msg.arg1, msg.arg2);
                    return;
                case 3:
                    listener.onError(msg.obj.toString());
                    return;
                case 4:
                    listener.onComplete();
                    return;
                case 5:
                    listener.onCancel();
            }
        }
    };
    /**
     * Written only by the worker thread as scratch space for the message being built.
     */
    private Message pendingMessage;
}

/*
 * Drives the update flow from the version check to the installer. serve writes a random release
 * file, starts a VersionServer for it and points the app's api_url there. check then runs
 * VersionChecker directly, while startAndShowDialog starts MainActivity and waits for its dialog.
 * The server is a field so that stopServer stops it after every test, even a failed one. The
 * download tests step the main looper by hand to watch the progress bar, the installer intent and
 * the saved copy, and stop the server to see the browser fallback.
 */
package cn.quariza.enterprise;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.util.AppResources;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import versionserver.VersionServer;

/** The version check against the stand-in server, the update dialog, the download and install. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private VersionServer server;
    private File released;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private void serve(String version, boolean force, boolean showPrompt, String notes) throws Exception {
        // A fresh temporary file per call; its name is what the server's download path ends with.
        released = File.createTempFile("release", ".apk");
        // 20 KiB of random bytes, so the byte-for-byte comparison after the download shows the
        // whole file came through.
        byte[] bytes = new byte[20 * 1024];
        new Random().nextBytes(bytes);
        Files.write(released.toPath(), bytes);
        server = new VersionServer(released, version, force, showPrompt, notes);
        // Points the checker at this server; each serve call replaces the server field, so tests
        // stop the previous one first.
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putString("flutter.api_url", server.getBaseUrl()).commit();
    }

    /** What VersionChecker reports as "forceUpdate|message|url", or null when it reports nothing in three seconds. */
    private String check() throws Exception {
        BlockingQueue<String> reports = new LinkedBlockingQueue<>();
        AppResources.getInstance(app);
        // The callback may run on another thread, so its report goes through a blocking queue,
        // with force, message and url joined by "|".
        new VersionChecker((force, message, url) -> reports.add(force + "|" + message + "|" + url)).checkVersion(app);
        // Waits up to three seconds and gives null when no report came.
        return reports.poll(3, TimeUnit.SECONDS);
    }

    private Dialog startAndShowDialog() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Robolectric.buildActivity(MainActivity.class).setup();
        Dialog dialog = Launcher.idleUntil(ShadowDialog::getLatestDialog);
        assertNotNull(dialog);
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void checkReportsTheNewerVersionByItsPromptFlag() throws Exception {
        serve("3.0.0", true, true, "notes");
        // Force and prompt give code 1, the notes as the message and the file's URL under /apk/.
        assertEquals("1|notes|" + server.getBaseUrl() + "/apk/" + released.getName(), check());
        String clientId = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                .getString("flutter.client_id", "");
        // The check leaves a 32-character client_id in the preferences.
        assertEquals(32, clientId.length());
        server.stop();

        serve("3.0.0", false, false, "");
        // Without the prompt flag the code is -2, and the message is built from the running
        // version 2.9.6 and the new one ("current version 2.9.6, new version 3.0.0 found").
        assertTrue(check().startsWith("-2|当前版本 2.9.6，发现新版本 3.0.0|http"));
        server.stop();

        serve("2.9.6", false, true, "notes");
        // The same version as the running one gives -1 with an empty message and URL.
        assertEquals("-1||", check());
    }

    @Test
    public void checkReportsNothingWithoutStatusOneOrAnAnswer() throws Exception {
        // A null version makes the server answer without status 1, and the checker then reports
        // nothing; with the server stopped there is no answer and again no report.
        serve(null, false, true, "notes");
        assertNull(check());
        server.stop();
        assertNull(check());
    }

    @Test
    public void forceUpdateShowsOnlyTheUpdateButtonAndCannotBeCancelled() throws Exception {
        serve("3.0.0", true, true, "修复若干问题");
        Dialog dialog = startAndShowDialog();
        // A forced update shows its notes as the title and only "立即更新" (update now); the negative
        // button is hidden and the dialog cannot be cancelled.
        assertEquals("修复若干问题", text(dialog, R.id.dlg_title));
        assertEquals("立即更新", text(dialog, R.id.btn_positive));
        assertNull(text(dialog, R.id.btn_negative));
        assertFalse(shadowOf(dialog).isCancelable());
    }

    @Test
    public void optionalUpdateCanBeCancelledAndNoUpdateShowsNothing() throws Exception {
        serve("3.0.0", false, true, "notes");
        Dialog dialog = startAndShowDialog();
        assertEquals("立即更新", text(dialog, R.id.btn_positive));
        // The negative button dismisses an optional update.
        dialog.findViewById(R.id.btn_negative).performClick();
        assertFalse(dialog.isShowing());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        // Codes -1 and -2 show no dialog, since the count stays at the one dialog shown above.
        new ShowUpdateDialogTask(activity, -1, "", "").run();
        new ShowUpdateDialogTask(activity, -2, "notes", server.getBaseUrl()).run();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void updateDownloadsWithProgressThenStartsTheInstaller() throws Exception {
        serve("3.0.0", true, true, "notes");
        Dialog dialog = startAndShowDialog();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        dialog.findViewById(R.id.btn_positive).performClick();
        // Runs only the task the click posted, so the button is seen in its "正在下载…" (downloading)
        // state before progress starts.
        looper.runOneTask();
        assertEquals("正在下载…", text(dialog, R.id.btn_positive));

        ProgressBar bar = dialog.findViewById(R.id.progress_bar);
        int progressShown = 0;
        Intent installer = null;
        // Steps the looper one task at a time so each progress value can be read, and sleeps while
        // the download thread has posted nothing. It stops at the installer intent or after ten
        // seconds.
        for (long end = System.currentTimeMillis() + 10_000; installer == null && System.currentTimeMillis() < end; ) {
            if (looper.isIdle()) {
                Thread.sleep(10);
            } else {
                looper.runOneTask();
            }
            // Keeps the highest progress seen while the bar is visible.
            progressShown = bar.isShown() ? Math.max(progressShown, bar.getProgress()) : progressShown;
            installer = shadowOf(app).getNextStartedActivity();
        }
        // The bar reached 100 before it was hidden, and the button turned to "立即安装" (install now).
        assertEquals(100, progressShown);
        assertEquals("立即安装", text(dialog, R.id.btn_positive));
        assertFalse(bar.isShown());
        // The installer gets a VIEW intent with the APK MIME type and read permission on a content
        // URI from the provider, with the path apk/ plus the file name.
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("content://com.example.app.provider/apk/" + released.getName(), installer.getDataString());
        // The downloaded copy lies in the external cache under apk/ and matches the served bytes
        // exactly.
        File saved = new File(new File(app.getExternalCacheDir(), "apk"), released.getName());
        assertArrayEquals(Files.readAllBytes(released.toPath()), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void failedDownloadOpensTheUrlInABrowserOrSaysThereIsNone() throws Exception {
        serve("3.0.0", true, true, "notes");
        Dialog dialog = startAndShowDialog();
        // Stopping the server before the tap makes the download fail, which shows a toast and
        // opens the same file URL in a browser.
        server.stop();
        dialog.findViewById(R.id.btn_positive).performClick();
        Intent browser = Launcher.idleUntil(() -> shadowOf(app).getNextStartedActivity());
        assertEquals("下载出错啦，用浏览器试试", ShadowToast.getTextOfLatestToast());
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(server.getBaseUrl() + "/apk/" + released.getName(), browser.getDataString());

        // From here Robolectric throws for intents that no activity can handle, so the second tap
        // finds no browser and shows "未找到浏览器" (no browser found).
        shadowOf(app).checkActivities(true);
        dialog.findViewById(R.id.btn_positive).performClick();
        // The supplier returns null, not false, until the toast shows, since idleUntil waits only
        // on null.
        Launcher.idleUntil(() -> ShadowToast.showedToast("未找到浏览器") ? true : null);
        assertEquals("未找到浏览器", ShadowToast.getTextOfLatestToast());
    }
}

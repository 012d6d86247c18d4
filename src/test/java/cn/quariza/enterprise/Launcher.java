/*
 * main runs this class through JUnitCore so that RobolectricTestRunner builds the Android sandbox,
 * and the single test start reads the system property start to pick a path. The app path starts a
 * VersionServer from the release.* properties and points the app's api_url preference at it. It
 * then starts MainActivity, answers its permission request as granted, and waits for the update
 * dialog. It may tap a button, then prints the dialog, any started activity, new toasts and
 * analytics records. The plug-in path attaches FluPhonePlugin to a BinaryMessenger and replays the
 * calls property, printing replies, events and any activity the plug-in starts. Both paths idle
 * the same main looper and share the toast counter.
 */
package cn.quariza.enterprise;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.quariza.plugin.fluphone.FluPhonePlugin;

import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import versionserver.VersionServer;

/**
 * The README's start: plays the host under Robolectric, the system for the app (start=app) or the Flutter
 * engine for the plug-in (start=plugin), and prints what a person or the Dart side would see. Its settings
 * come as system properties, since the Robolectric sandbox loads its own copies of the classes.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * How many of the app's shown toasts were already printed, so each printToasts call prints
     * only the newer ones.
     */
    private int toastsShown;

    public static void main(String[] args) {
        // Running through JUnitCore, rather than calling start directly, is what lets the @RunWith
        // runner load the sandbox.
        org.junit.runner.Result result = new JUnitCore().run(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit code 0 only when the test passed; failure traces go to standard error first.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // Any other value, or none, starts the app.
        if ("plugin".equals(System.getProperty("start"))) {
            startPlugin();
        } else {
            startApp();
        }
    }

    private void startApp() throws Exception {
        // release.force and release.prompt count as true only when exactly "1"; the file, version
        // and notes are passed as given.
        VersionServer server = new VersionServer(new File(System.getProperty("release.file")),
                System.getProperty("release.version"), "1".equals(System.getProperty("release.force")),
                "1".equals(System.getProperty("release.prompt")), System.getProperty("release.notes"));
        // Written before the activity exists, so the version check it starts asks this server.
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putString("flutter.api_url", server.getBaseUrl()).commit();
        // setup drives the activity through create, start and resume, as the system would on
        // launch.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Null when the activity asked for no permission, and then nothing is answered.
        if (request != null) {
            System.out.println("permission asked: " + Arrays.toString(request.requestedPermissions) + ", granted by the user");
            // Granted in the shadow application first, so later permission checks agree with the
            // answer delivered next.
            shadowOf(app).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            // Drops the activities started so far, so the one read after a tap is the one the tap
            // started.
            shadowOf(app).clearNextStartedActivities();
        }
        // The dialog appears only after the version check has answered, so the main looper is
        // idled until one shows or ten seconds pass.
        Dialog dialog = idleUntil(ShadowDialog::getLatestDialog);
        if (dialog == null) {
            System.out.println("no update dialog");
        } else {
            printDialog(dialog);
            String tap = System.getProperty("tap", "");
            if (!tap.isEmpty()) {
                System.out.println("tap: " + tap);
                // "cancel" clicks the negative button, and any other non-empty value clicks the
                // positive one; an empty value taps nothing.
                dialog.findViewById("cancel".equals(tap) ? R.id.btn_negative : R.id.btn_positive).performClick();
                // Waits for the installer or browser the tap may start; null after ten seconds
                // means nothing was started.
                Intent started = idleUntil(() -> shadowOf(app).getNextStartedActivity());
                // Printed again to show what the tap changed, such as dismissal, button texts or
                // download progress.
                printDialog(dialog);
                System.out.println(started == null ? "no activity started" : "started: " + started + " " + started.getData());
            }
        }
        printToasts();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(SensorsDataAPI.TAG)) {
            System.out.println("analytics: " + item.msg);
        }
        // Stopped last, after everything that may still talk to it has been printed.
        server.stop();
    }

    private void printDialog(Dialog dialog) {
        // Adds "(dismissed)" or "not cancelable" only when they apply, followed by the text of
        // R.id.dlg_title.
        System.out.println("dialog" + (dialog.isShowing() ? "" : " (dismissed)")
                + (shadowOf(dialog).isCancelable() ? "" : ", not cancelable") + ": "
                + ((TextView) dialog.findViewById(R.id.dlg_title)).getText());
        for (int id : new int[]{R.id.btn_negative, R.id.btn_positive}) {
            TextView button = dialog.findViewById(id);
            // Hidden buttons are left out, so a forced update prints only the positive one.
            if (button.getVisibility() == View.VISIBLE) {
                System.out.println("  button: " + button.getText());
            }
        }
        View progress = dialog.findViewById(R.id.progress_bar);
        // isShown is false when the bar or any parent is hidden, so progress prints only while a
        // download shows it.
        if (progress.isShown()) {
            System.out.println("  progress: " + ((android.widget.ProgressBar) progress).getProgress() + "%");
        }
    }

    private void startPlugin() throws Exception {
        String channel = "cn.quariza.plugin/fluphone";
        // Whatever the plug-in sends toward Dart is printed as an event with its channel, method
        // and arguments.
        BinaryMessenger messenger = new BinaryMessenger((name, call) ->
                System.out.println("  event on " + name + ": " + call.method + " " + call.arguments));
        FluPhonePlugin plugin = new FluPhonePlugin();
        FlutterPlugin.FlutterPluginBinding binding = new FlutterPlugin.FlutterPluginBinding(app, messenger);
        plugin.onAttachedToEngine(binding);
        // Calls are separated by ";" and each is "method" or "method {json}", while "detach"
        // detaches the plug-in. For example "initAuthSDK {"secret":"s1"}; getLoginToken" sends two
        // calls, and blank entries are skipped.
        for (String line : System.getProperty("calls", "").split(";")) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            System.out.println("> " + line);
            if (line.equals("detach")) {
                plugin.onDetachedFromEngine(binding);
                continue;
            }
            int space = line.indexOf(' ');
            // Text after the first space must be a JSON object; without a space the call has null
            // arguments rather than an empty map.
            Map<String, Object> arguments = space < 0 ? null : toMap(new JSONObject(line.substring(space + 1)));
            messenger.send(channel, new MethodCall(space < 0 ? line : line.substring(0, space), arguments), new PrintedResult());
            // Runs the work the plug-in posted to the main thread, so its reply and any activity
            // start happen before the next call is read.
            idle();
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) {
                System.out.println("  started: " + started + " " + started.getExtras());
                // The started intent becomes a real activity of the named class, set up with that
                // intent, as the system would do after startActivity.
                Activity activity = Robolectric.buildActivity(
                        Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
                idle();
                printToasts();
                // Reports whether the activity finished on its own once its posted work had run.
                System.out.println("  " + activity.getLocalClassName() + (activity.isFinishing() ? " finished" : " open"));
            }
        }
    }

    /**
     * Only the top level is converted, so nested objects and arrays stay JSONObject and JSONArray;
     * JSON null becomes Java null rather than JSONObject.NULL.
     */
    private static Map<String, Object> toMap(JSONObject object) throws Exception {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, object.isNull(key) ? null : object.get(key));
        }
        return map;
    }

    /**
     * Prints each of the three outcomes a MethodChannel call can have.
     */
    private static class PrintedResult implements MethodChannel.Result {
        @Override
        public void success(Object result) {
            System.out.println("  reply: " + result);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            System.out.println("  error: " + errorCode + ", " + errorMessage + ", " + errorDetails);
        }

        @Override
        public void notImplemented() {
            System.out.println("  notImplemented");
        }
    }

    private void printToasts() {
        List<Toast> toasts = shadowOf(app).getShownToasts();
        // Starts at toastsShown, so a repeated call skips toasts already printed.
        for (; toastsShown < toasts.size(); toastsShown++) {
            System.out.println("  toast: " + shadowOf(toasts.get(toastsShown)).getTextOfLatestToast());
        }
    }

    private static void idle() {
        // Runs the tasks already due on the main looper, including those that these tasks post.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until what is awaited is there, for ten seconds at most. */
    static <T> T idleUntil(Supplier<T> awaited) throws InterruptedException {
        // Checks every 20 ms until the supplier returns something other than null or ten seconds
        // pass, then gives null. A supplier that means "not yet" must return null, not false.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            T value = awaited.get();
            if (value != null) {
                return value;
            }
        }
        return null;
    }
}

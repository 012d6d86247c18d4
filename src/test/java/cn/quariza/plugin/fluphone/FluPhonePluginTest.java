/*
 * Tests FluPhonePlugin by attaching it to a BinaryMessenger that records each message the plug-in
 * sends toward Dart as "method arguments" in events. call packs key-value pairs into a MethodCall,
 * sends it on the plug-in's channel, idles the main looper and returns whatever answer came.
 * startRequestedActivity then plays the system for the FluphoneActivity the plug-in asked for.
 * Each test gets a new instance, so events start empty and the plug-in is attached afresh in
 * attach, while the login SDK's state carries over between tests.
 */
package cn.quariza.plugin.fluphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The plug-in's calls through FluPhonePlugin as the engine attaches it. The login SDK's helper lives as long as the
 * process, so the test that needs it uninitialised runs first (names sorted).
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FluPhonePluginTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private final BinaryMessenger messenger = new BinaryMessenger((channel, call) -> events.add(call.method + " " + call.arguments));
    private final FluPhonePlugin plugin = new FluPhonePlugin();
    private FlutterPlugin.FlutterPluginBinding binding;

    @Before
    public void attach() {
        binding = new FlutterPlugin.FlutterPluginBinding(app, messenger);
        plugin.onAttachedToEngine(binding);
    }

    /** Sends a Dart call and returns its answer: the reply, "error <code>" or "notImplemented". */
    private Object call(String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        // Arguments come as alternating keys and values, so an odd count throws; no pairs gives an
        // empty map, not null.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        // A one-element array lets the anonymous Result store the answer; it stays null when
        // nothing answered or when the reply itself was null.
        Object[] answer = new Object[1];
        messenger.send("cn.quariza.plugin/fluphone", new MethodCall(method, arguments), new MethodChannel.Result() {
            public void success(Object result) {
                answer[0] = result;
            }

            public void error(String errorCode, String errorMessage, Object errorDetails) {
                answer[0] = "error " + errorCode;
            }

            public void notImplemented() {
                answer[0] = "notImplemented";
            }
        });
        // Replies and events posted to the main thread arrive here, before the answer is read.
        shadowOf(Looper.getMainLooper()).idle();
        return answer[0];
    }

    /** Starts the activity that the plug-in asked for, as the system would, and returns it. */
    private Activity startRequestedActivity(int loginType) {
        // Consumes the intent the plug-in started and checks that it targets FluphoneActivity with
        // the expected login_type; a missing extra reads as 0.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(FluphoneActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(loginType, intent.getIntExtra("login_type", 0));
        Activity activity = Robolectric.buildActivity(FluphoneActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private long pageQuits() {
        // Counts how often the auth SDK logged that its login page quit.
        return ShadowLog.getLogsForTag("AuthSDK-Stub").stream().filter(log -> log.msg.equals("login page quit")).count();
    }

    private void init() {
        // A good secret gets a null reply, that is success(null).
        assertEquals(null, call("initAuthSDK", "secret", "s1", "debug", true));
    }

    @Test
    public void a_beforeInitTheEnvironmentIsUnavailable() {
        // Before any init the helper reports the environment as unavailable.
        assertEquals(Collections.singletonMap("result", false), call("checkEnvAvailable"));
    }

    @Test
    public void platformVersionAndUnknownMethod() {
        assertEquals("Android " + Build.VERSION.RELEASE, call("getPlatformVersion"));
        // Unknown methods come back as notImplemented.
        assertEquals("notImplemented", call("noSuchMethod"));
    }

    @Test
    public void initAuthSdkRejectsAMissingOrBlankSecretAndReportsTheCheck() {
        // A missing or whitespace-only secret is refused with the error code "invalid app secret"
        // and sends no event.
        assertEquals("error invalid app secret", call("initAuthSDK"));
        assertEquals("error invalid app secret", call("initAuthSDK", "secret", "  "));
        assertTrue(events.isEmpty());
        init();
        assertEquals(1, events.size());
        // A valid init sends exactly one init event, here with code 600024.
        assertTrue(events.get(0), events.get(0).startsWith("onReceiveSDKInitCallBackEvent {code=600024, message="));
        assertEquals(Collections.singletonMap("result", true), call("checkEnvAvailable"));
    }

    @Test
    public void accelerateAndVerifyTokenAnswerWithTheOperatorAndAToken() {
        // The operator name comes from the SIM, so accelerateLoginPage reports what
        // TelephonyManager returns.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimOperatorName("中国移动");
        init();
        Map<?, ?> accelerated = (Map<?, ?>) call("accelerateLoginPage", "timeout", 3000);
        assertEquals("中国移动", accelerated.get("operator"));
        assertEquals(true, accelerated.get("result"));
        Map<?, ?> verified = (Map<?, ?>) call("getVerifyToken", "timeout", 3000);
        // The verify token arrives with code 600000, a non-empty message and result true.
        assertEquals(600000, verified.get("code"));
        assertFalse(((String) verified.get("message")).isEmpty());
        assertEquals(true, verified.get("result"));
    }

    @Test
    public void loginTokenOpensTheAuthPageAndReportsTheTokenAndClicks() {
        init();
        events.clear();
        assertEquals(null, call("getLoginToken", "hideBackItem", true));
        // peek leaves the intent queued for startRequestedActivity; hideBackItem reaches the
        // activity as the hide_back extra.
        assertTrue(shadowOf(app).peekNextStartedActivity().getBooleanExtra("hide_back", false));
        Activity activity = startRequestedActivity(1);
        // Three events in order: code 600001 with result false first, then the auth page event
        // 700002 with the box checked, then 600000 with a 36-character token of hex digits and
        // dashes.
        assertEquals(3, events.size());
        assertTrue(events.get(0), events.get(0).matches("onReceiveLoginAuthCallBackEvent \\{code=600001, .*result=false}"));
        assertEquals("onReceiveAuthPageEvent {code=700002, message={\"isChecked\":true}, result=true}", events.get(1));
        assertTrue(events.get(2), events.get(2).matches("onReceiveLoginAuthCallBackEvent \\{code=600000, message=[-0-9a-f]{36}, result=true}"));
        // The page quits exactly once and the activity finishes by itself.
        assertEquals(1, pageQuits());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loginDialogTokenShowsAToastAndCloses() {
        // Needs no init: login_type 2 shows the toast "待调整" (to be adjusted) and closes at once.
        call("getLoginDialogToken");
        Activity activity = startRequestedActivity(2);
        assertEquals("待调整", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void simNotReadyFailsEveryAnswer() {
        // With the SIM absent, the init event carries 600007 and result false, and every later
        // answer is false.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        init();
        assertTrue(events.get(0), events.get(0).matches("onReceiveSDKInitCallBackEvent \\{message=.*600007.*, result=false}"));
        assertEquals(Collections.singletonMap("result", false), call("checkEnvAvailable"));
        assertEquals(false, ((Map<?, ?>) call("accelerateLoginPage")).get("result"));
        assertEquals(Collections.singletonMap("result", false), call("getVerifyToken"));

        events.clear();
        call("getLoginToken");
        // The login page still opens but finishes without asking for a token, so no event is sent.
        Activity activity = startRequestedActivity(1);
        assertTrue(activity.isFinishing());
        assertTrue("no token is requested: " + events, events.isEmpty());
    }

    @Test
    public void afterDetachEventsAreDroppedAndCallsGoUnanswered() {
        // A null result means the reply is dropped; the plug-in detaches before the looper runs,
        // so the init event it would post never reaches events.
        messenger.send("cn.quariza.plugin/fluphone", new MethodCall("initAuthSDK", Collections.singletonMap("secret", "s1")), null);
        plugin.onDetachedFromEngine(binding);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.isEmpty());
        // Once the plug-in is detached no handler answers, and the messenger reports
        // notImplemented.
        assertEquals("notImplemented", call("getPlatformVersion"));
    }
}

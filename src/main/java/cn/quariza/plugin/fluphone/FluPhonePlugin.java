/*
 * Connects a Flutter method channel named "cn.quariza.plugin/fluphone" to the shared LoginHelper
 * singleton, which wraps the gatewayauth phone-number SDK. onAttachedToEngine must run first,
 * because it creates the channel and stores the application context that the init and login
 * handlers pass on. onMethodCall picks a handler by the call's name. Each handler reads its
 * arguments, fills in defaults and registers a listener with LoginHelper. Every listener, and the
 * synchronous environment check, hands its map to postToMain, which either replies through the
 * call's Result or pushes the map back to Dart as a named channel event.
 */
package cn.quariza.plugin.fluphone;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.quariza.plugin.fluphone.login.LoginEventListener;
import cn.quariza.plugin.fluphone.login.LoginHelper;

import com.mobile.auth.gatewayauth.PreLoginResultListener;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.mobile.auth.gatewayauth.model.TokenRet;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

public final class FluPhonePlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    static {
        // Builds one Companion when the class loads and keeps no reference to it; Companion has
        // nothing but a private constructor.
        new Companion();
    }

    /**
     * Log tag for every Log.d call in this class, including those inside the anonymous listeners.
     */
    private final String tag = "FluPhone-Debug";
    /**
     * Null before attach and after detach. postToMain reads it again on the main thread, so an
     * event that arrives after detach is dropped instead of being sent.
     */
    private MethodChannel channel;
    /**
     * The application context, not an activity; it is passed to LoginHelper.init and
     * startLoginActivity.
     */
    private Context context;

    @Override
    public void onAttachedToEngine(final FlutterPluginBinding flutterPluginBinding) {
        // Dart can only reach these handlers if its MethodChannel uses exactly this name.
        this.channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "cn.quariza.plugin/fluphone");
        this.context = flutterPluginBinding.getApplicationContext();
        if (this.channel != null) {
            this.channel.setMethodCallHandler(this);
        }
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        MethodChannel currentChannel = this.channel;
        if (currentChannel != null) {
            currentChannel.setMethodCallHandler(null);
        }

        // Clearing the field is what makes postToMain skip invokeMethod for SDK events that arrive
        // after the engine is gone. The context field is left as it is.
        this.channel = null;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        // A call with a null method name, or with a name matched by no case, falls through to
        // notImplemented.
        if (method != null) {
            switch (method) {
                case "getPlatformVersion":
                    // Replies at once on the calling thread with "Android " followed by
                    // Build.VERSION.RELEASE.
                    result.success("Android " + Build.VERSION.RELEASE);
                    return;
                case "initAuthSDK":
                    this.handleInitAuthSdk(call, result);
                    return;
                case "checkEnvAvailable":
                    this.handleCheckEnvAvailable(result);
                    return;
                case "accelerateLoginPage":
                    this.handleAccelerateLoginPage(call, result);
                    return;
                case "getLoginToken":
                    this.handleGetLoginToken(call, result);
                    return;
                case "getLoginDialogToken":
                    this.handleGetLoginDialogToken(result);
                    return;
                case "getVerifyToken":
                    this.handleGetVerifyToken(call, result);
                    return;
                default:
            }
        }

        result.notImplemented();
    }

    /**
     * Needs a non-blank "secret". Without one it replies with result.error at once. Otherwise the
     * defaults are debug false, service_type 2 and the Chinese switch-account text. The SDK's
     * answer does not come back as this call's reply. It comes as the channel event
     * onReceiveSDKInitCallBackEvent.
     */
    private final void handleInitAuthSdk(MethodCall call, final MethodChannel.Result result) {
        Log.d(this.tag, "Action - initAuthSDK:");
        String secret = call.argument("secret");
        // isBlank also rejects strings made only of whitespace, so a secret of "  " takes the
        // error branch, just as null does.
        if (secret != null && !StringsKt.isBlank(secret)) {
            Boolean debug = call.argument("debug");
            boolean isDebug = debug != null ? debug.booleanValue() : false;
            Integer serviceTypeArg = call.argument("service_type");
            int serviceType = serviceTypeArg != null ? serviceTypeArg.intValue() : 2;
            String switchAccTextArg = call.argument("switch_acc_text");
            String switchAccountText = switchAccTextArg != null ? switchAccTextArg : "切换到其他方式";
            final String methodName = "onReceiveSDKInitCallBackEvent";
            LoginHelper.instance.init(this.context, secret, isDebug, serviceType, switchAccountText, new TokenResultListener() {
                @Override
                public void onTokenSuccess(String ret) {
                    // Starts from an empty TokenRet so that tokenRet is still an object if
                    // fromJson throws; the exception is only printed.
                    TokenRet tokenRet = new TokenRet();

                    try {
                        tokenRet = TokenRet.fromJson(ret);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    String code = tokenRet.getCode();
                    Map resultInfo;
                    // Both branches build the same {code, message} map, with the code string
                    // turned into an int, so "600024" becomes 600024. Only the log line tells them
                    // apart.
                    if ("600024".equals(code)) {
                        Log.d(tag, "Success: 终端自检成功");
                        resultInfo = MapsKt.mapOf(
                                TuplesKt.to("code", Integer.parseInt(tokenRet.getCode())),
                                TuplesKt.to("message", tokenRet.getMsg())
                        );
                    } else {
                        Log.d(tag, "Failed: Code - " + tokenRet.getCode());
                        resultInfo = MapsKt.mapOf(
                                TuplesKt.to("code", Integer.parseInt(tokenRet.getCode())),
                                TuplesKt.to("message", tokenRet.getMsg())
                        );
                    }

                    postToMain(resultInfo, result, methodName);
                }

                @Override
                public void onTokenFailed(String ret) {
                    Log.d(tag, "Failed: " + ret);
                    // The failure map has "result" set to false and no "code" key, so Dart can
                    // tell it apart from the success-path map by its keys.
                    Map resultInfo = MapsKt.mapOf(
                            TuplesKt.to("message", ret),
                            TuplesKt.to("result", false)
                    );
                    postToMain(resultInfo, result, methodName);
                }
            });
        } else {
            // The secret is passed as the error details, so Dart sees the null or blank value that
            // was rejected.
            result.error("invalid app secret", "are you sure your app secret is correct ?", secret);
        }
    }

    private final void handleCheckEnvAvailable(MethodChannel.Result result) {
        Log.d(this.tag, "Action - checkEnvAvailable:");
        // The SDK check runs at once. The reply still goes through postToMain with no event name,
        // so Dart gets {result: bool} posted on the main thread.
        Map resultInfo = MapsKt.mapOf(TuplesKt.to("result", LoginHelper.instance.isEnvAvailable()));
        postToMain(resultInfo, result, null);
    }

    private final void handleAccelerateLoginPage(MethodCall call, final MethodChannel.Result result) {
        Log.d(this.tag, "Action - accelerateLoginPage:");
        Integer timeoutArg = call.argument("timeout");
        // Uses 5000 when Dart sends no timeout. Both callbacks reply with {operator, result}; only
        // the boolean differs.
        int timeout = timeoutArg != null ? timeoutArg.intValue() : 5000;
        LoginHelper.instance.accelerateLoginPage(timeout, new PreLoginResultListener() {
            @Override
            public void onTokenSuccess(String ret) {
                String operator = ret;
                // A null operator is sent as "", so the "operator" value is always a string.
                if (ret == null) {
                    operator = "";
                }

                Map resultInfo = MapsKt.mapOf(TuplesKt.to("operator", operator), TuplesKt.to("result", true));
                postToMain(resultInfo, result, null);
            }

            @Override
            public void onTokenFailed(String ret, String msg) {
                String operator = ret;
                if (ret == null) {
                    operator = "";
                }

                Map resultInfo = MapsKt.mapOf(TuplesKt.to("operator", operator), TuplesKt.to("result", false));
                postToMain(resultInfo, result, null);
            }
        });
    }

    private final void handleGetLoginToken(MethodCall call, final MethodChannel.Result result) {
        Log.d(this.tag, "Action - getLoginToken:");
        Boolean hideBackArg = call.argument("hideBackItem");
        // True only when Dart passes true; a missing or null argument hides nothing.
        boolean hideBackItem = hideBackArg != null && hideBackArg.booleanValue();
        // Both listener callbacks send their map as channel events, named after the callback, so
        // the login page can report any number of times. This handler never answers the call's
        // Result itself.
        LoginHelper.instance.startLoginActivity(this.context, new LoginEventListener() {
            @Override
            public void onReceiveLoginAuthCallBackEvent(Map<String, ?> map) {
                Log.d(FluPhonePlugin.this.tag, "onReceiveLoginAuthCallBackEvent: code - " + map.get("code"));
                postToMain(map, result, "onReceiveLoginAuthCallBackEvent");
            }

            @Override
            public void onReceiveAuthPageEvent(Map<String, ?> map) {
                Log.d(FluPhonePlugin.this.tag, "onReceiveAuthPageEvent: map - " + map);
                postToMain(map, result, "onReceiveAuthPageEvent");
            }
        }, hideBackItem);
    }

    private final void handleGetLoginDialogToken(final MethodChannel.Result result) {
        Log.d(this.tag, "Action - getLoginDialogToken:");
        // Works like handleGetLoginToken, but calls the two-argument startLoginActivity with no
        // hide flag and does not log the events.
        LoginHelper.instance.startLoginActivity(this.context, new LoginEventListener() {
            @Override
            public void onReceiveLoginAuthCallBackEvent(Map<String, ?> map) {
                postToMain(map, result, "onReceiveLoginAuthCallBackEvent");
            }

            @Override
            public void onReceiveAuthPageEvent(Map<String, ?> map) {
                postToMain(map, result, "onReceiveAuthPageEvent");
            }
        });
    }

    /**
     * Replies once through the Result. Only code "600000" counts as success: {code: 600000,
     * message: <token>, result: true}. Any other parsed code sends getMsg() as the message with
     * result false. onTokenFailed sends only {result: false}.
     */
    private final void handleGetVerifyToken(MethodCall call, final MethodChannel.Result result) {
        Log.d(this.tag, "Action - getVerifyToken:");
        Integer timeoutArg = call.argument("timeout");
        int timeout = timeoutArg != null ? timeoutArg.intValue() : 5000;
        LoginHelper.instance.requestVerifyToken(timeout, new TokenResultListener() {
            @Override
            public void onTokenFailed(String ret) {
                Log.d(tag, "Failed: " + ret);
                Map resultInfo = MapsKt.mapOf(TuplesKt.to("result", false));
                postToMain(resultInfo, result, null);
            }

            @Override
            public void onTokenSuccess(String ret) {
                TokenRet tokenRet = new TokenRet();

                try {
                    tokenRet = TokenRet.fromJson(ret);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Map resultInfo;
                String code = tokenRet.getCode();
                if ("600000".equals(code)) {
                    Log.d(tag, "Success: 获取token成功");
                    resultInfo = MapsKt.mapOf(
                            TuplesKt.to("code", Integer.parseInt(tokenRet.getCode())),
                            TuplesKt.to("message", tokenRet.getToken()),
                            TuplesKt.to("result", true)
                    );
                } else {
                    Log.d(tag, "Failed: Code - " + tokenRet.getCode());
                    resultInfo = MapsKt.mapOf(
                            TuplesKt.to("code", Integer.parseInt(tokenRet.getCode())),
                            TuplesKt.to("message", tokenRet.getMsg()),
                            TuplesKt.to("result", false)
                    );
                }

                postToMain(resultInfo, result, null);
            }
        });
    }

    // Delivers on the main thread: as a channel event when a method is given, else as the call's reply
    private final void postToMain(final Map<String, ?> resultInfo, final MethodChannel.Result result, final String method) {
        // Flutter channel calls have to happen on the platform's main thread. So the reply or
        // event is posted to the main looper from whatever thread the SDK callback runs on.
        Handler uiThreadHandler = new Handler(Looper.getMainLooper());
        uiThreadHandler.post(new Runnable() {
            @Override
            public final void run() {
                if (method != null) {
                    // The channel is read when the runnable runs, not when it was posted, so a
                    // detach in between leaves it null and the event is dropped.
                    MethodChannel currentChannel = channel;
                    if (currentChannel != null) {
                        // invokeMethod is used for events because a Result takes only one reply,
                        // while an event name can be sent again for each callback.
                        currentChannel.invokeMethod(method, resultInfo);
                    }
                } else {
                    result.success(resultInfo);
                }
            }
        });
    }

    public FluPhonePlugin() {
    }

    /**
     * Holds no state or methods; only the static block above creates one.
     */
    public static final class Companion {
        private Companion() {
        }
    }
}

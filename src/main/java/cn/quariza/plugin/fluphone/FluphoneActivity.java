/*
 * Shows the SDK's authorization page and sends its outcomes to a static LoginEventListener, which
 * Companion.startLoginActivity sets before starting the activity. onCreate takes the shared
 * PhoneNumberAuthHelper from LoginHelper and installs a token listener and a UI-click listener on
 * it. It then checks the environment and acts on the intent's login_type. Type 1 applies an
 * AuthUIConfig and requests a login token; other types close the activity. Token callbacks move to
 * the UI thread, turn the SDK's JSON into {code, message, result} maps for the listener, and may
 * quit the page and finish. onDestroy removes the listeners only if this instance set them.
 */
package cn.quariza.plugin.fluphone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import cn.quariza.plugin.fluphone.login.LoginEventListener;
import cn.quariza.plugin.fluphone.login.LoginHelper;

import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.mobile.auth.gatewayauth.AuthUIControlClickListener;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.mobile.auth.gatewayauth.model.TokenRet;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

import java.util.Map;

public final class FluphoneActivity extends Activity {

    /**
     * The simple class name; the click listener reads it through getTag.
     */
    private final String tag = FluphoneActivity.class.getSimpleName();
    /**
     * Starts empty and changes only when a token result has code "600000".
     */
    private String token = "";

    /**
     * Set from the "hide_back" extra only for login_type 1, just before configureAuthUi passes it
     * to setNavReturnHidden.
     */
    private boolean hideBack;

    /**
     * Copied from LoginHelper in initAuth. When it is null, onCreate sees an error and finishes
     * before any token request.
     */
    private PhoneNumberAuthHelper authHelper;
/**
 * Static, so it is shared by all instances and can be set before any activity exists. Each
 * startLoginActivity call replaces it, including for an instance already running.
 */
private static LoginEventListener eventListener;
public static final Companion Companion = new Companion();
/**
 * The instance whose listeners are set on the shared helper, so that only it clears them at destroy.
 */
private static FluphoneActivity listening;

public static final LoginEventListener getEventListener() {
        return eventListener;
    }

/**
 * These static helpers take the instance as an argument. The anonymous listeners below use them to
 * read and change the activity's private state.
 */
public static final void finishActivity(FluphoneActivity fluphoneActivity) {
        fluphoneActivity.finishSelf();
    }

public static final void setToken(FluphoneActivity fluphoneActivity, String token) {
        fluphoneActivity.token = token;
    }

public static final void setEventListener(LoginEventListener loginEventListener) {
        eventListener = loginEventListener;
    }

public static final PhoneNumberAuthHelper getAuthHelper(FluphoneActivity fluphoneActivity) {
        return fluphoneActivity.authHelper;
    }

public static final String getTag(FluphoneActivity fluphoneActivity) {
        return fluphoneActivity.tag;
    }

public static final String getToken(FluphoneActivity fluphoneActivity) {
        return fluphoneActivity.token;
    }

    /**
     * Reads hideBack and the switch-account text that LoginHelper kept from init. It must
     * therefore run after onCreate has set hideBack, and before getLoginToken opens the page.
     */
    private void configureAuthUi() {
        // API 26 uses BEHIND, every other version a sensor-driven portrait
        int screenOrientation = (Build.VERSION.SDK_INT == Build.VERSION_CODES.O)
                ? ActivityInfo.SCREEN_ORIENTATION_BEHIND
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;

        AuthUIConfig.Builder builder = new AuthUIConfig.Builder()
                .setLightColor(false)
                .setStatusBarHidden(false)
                .setStatusBarColor(Color.WHITE)
                .setStatusBarColor(Color.TRANSPARENT)
                .setStatusBarUIFlag(View.SYSTEM_UI_FLAG_LOW_PROFILE)
                .setNavHidden(false)
                .setNavReturnHidden(hideBack)
                .setNavColor(Color.WHITE)
                .setNavReturnImgPath("nav_ic_return")
                .setWebNavColor(Color.WHITE)
                .setWebNavReturnImgPath("nav_ic_return")
                .setLogoImgPath("myapp_logo")
                .setLogoHeight(120)
                .setLogoWidth(120)
                .setSloganHidden(true)
                .setNumberColor(Color.parseColor("#282828"))
                .setNumberSize(22)
                .setNumFieldOffsetY_B(260)
                .setLogBtnTextColor(Color.WHITE)
                .setLogBtnTextSize(15)
                .setLogBtnOffsetY_B(185)
                .setLogBtnHeight(48)
                .setLogBtnBackgroundPath("selector_btn")
                .setLogBtnMarginLeftAndRight(28)
                .setSwitchAccText(LoginHelper.instance.getSwitchAccountText())
                .setSwitchAccTextSize(15)
                .setSwitchAccTextColor(Color.parseColor("#6F747A"))
                .setSwitchOffsetY_B(140)
                .setPrivacyBefore("我已经阅读并同意")
                .setCheckedImgPath("checked")
                .setUncheckedImgPath("unchecked")
                .setCheckboxHidden(false)
                .setPrivacyState(true)
                .setAppPrivacyOne("《法律声明及隐私权政策》", "https://www.app.example/webview/policy-statement")
                .setAppPrivacyTwo("《用户协议》", "https://www.app.example/webview/user-agreement")
                .setAppPrivacyColor(Color.parseColor("#B0B3B8"), Color.parseColor("#606266"))
                .setPrivacyTextSize(12)
                .setPrivacyOffsetY_B(15)
               .setVendorPrivacyPrefix("《")
               .setVendorPrivacySuffix("》")
                .setScreenOrientation(screenOrientation);
        // The built config is dropped when there is no helper. onCreate has already finished in
        // that case.
        if (authHelper != null) {
            authHelper.setAuthUIConfig(builder.create());
        }
    }

    private void finishSelf() {
        finish();
    }

    /**
     * Marks this instance as listening before it sets the listeners. When an older instance is
     * destroyed later, it sees it no longer owns the shared helper and leaves these listeners
     * alone.
     */
    private void initAuth() {
        authHelper = LoginHelper.instance.getAuthHelper();
        listening = this;
        if (authHelper != null) {
            authHelper.setAuthListener(new TokenResultListener() {
                @Override
                public void onTokenSuccess(final String ret) {
                    Log.e(tag, "onTokenSuccess");
                    // The UI work, including hiding the loading state, quitting the page and
                    // finishing, is posted to this activity's UI thread, whatever thread the SDK
                    // calls back on.
                    FluphoneActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            PhoneNumberAuthHelper currentHelper = FluphoneActivity.getAuthHelper(FluphoneActivity.this);
                            if (currentHelper != null) {
                                currentHelper.hideLoginLoading();
                            }
                            // Empty fallback so that tokenRet is not null if the JSON cannot be
                            // parsed; the exception is only printed.
                            TokenRet tokenRet = new TokenRet();
                            try {
                                tokenRet = TokenRet.fromJson(ret);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            String resultCode = tokenRet.getCode();
                            // On "600000" the activity stores the token, quits the page and sends
                            // {code: 600000, message: token, result: true}, then finishes. Any
                            // other code sends {code, message: tokenRet.toString(), result:
                            // false}. It neither quits the page nor finishes, so the page stays
                            // open.
                            switch (resultCode) {
                                case "600000":
                                    Log.d(tag, "Success: 获取token成功");
                                    String token = tokenRet.getToken();
                                    FluphoneActivity.setToken(FluphoneActivity.this, token);
                                    currentHelper = FluphoneActivity.getAuthHelper(FluphoneActivity.this);
                                    if (currentHelper != null) {
                                        currentHelper.quitLoginPage();
                                    }
                                    Map<String, Object> result = MapsKt.mapOf(
                                            TuplesKt.to("code", Integer.parseInt(tokenRet.getCode())),
                                            TuplesKt.to("message", FluphoneActivity.getToken(FluphoneActivity.this)),
                                            TuplesKt.to("result", true)
                                    );

                                    // The listener is called before finishActivity, so it receives
                                    // the result while the activity is still alive.
                                    FluphoneActivity.getEventListener().onReceiveLoginAuthCallBackEvent(result);

                                    FluphoneActivity.finishActivity(FluphoneActivity.this);
                                    break;

                                default:
                                    Map failedResult = MapsKt.mapOf(
                                            TuplesKt.to("code", Integer.parseInt(tokenRet.getCode())),
                                            TuplesKt.to("message", tokenRet.toString()),
                                            TuplesKt.to("result", false)
                                    );

                                    FluphoneActivity.getEventListener().onReceiveLoginAuthCallBackEvent(failedResult);
                                    break;
                            }
                        }
                    });

                }

                @Override
                public void onTokenFailed(final String ret) {
                    Log.e(tag, "onTokenFailed:code=" + ret);
                    FluphoneActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            PhoneNumberAuthHelper currentHelper = FluphoneActivity.getAuthHelper(FluphoneActivity.this);
                            if (currentHelper != null) {
                                currentHelper.hideLoginLoading();
                            }
                            // The outer try covers parsing, and the inner try covers the int
                            // conversion and the listener call. If either throws, execution still
                            // reaches quitLoginPage and finish below. So every failure callback
                            // closes the page and the activity, unlike non-success codes in
                            // onTokenSuccess.
                            TokenRet tokenRet = new TokenRet();
                            try {
                                tokenRet = TokenRet.fromJson(ret);
                                try {
                                    String loginCode = tokenRet.getCode();
                                    Map<String, Object> result = MapsKt.mapOf(
                                            TuplesKt.to("code",Integer.parseInt(loginCode)),
                                            TuplesKt.to("message", tokenRet.toString()),
                                            TuplesKt.to("result", false)
                                    );

                                    FluphoneActivity.getEventListener().onReceiveLoginAuthCallBackEvent(result);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            currentHelper = FluphoneActivity.getAuthHelper(FluphoneActivity.this);
                            if (currentHelper != null) {
                                currentHelper.quitLoginPage();
                            }
                            FluphoneActivity.finishActivity(FluphoneActivity.this);
                        }
                    });
                }
            });
        }
        // Each click on the page is reported as onReceiveAuthPageEvent with result true, the code
        // turned into an int (for example "700002" becomes 700002) and the raw JSON text as the
        // message.
        if (authHelper != null) authHelper.setUIClickListener(new AuthUIControlClickListener() {
            @Override
            public final void onClick(String code, Context context, String jsonObj) {
                StringBuilder logData = new StringBuilder();
                // A null JSON argument is replaced by "", so the message is never null.
                if (jsonObj == null) {
                    jsonObj = "";
                }
                logData.append(jsonObj);
                Log.e(FluphoneActivity.getTag(FluphoneActivity.this), "OnUIControlClick:code=" + code + ", jsonObj=" + logData);
                Map<String, Object> result = MapsKt.mapOf(
                        TuplesKt.to("code", Integer.parseInt(code)),
                        TuplesKt.to("message", logData.toString()),
                        TuplesKt.to("result", true)
                );

                switch (code) {
                    case "700002":
                        break;
                    case "700003":
                        break;
                    case "700004":
                        break;
                }

                FluphoneActivity.getEventListener().onReceiveAuthPageEvent(result);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initAuth();
        boolean error = false;
        // There is an error when LoginHelper had no helper, or when the helper says the
        // environment is not available.
        if (authHelper == null) {
            error = true;
        } else if (!authHelper.checkEnvAvailable()) {
            error = true;
        }
        // finish() only schedules the close, so onCreate returns here and requests no token.
        if (error) {
            finish();
            return;
        }

        // Falls back to type 1 when the intent has no "login_type" extra.
        int login_type = getIntent().getIntExtra("login_type", 1);

        switch (login_type) {
            case 1:
            {
                hideBack = getIntent().getBooleanExtra("hide_back", false);

                configureAuthUi();
                if (authHelper != null) {
                    // The timeout is fixed at 5000 here; it does not come from the Dart caller.
                    authHelper.getLoginToken(FluphoneActivity.this, 5000);
                }
                break;
            }
            case 2:
            {
                // Type 2 shows a short toast and closes without requesting a token. The listener
                // gets no event from this activity in that case.
                Toast.makeText(FluphoneActivity.this, "待调整", Toast.LENGTH_SHORT).show();
                finishSelf();
                break;
            }
            default:
                finish();
                break;
        }
    }

    // The helper outlives this activity, so its listeners are dropped here unless a newer instance
    // has set its own.
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A newer instance will have replaced listening with itself. In that case this one leaves
        // the helper's listeners alone, so it does not remove the newer page's callbacks.
        if (listening == this) {
            listening = null;
            if (authHelper != null) {
                authHelper.setAuthListener(null);
                authHelper.setUIClickListener(null);
            }
        }
    }

/**
 * Builds the launch intents. It stores the listener in the static field before startActivity, so
 * the listener is already in place when the new instance's callbacks fire.
 */
public static final class Companion {
        private Companion() {
        }

        /**
         * Private wrapper around the activity's static setter.
         */
        private final void setEventListener(LoginEventListener loginEventListener) {
            FluphoneActivity.setEventListener(loginEventListener);
        }

        /**
         * Sends login_type 2, which onCreate answers with a toast and finish.
         */
        public final void startLoginActivity(Context context,
                                             LoginEventListener aliPhoneEventListener) {
            Intent intent = new Intent(context, FluphoneActivity.class);
            intent.putExtra("login_type", 2);
            // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is
            // not an activity, such as an application context. CLEAR_TOP removes any activities
            // above an existing FluphoneActivity in that task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            setEventListener(aliPhoneEventListener);
            context.startActivity(intent);
        }

        /**
         * Sends login_type 1 and the hide_back flag. This is the only path that configures the
         * page and requests a login token.
         */
        public final void startLoginActivity(Context context,
                                             LoginEventListener aliPhoneEventListener,
                                             boolean hideBackItem) {
            Intent intent = new Intent(context, FluphoneActivity.class);
            intent.putExtra("login_type", 1);
            intent.putExtra("hide_back", hideBackItem);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            setEventListener(aliPhoneEventListener);
            context.startActivity(intent);
        }
    }
}

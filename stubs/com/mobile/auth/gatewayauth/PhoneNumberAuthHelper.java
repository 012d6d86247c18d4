// Stand-in for the one-tap login SDK's PhoneNumberAuthHelper (a sign-in service that can't be had here).
// Its environment is available when a non-blank secret was set and the device's SIM is ready; it then
// answers with fresh tokens of its own, and otherwise fails with a numeric code and a msg. No page is drawn.
package com.mobile.auth.gatewayauth;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import org.json.JSONObject;

import java.util.UUID;

public class PhoneNumberAuthHelper {
    private static final String TAG = "AuthSDK-Stub";
    private static PhoneNumberAuthHelper instance;

    private final Context context;
    private TokenResultListener authListener;
    private AuthUIControlClickListener uiClickListener;
    private String secret;

    private PhoneNumberAuthHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        if (instance == null) {
            instance = new PhoneNumberAuthHelper(context);
        }
        instance.authListener = listener;
        return instance;
    }

    public void setAuthListener(TokenResultListener listener) {
        authListener = listener;
    }

    public void setAuthSDKInfo(String secret) {
        this.secret = secret;
    }

    public void setDebugMode(boolean debug) {
        Log.d(TAG, "debug mode " + debug);
    }

    /**
     * The config is dropped here, while the SDK keeps it to lay out the auth page it shows.
     */
    public void setAuthUIConfig(AuthUIConfig config) {
    }

    public void setUIClickListener(AuthUIControlClickListener listener) {
        uiClickListener = listener;
    }

    public void hideLoginLoading() {
    }

    /**
     * Only logs, while the SDK's quitLoginPage closes the auth page it opened.
     */
    public void quitLoginPage() {
        Log.d(TAG, "login page quit");
    }

    /** Why the environment is unusable, as a code and a msg, or null when it is available. */
    private String[] failure() {
        if (secret == null || secret.trim().isEmpty()) {
            return new String[]{"600017", "secret not set"};
        }
        if (telephony().getSimState() != TelephonyManager.SIM_STATE_READY) {
            return new String[]{"600007", "SIM not ready"};
        }
        return null;
    }

    /** Tells the auth listener why the environment is unusable; false when it is available. */
    private boolean reportedFailure() {
        String[] failure = failure();
        if (failure != null) {
            authListener.onTokenFailed(answer(failure[0], failure[1], null));
        }
        return failure != null;
    }

    private TelephonyManager telephony() {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static String answer(String code, String msg, String token) {
        try {
            return new JSONObject().put("code", code).put("msg", msg).putOpt("token", token).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean checkEnvAvailable() {
        return failure() == null;
    }

    public void checkEnvAvailable(int serviceType) {
        if (!reportedFailure()) {
            authListener.onTokenSuccess(answer("600024", "terminal supports auth", null));
        }
    }

    public void accelerateLoginPage(int timeout, PreLoginResultListener listener) {
        String[] failure = failure();
        if (failure != null) {
            listener.onTokenFailed(failure[0], failure[1]);
        } else {
            listener.onTokenSuccess(telephony().getSimOperatorName());
        }
    }

    public void getVerifyToken(int timeout) {
        if (!reportedFailure()) {
            authListener.onTokenSuccess(answer("600000", "token issued", UUID.randomUUID().toString()));
        }
    }

    /** Shows the page, then the user taps the one-tap button. */
    public void getLoginToken(Context context, int timeout) {
        // Every answer here reaches the listeners before the call returns, on the caller's thread,
        // while the SDK answers later.
        if (reportedFailure()) {
            return;
        }
        authListener.onTokenSuccess(answer("600001", "auth page shown", null));
        if (uiClickListener != null) {
            // This stands in for the user's tap on the one-tap button with the box ticked, which
            // in the SDK comes from the page.
            uiClickListener.onClick("700002", context, "{\"isChecked\":true}");
        }
        authListener.onTokenSuccess(answer("600000", "token issued", UUID.randomUUID().toString()));
    }
}

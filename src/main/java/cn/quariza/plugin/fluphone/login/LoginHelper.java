/*
 * Keeps one static PhoneNumberAuthHelper and wraps its calls for the plugin. init has to run
 * first: it stores the context, gets the helper, sets the listener, secret and debug mode, runs an
 * environment check and saves the switch-account text. Until then the helper is null, so
 * accelerateLoginPage and requestVerifyToken do nothing and isEnvAvailable returns false.
 * startLoginActivity passes the launch on to FluphoneActivity.
 */
package cn.quariza.plugin.fluphone.login;

import android.content.Context;
import android.util.Log;

import cn.quariza.plugin.fluphone.FluphoneActivity;

import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.PreLoginResultListener;
import com.mobile.auth.gatewayauth.TokenResultListener;

import kotlin.jvm.internal.Intrinsics;

public final class LoginHelper {

    /**
     * Static state shared by every caller. Only init fills it, and nothing here clears it.
     */
    private static Context appContext;
    private static PhoneNumberAuthHelper authHelper;
    private static String switchAccountText;

    /**
     * This is the only instance, because the constructor is private.
     */
    public static final LoginHelper instance = new LoginHelper();

    private LoginHelper() {
    }

    public final void accelerateLoginPage(int timeout, PreLoginResultListener preLoginResultListener) {
        Intrinsics.checkParameterIsNotNull(preLoginResultListener, "preLoginResultListener");
        if (authHelper != null) {
            authHelper.accelerateLoginPage(timeout, preLoginResultListener);
        }
    }

    public final void requestVerifyToken(int timeout, TokenResultListener tokenResultListener) {
        Intrinsics.checkParameterIsNotNull(tokenResultListener, "tokenResultListener");
        if (authHelper != null) {
            // The listener is set before the token is requested, so the getVerifyToken result
            // reaches this caller's listener in place of the one set in init.
            authHelper.setAuthListener(tokenResultListener);
        }
        if (authHelper != null) {
            authHelper.getVerifyToken(timeout);
        }
    }

    public final void startLoginActivity(
            Context appContext, LoginEventListener eventListener) {
        Intrinsics.checkParameterIsNotNull(eventListener, "eventListener");
        // A null context throws NullPointerException here, before the activity is started.
        if (appContext == null) {
            Intrinsics.throwNpe();
        }
        FluphoneActivity.Companion.startLoginActivity(appContext, eventListener);
    }

    public final void startLoginActivity(
            Context appContext, LoginEventListener eventListener, boolean hideBackItem) {
        Intrinsics.checkParameterIsNotNull(eventListener, "eventListener");
        Log.d("FluPhone", "text=" + switchAccountText);
        if (appContext == null) {
            Intrinsics.throwNpe();
        }
        FluphoneActivity.Companion.startLoginActivity(appContext, eventListener, hideBackItem);
    }

    public final void init(
            Context appContext,
            String secret,
            boolean isDebugMode,
            int serviceType,
            String switchAccountText,
            TokenResultListener tokenResultListener) {
        Intrinsics.checkParameterIsNotNull(secret, "secret");
        Intrinsics.checkParameterIsNotNull(switchAccountText, "switchAccountText");
        Intrinsics.checkParameterIsNotNull(tokenResultListener, "tokenResultListener");
        LoginHelper.appContext = appContext;
        // The same listener passed to getInstance is also set through setAuthListener below.
        authHelper = PhoneNumberAuthHelper.getInstance(LoginHelper.appContext, tokenResultListener);
        if (authHelper != null) {
            authHelper.setAuthListener(tokenResultListener);
        }
        if (authHelper != null) {
            authHelper.setAuthSDKInfo(secret);
        }
        if (authHelper != null) {
            authHelper.setDebugMode(isDebugMode);
        }
        if (authHelper != null) {
            // Checks the environment for the given serviceType during init. isEnvAvailable later
            // calls the form with no arguments.
            authHelper.checkEnvAvailable(serviceType);
        }
        LoginHelper.switchAccountText = switchAccountText;
    }

    public final boolean isEnvAvailable() {
        boolean available = false;
        // Without init this returns false and never calls into a null helper.
        if (isInitialized()) {
            if (authHelper != null) {
                available = authHelper.checkEnvAvailable();
            }
        }
        return available;
    }

    public final PhoneNumberAuthHelper getAuthHelper() {
        return authHelper;
    }

    /**
     * Null until init has run.
     */
    public final String getSwitchAccountText() {
        return switchAccountText;
    }

    /**
     * True once init has stored a helper. If getInstance returns null, this stays false.
     */
    public final boolean isInitialized() {
        return authHelper != null;
    }
}

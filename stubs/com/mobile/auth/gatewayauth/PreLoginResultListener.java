// Stand-in for the one-tap login SDK's listener (the SDK can't be had here): the outcome of accelerateLoginPage.
package com.mobile.auth.gatewayauth;

public interface PreLoginResultListener {
    void onTokenSuccess(String ret);

    void onTokenFailed(String ret, String msg);
}

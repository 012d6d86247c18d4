// Stand-in for the one-tap login SDK's listener (the SDK can't be had here): gets each answer as TokenRet's JSON.
package com.mobile.auth.gatewayauth;

public interface TokenResultListener {
    void onTokenSuccess(String ret);

    void onTokenFailed(String ret);
}

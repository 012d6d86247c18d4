// Stand-in for the one-tap login SDK's listener (the SDK can't be had here): a click on a control of the auth page.
package com.mobile.auth.gatewayauth;

import android.content.Context;

public interface AuthUIControlClickListener {
    void onClick(String code, Context context, String jsonObj);
}

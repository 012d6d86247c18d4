package cn.quariza.plugin.fluphone.login;

import java.util.Map;

/**
 * Receives the outcome of a login started through LoginHelper.startLoginActivity.
 */
public interface LoginEventListener {
    void onSuccess(Map<String, ? extends Object> eventMap);

    void onFailure(Map<String, ? extends Object> eventMap);
}

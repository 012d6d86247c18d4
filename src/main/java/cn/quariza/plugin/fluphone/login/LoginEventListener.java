/*
 * Callback contract that receives login token results and auth page events as maps of event data.
 */
package cn.quariza.plugin.fluphone.login;

import java.util.Map;

public interface LoginEventListener {
    void onReceiveLoginAuthCallBackEvent(Map<String, ? extends Object> eventMap);

    void onReceiveAuthPageEvent(Map<String, ? extends Object> eventMap);
}

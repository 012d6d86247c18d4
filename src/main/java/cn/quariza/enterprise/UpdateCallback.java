/*
 * Receives a version-check result: update type, message text and download URL.
 */
package cn.quariza.enterprise;

public interface UpdateCallback {

    /**
     * 版本检测后加入业务
     *
     * @param forceUpdate 更新类型：1 强制更新，0 可选更新，-2 有新版本但不提示，-1 无新版本
     */
    void onUpdateCheck(int forceUpdate, String desc, String url);
}

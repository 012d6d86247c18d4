/*
 * Asks the server for the latest app version and reports the outcome to an UpdateCallback.
 * checkVersion builds a signed GET URL on the calling thread, then fetches and parses the JSON on
 * a new thread. It compares the remote version with the fixed local one through isVersionNewer and
 * calls the listener from that thread with the server's type 1 or 0, or with -2 or -1. A failed
 * request, a non-200 response or a status other than 1 produces no callback at all.
 */
package cn.quariza.enterprise;

import android.content.Context;
import android.text.TextUtils;

import app.util.AppResources;
import app.util.LogUtil;
import app.util.SignUtil;
import app.core.util.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class VersionChecker {
    private UpdateCallback listener;
    /**
     * When true, a newer version is reported with the server's update type even if show_prompt is
     * not 1; it starts false.
     */
    private boolean silent;

    public VersionChecker(UpdateCallback listener) {
        this.listener = listener;
    }

    /**
     * Joins every entry as key=value& after a '?', then drops the last character: {a=1,b=2} gives
     * url?a=1&b=2 in map order, and an empty map gives back url unchanged, because the lone '?' is
     * removed.
     */
    private String appendParams(String url, Map<String, String> params) {
        if (params != null) {
            url += "?";
            for (String key : params.keySet()) {
                url += key + "=" + params.get(key) + "&";
            }
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    /**
     * 读取流
     *
     * @param inStream 输入流
     * @return 字符串，读取失败时为 null
     */
    private static String readStream(InputStream inStream) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    inStream, "utf-8"));
            StringBuilder sb = new StringBuilder();
            String line = null;
            // Each line is written back with "\n", including one after the last line.
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            inStream.close();
            return sb.toString();
        } catch (Exception ex) {
            // A null result makes the JSON parsing in checkVersion throw; that exception is caught
            // there, so no callback is made.
            return null;
        }
    }

    public void checkVersion(final Context context) {
        LogUtil.debug("checkVersion");
        HashMap<String, String> params = SignUtil.getCommonParams(context);
        // The token is computed from the common parameters only; _token and _platform are added
        // after signing, so moving the sign call would change what the signature covers.
        params.put("_token", SignUtil.sign(params));
        params.put("_platform", "android");
        // The installed version as this check sees it; every comparison below uses this constant.
        final String localVersion = "2.9.6";
        String apiUrl = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).getString("flutter.api_url", "");
        if (TextUtils.isEmpty(apiUrl))
            apiUrl = "https://api.example";
        final String url = appendParams(apiUrl + "/api/client/get_app_version", params);
        LogUtil.debug("url=" + url);
        // Network I/O has to stay off the main thread; as a result, the listener is called on this
        // worker thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                InputStream inputStream = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod("GET");
                    conn.connect();
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        inputStream = conn.getInputStream();
                        String result = readStream(inputStream);
                        LogUtil.debug("result=" + result);
                        JSONObject object = new JSONObject(result);
                        int status = object.optInt("status");
                        if (1 == status) {
                            JSONObject data = object.optJSONObject("data");
                            String androidVersion = data.optString("android_version");
                            int androidForceUpdate = data.optInt("android_force_update");
                            String androidContent = data.optString("android_content");
                            int showPrompt = data.optInt("show_prompt");
                            String androidDownloadUrl = data.optString("android_download_url");
                            // An empty content string is replaced by a formatted message built
                            // from the local and remote versions.
                            if (!StringUtil.isNotEmpty(androidContent)) {
                                androidContent = String.format(AppResources.getString(R.string.new_version_content_format), localVersion, androidVersion);
                            }
                            // With remote 2.10.0 and show_prompt 1, the server's
                            // android_force_update is passed on; with show_prompt 0 the result is
                            // -2; a version that is not newer gives -1 with empty text and URL.
                            if ((silent||showPrompt==1)&&isVersionNewer(androidVersion, localVersion)) {
                                listener.onUpdateCheck(androidForceUpdate, androidContent, androidDownloadUrl);
                            } else {
                                if(isVersionNewer(androidVersion, localVersion)){
                                    listener.onUpdateCheck(-2, androidContent, androidDownloadUrl);
                                }else {
                                    listener.onUpdateCheck(-1, "", "");
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                } finally {
                    // The connection is always disconnected, and the stream is closed again in
                    // case readStream did not reach its own close.
                    if (conn != null) {
                        conn.disconnect();
                    }
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }).start();
    }

    public boolean isVersionNewer(String versionName, String localVersion) {
        boolean newer = false;
        if (StringUtil.isNotEmpty(versionName) && StringUtil.isNotEmpty(localVersion)) {
            String[] versionFrame = versionName.split("\\.");
            String[] localVersionFrame = localVersion.split("\\.");
            try {
                int v1 = 0, v2 = 0, v3 = 0;
                int lv1 = 0, lv2 = 0, lv3 = 0;
                if (versionFrame.length > 2) {
                    v1 = Integer.parseInt(versionFrame[0]);
                    v2 = Integer.parseInt(versionFrame[1]);
                    v3 = Integer.parseInt(versionFrame[2]);
                } else if (versionFrame.length > 1) {
                    v1 = Integer.parseInt(versionFrame[0]);
                    v2 = Integer.parseInt(versionFrame[1]);
                } else if (versionFrame.length > 0) {
                    v1 = Integer.parseInt(versionFrame[0]);
                }

                if (localVersionFrame.length > 2) {
                    lv1 = Integer.parseInt(localVersionFrame[0]);
                    lv2 = Integer.parseInt(localVersionFrame[1]);
                    lv3 = Integer.parseInt(localVersionFrame[2]);
                } else if (localVersionFrame.length > 1) {
                    lv1 = Integer.parseInt(localVersionFrame[0]);
                    lv2 = Integer.parseInt(localVersionFrame[1]);
                } else if (localVersionFrame.length > 0) {
                    lv1 = Integer.parseInt(localVersionFrame[0]);
                }
                if (v1 > lv1 || (v1 == lv1 && v2 > lv2) || (v1 == lv1 && v2 == lv2 && v3 > lv3)) {
                    newer = true;
                } else {
                    newer = false;
                }
            } catch (Exception e) {
                newer = false;
            }
        }
        return newer;
    }
}

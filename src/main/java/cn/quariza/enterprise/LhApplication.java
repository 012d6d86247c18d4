/*
 * Starts Sensors analytics when the application process is created, before any activity runs. It
 * reads the server URL and the stored user and enterprise data from the SharedPreferences file the
 * Flutter side writes, whose keys carry a "flutter." prefix. It registers these together with
 * platform and channel as super properties attached to every later event. When a user id is
 * stored, it also logs that user in to analytics.
 */
package cn.quariza.enterprise;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.leon.channel.helper.ChannelReaderUtil;
import com.sensorsdata.analytics.android.sdk.SAConfigOptions;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import io.flutter.app.FlutterApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class LhApplication extends FlutterApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences sharedPreferences = getSharedPreferences("FlutterSharedPreferences",
                MODE_PRIVATE);
        // An empty or absent sensor_url falls back to the built-in endpoint, so analytics always
        // starts with some URL.
        String url = sharedPreferences.getString("flutter.sensor_url","");
        if(TextUtils.isEmpty(url))
            url = "https://analytics.example/sa?project=production&token=SENSORS_TOKEN_PLACEHOLDER";
        final SAConfigOptions options = new SAConfigOptions(url);
        options.setAutoTrackEventType(SensorsDataAPI.AutoTrackEventType.APP_START |SensorsDataAPI.AutoTrackEventType.APP_END| SensorsDataAPI.AutoTrackEventType.APP_CLICK| SensorsDataAPI.AutoTrackEventType.APP_VIEW_SCREEN);
        SensorsDataAPI.startWithConfigOptions(this,options);

        try {
            JSONObject properties = new JSONObject();
            properties.put("platform_type", "Android");
            properties.put("app_name", "企业App");
            String userId = sharedPreferences.getString("flutter.user_id","");
            String enterpriseInfoStr = sharedPreferences.getString("flutter.enterprise_info","");
            JSONObject jsonEnterpriseObject = null;
            // Empty or malformed enterprise_info leaves the object null, because an empty string
            // is not valid JSON; below, that gives an empty login_enterprise_id instead of
            // aborting the whole property setup.
            try{
                jsonEnterpriseObject = new JSONObject(enterpriseInfoStr);
            }catch (Exception e){
            }
            boolean isLogin = false;
            // Logged in means a non-empty stored user_id; it is sent as the string "1" or "0".
            if (!TextUtils.isEmpty(userId) && userId.length() > 0) {
                isLogin = true;
            }
            properties.put("is_login", isLogin?"1":"0");
            if(null != jsonEnterpriseObject){
                properties.put("login_enterprise_id",jsonEnterpriseObject.optString("enterprise_id"));
            }else{
                properties.put("login_enterprise_id","");
            }
            properties.put("login_talent_id","");
            String channel = ChannelReaderUtil.getChannel(getApplicationContext());
            // A missing channel is reported as "default", the same value MainActivity uses.
            properties.put("app_download_channel",TextUtils.isEmpty(channel)?"default":channel);
            SensorsDataAPI.sharedInstance().registerSuperProperties(properties);
            // The analytics login call comes after the super properties are registered.
            if(isLogin){
                SensorsDataAPI.sharedInstance().login(userId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

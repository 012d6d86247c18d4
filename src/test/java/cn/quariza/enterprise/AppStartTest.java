/*
 * Starts the application and its MainActivity under Robolectric and reads the analytics SDK's
 * records, which appear as JSON log lines under SensorsDataAPI.TAG. startAndTrack writes the
 * Flutter-side preferences first. It then runs Application.onCreate, grants the phone-state
 * permission and creates the activity, so the single record it returns carries what the start
 * registered: server URL, login id and super properties. The last test leaves the permission
 * ungranted to show that the install event waits for an answer to the permission request, whatever
 * that answer is.
 */
package cn.quariza.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** What the app start registers with analytics, and the install event. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * The Robolectric application, whose preferences and permissions each test sets before
     * starting it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the app with these FlutterSharedPreferences and the permission granted; returns the AppInstall event. */
    private JSONObject startAndTrack(String sensorUrl, String userId, String enterpriseInfo) throws Exception {
        // The keys carry the "flutter." prefix used in this preferences file, and they must be
        // written before the start reads them.
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putString("flutter.sensor_url", sensorUrl)
                .putString("flutter.user_id", userId)
                .putString("flutter.enterprise_info", enterpriseInfo).commit();
        app.onCreate();
        // Granted before the activity is created, so the activity finds the permission already
        // held and tracks at once.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Robolectric.buildActivity(MainActivity.class).create();
        List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag(SensorsDataAPI.TAG);
        // Exactly one record is expected, so a start that tracked twice fails here.
        assertEquals(1, events.size());
        return new JSONObject(events.get(0).msg);
    }

    @Test
    public void startRegistersSuperPropertiesAndLogsTheUserIn() throws Exception {
        JSONObject event = startAndTrack("http://127.0.0.1:1/sa", "u42", "{\"enterprise_id\":\"e7\"}");
        assertEquals("http://127.0.0.1:1/sa", event.getString("server_url"));
        assertEquals(15, event.getInt("auto_track_type"));
        assertEquals("u42", event.getString("login_id"));
        JSONObject properties = event.getJSONObject("properties");
        assertEquals("Android", properties.getString("platform_type"));
        assertEquals("企业App", properties.getString("app_name"));
        assertEquals("1", properties.getString("is_login"));
        // login_enterprise_id comes from the enterprise_info JSON; with no talent id there,
        // login_talent_id is an empty string rather than missing.
        assertEquals("e7", properties.getString("login_enterprise_id"));
        assertEquals("", properties.getString("login_talent_id"));
        assertEquals("default", properties.getString("app_download_channel"));
    }

    @Test
    public void startWithoutUserOrEnterpriseJsonUsesDefaults() throws Exception {
        // An empty server URL falls back to a built-in one and an empty user id means not logged
        // in. Enterprise info that is not JSON does not fail the start; it leaves the enterprise
        // id empty.
        JSONObject event = startAndTrack("", "", "not json");
        assertTrue(event.getString("server_url").startsWith("https://analytics.example/sa"));
        // Without a user id no login is sent, so the record has no login_id at all.
        assertFalse(event.has("login_id"));
        JSONObject properties = event.getJSONObject("properties");
        assertEquals("0", properties.getString("is_login"));
        assertEquals("", properties.getString("login_enterprise_id"));
    }

    @Test
    public void installIsTrackedOnceThePermissionRequestIsAnswered() throws Exception {
        // Created without the permission, so the activity asks for it with request code 100 and
        // tracks nothing yet.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions[0]);
        assertTrue(ShadowLog.getLogsForTag(SensorsDataAPI.TAG).isEmpty());

        // Even a denied answer triggers the AppInstall event, with the download channel "default".
        activity.onRequestPermissionsResult(100, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        JSONObject event = new JSONObject(ShadowLog.getLogsForTag(SensorsDataAPI.TAG).get(0).msg);
        assertEquals("AppInstall", event.getString("event"));
        assertEquals("default", event.getJSONObject("properties").getString("DownloadChannel"));
    }
}

/*
 * Caches the application's Resources in a static field so strings can be read without a Context;
 * getInstance must run once before getString.
 */
package app.util;

import android.content.Context;
import android.content.res.Resources;

public class AppResources {
    private static AppResources instance;
    private static Resources resources;

    public static AppResources getInstance(Context context) {
        synchronized(AppResources.class) {
            if (resources == null) {
                // Only the first caller's context is used; later contexts are ignored.
                resources = context.getApplicationContext().getResources();
            }
            if (instance == null) {
                instance = new AppResources();
            }
        }
        return instance;
    }

    public static String getString(int resId) {
        return resources.getString(resId);
    }

}

/*
 * Static helpers for display units, manifest metadata, the app's language setting and starting
 * services. Each method works only on the Context it is given and keeps no state between calls.
 */
package com.lanrario.callmanager.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.util.Log;

import com.lanrario.callmanager.R;

import java.util.Locale;

public class AppUtils {
    public static int dpToPx(Context context, int dp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Scales by the horizontal physical density over 160, so 10 dp on a screen with an xdpi of
        // 320 gives 20 px; Math.round rounds halves up.
        return Math.round(dp * (metrics.xdpi / 160.0F));
    }

    public static String getTargetAppStore(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(),
                    PackageManager.GET_META_DATA);

            // Reads the "TargetAppStore" entry from this app's manifest meta-data. The
            // empty-string return is reached only when the package lookup throws
            // NameNotFoundException.
            return info.metaData.get("TargetAppStore").toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static void applyLanguage(@NonNull Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String language = sharedPreferences.getString("lang", null);
        // A null preference, or one equal to the default_nontranslatable string, leaves the locale
        // untouched. Unrecognised codes only log, and in every case updateConfiguration still runs
        // with the current configuration.
        if (language == null || language.equals(context.getResources().getString(R.string.default_nontranslatable))) {
            // No explicit language chosen: keep the current locale.
        } else if (language.equals("en")) {
            configuration.locale = Locale.ENGLISH;
            Log.d("Constants", "Language: english");
        } else if (language.equals("zh-TW") || language.equals("zh-HK")) {
            // Both the Taiwan and Hong Kong codes map to the Traditional Chinese locale.
            configuration.locale = Locale.TRADITIONAL_CHINESE;
            Log.d("Constants", "Language: tchinese");
        } else if (language.equals("zh-CN")) {
            configuration.locale = Locale.SIMPLIFIED_CHINESE;
            Log.d("Constants", "Language: schinese");
        } else {
            Log.d("Constants", "Language: unknown");
        }
        // This changes the configuration of this context's resources, so it has to run before
        // strings are loaded from them for the chosen language to apply.
        context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
    }

    /**
     * Starts a service in a backward compatible way, i.e. as a foreground service on Android O and above.
     * @param context A context to allow starting service.
     * @param intent The intent to start.
     */
    public static void startServiceCompat(@NonNull Context context, Intent intent) {
        // From Android O on, a service must be started with startForegroundService when the app
        // may be in the background; the started service must then call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

}

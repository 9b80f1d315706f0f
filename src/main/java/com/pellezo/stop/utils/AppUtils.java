package com.pellezo.stop.utils;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.accessibility.AccessibilityManager;
import android.widget.Toast;

import com.pellezo.stop.apps.R;

import java.util.ArrayList;
import java.util.List;

public class AppUtils {

    private static boolean isSystem(PackageInfo info) {
        return (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    private static boolean isStopped(PackageInfo info) {
        return (info.applicationInfo.flags & ApplicationInfo.FLAG_STOPPED) != 0;
    }

    /**
     * Every installed app but this one: a run that stopped this app would end there, and Exit is
     * for that.
     */
    private static List<PackageInfo> otherApps(Context context) {
        List<PackageInfo> apps = new ArrayList<>();
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
            if (info.applicationInfo != null && !info.packageName.equals(context.getPackageName())) {
                apps.add(info);
            }
        }
        return apps;
    }

    /**
     * Installed apps that are not system apps and not in the stopped state.
     */
    public static List<PackageInfo> getRunningApps(Context context) {
        List<PackageInfo> apps = otherApps(context);
        apps.removeIf(info -> isSystem(info) || isStopped(info));
        return apps;
    }

    /**
     * System apps: the running ones, also the stopped ones with includeStopped, and only those
     * updated since the system image with updatedOnly.
     */
    public static List<PackageInfo> getSystemApps(Context context, boolean includeStopped, boolean updatedOnly) {
        List<PackageInfo> apps = otherApps(context);
        apps.removeIf(info -> !isSystem(info) || (!includeStopped && isStopped(info))
                || (updatedOnly && (info.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0));
        return apps;
    }

    /**
     * Installed apps, running or not: third-party ones only, or all.
     */
    public static List<PackageInfo> getInstalledApps(Context context, boolean thirdPartyOnly) {
        List<PackageInfo> apps = otherApps(context);
        if (thirdPartyOnly) {
            apps.removeIf(AppUtils::isSystem);
        }
        return apps;
    }

    public static boolean isAppInstalled(Context context, String pkg) {
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static Drawable getAppIcon(Context context, String pkg) {
        try {
            return context.getPackageManager().getApplicationIcon(pkg);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * False for an activity that is finishing or destroyed, where Glide must not be called.
     */
    public static boolean isValidContext(Context context) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return !activity.isFinishing() && !activity.isDestroyed();
        }
        return context != null;
    }

    /**
     * Whether the service, given as "package/class" or "package/.Class", is among the enabled
     * accessibility services.
     */
    public static boolean isAccessibilityServiceEnabled(Context context, String component) {
        String enabled = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        ComponentName wanted = ComponentName.unflattenFromString(component);
        if (enabled != null) {
            for (String service : enabled.split(":")) {
                if (wanted.equals(ComponentName.unflattenFromString(service))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Opens the app-details page of the settings app, where ForceStopService stops the app.
     */
    public static void openAppSettings(Context context, String pkg) {
        context.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", pkg, null)));
    }

    /**
     * Android 7 and later, where the tip of bug_text applies.
     */
    public static boolean isAffectedDevice(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * Whether the system already lists this app's service among the installed accessibility
     * services, so that the user finds it in the accessibility settings.
     */
    public static boolean isBugFixed(Context context) {
        String service = new ComponentName(context, ForceStopService.class).flattenToShortString();
        AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        for (AccessibilityServiceInfo info : manager.getInstalledAccessibilityServiceList()) {
            if (service.equals(info.getId())) {
                return true;
            }
        }
        return false;
    }

    public static void sendFeedbackEmail(Context context) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.not_supported, Toast.LENGTH_SHORT).show();
        }
    }
}

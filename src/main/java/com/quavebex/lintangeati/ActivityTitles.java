package com.quavebex.lintangeati;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the app's activities, by their index in the activity_000_classes array.
 */
final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The manifest label of the activity at index, or "" for an index or class that is not there.
     */
    static String get(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classes.length) {
            return "";
        }
        PackageManager pm = context.getPackageManager();
        try {
            ComponentName name = new ComponentName(context, context.getPackageName() + "." + classes[index]);
            return pm.getActivityInfo(name, 0).loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}

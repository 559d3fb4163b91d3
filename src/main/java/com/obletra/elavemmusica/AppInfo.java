package com.obletra.elavemmusica;

import android.content.Context;

/**
 * The app's name for texts such as "Listening to …".
 */
final class AppInfo {

    private AppInfo() {}

    /** The string resource of the app's (or station's) name: the application label. */
    static int getStationId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The name stationId gives; the label of the app when it gives none (0 or -1). */
    static String getAppName(Context context, int stationId) {
        if (stationId != 0 && stationId != -1) return context.getString(stationId);
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}

/*
 * Stand-in for Crashlytics' com.crashlytics.android.Crashlytics (crash reports; not served here):
 * one instance whose core keeps what a crash report carries; logException sends a report.
 */
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

public class Crashlytics {
    private static final Crashlytics instance = new Crashlytics();

    public final CrashlyticsCore core = new CrashlyticsCore();

    public static Crashlytics getInstance() {
        return instance;
    }

    public static void logException(Throwable throwable) {
        instance.core.logException(throwable);
    }
}

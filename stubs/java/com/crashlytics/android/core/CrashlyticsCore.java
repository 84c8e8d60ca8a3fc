/*
 * Stand-in for Crashlytics' com.crashlytics.android.core.CrashlyticsCore (not served here): keeps
 * what a crash report carries (keys, log lines, user id); a logged exception "sends" a report,
 * here a line in the log under the tag "Crashlytics" with the exception attached.
 */
package com.crashlytics.android.core;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CrashlyticsCore {
    private final Map<String, Object> keys = new LinkedHashMap<>();
    private final List<String> logs = new ArrayList<>();
    private String userId;

    public synchronized void setInt(String key, int value) {
        keys.put(key, value);
    }

    public synchronized void setString(String key, String value) {
        keys.put(key, value);
    }

    /** Adds a line to the report's log. */
    public synchronized void log(String msg) {
        logs.add(msg);
    }

    /** Sets the report's user id. */
    public synchronized void setUserIdentifier(String identifier) {
        userId = identifier;
    }

    public synchronized void logException(Throwable throwable) {
        Log.w("Crashlytics", "report: user " + userId + ", keys " + keys + ", log " + logs, throwable);
    }
}

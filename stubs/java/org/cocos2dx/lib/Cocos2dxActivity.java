/*
 * Stand-in for the cocos2d-x engine's org.cocos2dx.lib.Cocos2dxActivity (the engine is not rebuilt
 * here). As the engine does, onCreate loads the game's native library named by the manifest's
 * android.app.lib_name meta-data and keeps the activity for getContext(); runOnGLThread runs its
 * task on a "GLThread" thread that stands in for the renderer's GL thread.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

public abstract class Cocos2dxActivity extends Activity {
    private static Cocos2dxActivity sContext;
    private static Handler sGLHandler;

    public static Context getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
        onLoadNativeLibraries();
        if (sGLHandler == null) {
            HandlerThread glThread = new HandlerThread("GLThread");
            glThread.start();
            sGLHandler = new Handler(glThread.getLooper());
        }
    }

    public void runOnGLThread(Runnable runnable) {
        sGLHandler.post(runnable);
    }

    protected void onLoadNativeLibraries() {
        try {
            ApplicationInfo ai = getPackageManager()
                    .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            System.loadLibrary(ai.metaData.getString("android.app.lib_name"));
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
}

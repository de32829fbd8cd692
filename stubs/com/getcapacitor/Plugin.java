// Stand-in for Capacitor's Plugin base class: only what this project calls, and the one way the
// host hands the plugin its activity.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.lang.reflect.Method;

public class Plugin {
    private Activity activity;

    /** The bridge's part: the activity that hosts the web view. */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public Context getContext() {
        return activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public void load() {
    }

    protected void handleOnDestroy() {
    }

    private String[] permissions(String alias) {
        for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            if (permission.alias().equals(alias)) return permission.strings();
        }
        return new String[0];
    }

    /** GRANTED when the context holds every permission listed under the alias. */
    public PermissionState getPermissionState(String alias) {
        for (String permission : permissions(alias)) {
            if (getContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) return PermissionState.PROMPT;
        }
        return PermissionState.GRANTED;
    }

    /**
     * Asks the user for the alias's permissions, then hands the call to the plugin's
     * PermissionCallback method of that name on the main thread, once the user has answered.
     */
    public void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        activity.requestPermissions(permissions(alias), 0);
        // The callback is posted at once and runs at the next main-looper pass with whatever
        // permissions are held then, unlike Capacitor, which waits for the permission result.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                Method callback = getClass().getDeclaredMethod(callbackName, PluginCall.class);
                callback.setAccessible(true);
                callback.invoke(this, call);
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException(exception);
            }
        });
    }
}

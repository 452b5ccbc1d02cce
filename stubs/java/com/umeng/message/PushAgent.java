// Stands in for Umeng push (com.umeng.message.PushAgent): no push server here, so registration hands back a device token
// generated and kept on this device, alias calls succeed locally, and no message ever arrives.
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.umeng.message.api.UPushAliasCallback;
import com.umeng.message.api.UPushRegisterCallback;
import com.umeng.message.api.UPushThirdTokenCallback;

import java.util.UUID;

public class PushAgent {

    private static PushAgent instance;
    private final SharedPreferences prefs;
    private final Handler main = new Handler(Looper.getMainLooper());

    private PushAgent(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("upush_standin", Context.MODE_PRIVATE);
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) instance = new PushAgent(context);
        return instance;
    }

    /**
     * Umeng's setup keeps appKey and messageSecret to register the app with its push service; here
     * both are ignored and only the shared instance is created.
     */
    public static void setup(Context context, String appKey, String messageSecret) {
        getInstance(context);
    }

    public void register(final UPushRegisterCallback callback) {
        String token = prefs.getString("device_token", null);
        if (token == null) {
            token = (UUID.randomUUID().toString() + UUID.randomUUID()).replace("-", "").substring(0, 44);
            prefs.edit().putString("device_token", token).apply();
        }
        final String t = token;
        main.post(() -> callback.onSuccess(t));
    }

    public void setAlias(final String alias, final String type, final UPushAliasCallback callback) {
        prefs.edit().putString("alias_" + type, alias).apply();
        main.post(() -> callback.onMessage(true, "alias " + alias + " set"));
    }

    public void deleteAlias(final String alias, final String type, final UPushAliasCallback callback) {
        prefs.edit().remove("alias_" + type).apply();
        main.post(() -> callback.onMessage(true, "alias " + alias + " deleted"));
    }

    /** Vendor channels register nothing here, so no vendor token is ever reported. */
    public void setThirdTokenCallback(UPushThirdTokenCallback callback) {
    }

    public void setPackageListenerEnable(boolean enable) {
    }

    public void setResourcePackageName(String packageName) {
    }

    public void setDisplayNotificationNumber(int number) {
    }

    /**
     * Umeng keeps this handler and hands it each arriving notification and custom message; here
     * the handler is not stored at all.
     */
    public void setMessageHandler(UmengMessageHandler handler) {
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
    }
}

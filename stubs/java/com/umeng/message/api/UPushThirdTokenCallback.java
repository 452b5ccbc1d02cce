// Stands in for Umeng push (com.umeng.message.api.UPushThirdTokenCallback).
package com.umeng.message.api;

public interface UPushThirdTokenCallback {
    void onToken(String platform, String token);
}

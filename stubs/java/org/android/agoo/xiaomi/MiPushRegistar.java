// Stands in for the Umeng xiaomi push channel (org.android.agoo.xiaomi.MiPushRegistar): no vendor service here, so it registers nothing.
package org.android.agoo.xiaomi;

import android.content.Context;

public class MiPushRegistar {

    public static void register(Context context, String appId, String appKey) {
    }
}

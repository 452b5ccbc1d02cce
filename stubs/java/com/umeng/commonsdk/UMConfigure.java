// Stand-in for Umeng's common SDK (com.umeng.umsdk:common): the served 9.5.6 classes fail the JVM's bytecode
// verifier under Robolectric (no stack map frames). Analytics set-up only: it keeps and sends nothing.
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;

    public static void setLogEnabled(boolean enabled) {
    }

    public static void preInit(Context context, String appKey, String channel) {
    }

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
    }
}

/*
 * Fixed credentials and channel name that PushHelper reads. The app key, message secret and
 * channel go to the Umeng SDK setup calls. The per-vendor IDs, keys and secret go to the vendor
 * channel registrars.
 */
package com.bravotix.benben.utils.push;

public class PushConstants {

    // 应用ID
    public static final String MEI_ZU_ID = "MEIZU_APP_ID_PLACEHOLDER";
    // 应用Key
    public static final String MEI_ZU_KEY = "MEIZU_APP_KEY_PLACEHOLDER";

    // 应用ID
    public static final String MI_ID = "MI_APP_ID_PLACEHOLDER";
    // 应用Key
    public static final String MI_KEY = "MI_APP_KEY_PLACEHOLDER";

    public static final String OPPO_KEY = "OPPO_APP_KEY_PLACEHOLDER";
    public static final String OPPO_SECRET = "OPPO_APP_SECRET_PLACEHOLDER";

    public static final String APP_KEY = "UMENG_APP_KEY_PLACEHOLDER";
    public static final String APP_MASTER_SECRET = "";
    //Umeng message
    public static final String CHANNEL = "benben_android";
    public static final String MESSAGE_SECRET = "UMENG_MESSAGE_SECRET_PLACEHOLDER";
}

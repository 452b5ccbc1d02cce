// Stands in for the Umeng oppo push channel (org.android.agoo.oppo.OppoRegister): no vendor service here, so it registers nothing.
package org.android.agoo.oppo;

import android.content.Context;

public class OppoRegister {

    public static void register(Context context, String appId, String appKey) {
    }
}

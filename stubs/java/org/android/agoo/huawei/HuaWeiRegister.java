// Stands in for the Umeng huawei push channel (org.android.agoo.huawei.HuaWeiRegister): no vendor service here, so it registers nothing.
package org.android.agoo.huawei;

import android.app.Application;

public class HuaWeiRegister {

    public static void register(Application application) {
    }
}

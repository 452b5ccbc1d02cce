// Stands in for mp3recorder (com.czt.mp3recorder.Mp3RecorderUtil): keeps the application context for the recorder.
package com.czt.mp3recorder;

import android.content.Context;

public class Mp3RecorderUtil {

    private static Context context;

    public static void init(Context ctx, boolean isDebug) {
        context = ctx.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}

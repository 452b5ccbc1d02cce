package com.bravotix.benben.buy;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.bravotix.benben.AppTest;
import com.bravotix.benben.QzApplication;
import com.bravotix.benben.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lzy.okgo.OkGo;

import org.junit.Before;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

/** Helpers of the buy tests: the app's calls recorded on the way to the server, the server's user record. */
public abstract class BuyTest extends AppTest {
    /** "endpoint answer" of every call the app made since the test began. */
    protected final List<String> calls = new CopyOnWriteArrayList<>();

    @Before
    public void recordCalls() throws Exception {
        OkGo.getInstance().setOkHttpClient(OkGo.getInstance().getOkHttpClient().newBuilder().addInterceptor(chain -> {
            okhttp3.Response r = chain.proceed(chain.request());
            String path = chain.request().url().encodedPath();
            calls.add(path.substring(path.lastIndexOf('/') + 1).replace(".php", "") + " " + r.peekBody(1 << 16).string());
            return r;
        }).build());
    }

    /** The answer to the app's last call of that endpoint, once it came and the app handled it. */
    protected JsonObject answer(String endpoint) {
        String[] found = new String[1];
        waitFor(endpoint, () -> {
            for (String c : calls) if (c.startsWith(endpoint + " ")) found[0] = c;
            return found[0] != null && OkGo.getInstance().getOkHttpClient().dispatcher().runningCallsCount() == 0;
        });
        shadowOf(Looper.getMainLooper()).idle();
        return new JsonParser().parse(found[0].substring(endpoint.length() + 1)).getAsJsonObject();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static boolean appVip() {
        QzApplication app = (QzApplication) app();
        return app.getUserEntry().vip || app.getLoginEntry().userinfor.vip;
    }

    /** Mine tab, then the view with that id (VIP row, heat row, settings). */
    protected static void fromMine(Activity main, int id) {
        click(main, R.id.main_tab_mine);
        click(main, id);
    }
}

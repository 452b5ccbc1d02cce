package com.bravotix.benben;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import benben.server.BenBenServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Base of the job tests: the stand-in server on loopback, the app pointed at it, helpers to wait and follow screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static BenBenServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            server = BenBenServer.start(0);
            System.setProperty("benben.server", server.url);
        }
    }

    /** Process-wide singletons (tab fragments, event bus, databases, notifier, click guards, PictureSelector's 800 ms one among them) would carry an earlier test's app into this one. */
    @Before
    public void freshSingletons() throws Exception {
        for (String[] f : new String[][]{{"ui.main.fragment.DiscoverFt", "ft"}, {"ui.main.fragment.IdeaFt", "ft"}, {"ui.main.fragment.MineFt", "ft"},
                {"greendao.utils.MainDBManager", "mInstance"}, {"greendao.utils.ChatDBManager", "mInstance"},
                {"greendao.utils.PeopleDBManager", "mInstance"}, {"utils.NotifycationUtils", "instance"}}) {
            java.lang.reflect.Field field = Class.forName("com.bravotix.benben." + f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        java.lang.reflect.Field bus = org.greenrobot.eventbus.EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        for (Class<?> guard : new Class<?>[]{com.bravotix.benben.utils.ClickUtil.class, com.luck.picture.lib.tools.DoubleUtils.class}) {
            java.lang.reflect.Field click = guard.getDeclaredField("lastClickTime");
            click.setAccessible(true);
            click.setLong(null, 0L);
        }
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds (network answers arrive on other threads). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try { Thread.sleep(30); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Posts a form to the stand-in server (as another device would) and returns the JSON answer. */
    protected static com.google.gson.JsonObject post(okhttp3.OkHttpClient client, String path, String... kv) throws Exception {
        okhttp3.FormBody.Builder form = new okhttp3.FormBody.Builder();
        for (int i = 0; i < kv.length; i += 2) form.add(kv[i], kv[i + 1]);
        okhttp3.Request request = new okhttp3.Request.Builder().url(server.url + path).post(form.build()).build();
        try (okhttp3.Response response = client.newCall(request).execute()) {
            return new com.google.gson.JsonParser().parse(response.body().string()).getAsJsonObject();
        }
    }

    /** A client with its own cookie jar, as another device. */
    protected static okhttp3.OkHttpClient device() {
        java.util.Map<String, java.util.List<okhttp3.Cookie>> jar = new java.util.HashMap<>();
        return new okhttp3.OkHttpClient.Builder().cookieJar(new okhttp3.CookieJar() {
            public void saveFromResponse(okhttp3.HttpUrl url, java.util.List<okhttp3.Cookie> cookies) { jar.put(url.host(), cookies); }
            public java.util.List<okhttp3.Cookie> loadForRequest(okhttp3.HttpUrl url) { return jar.getOrDefault(url.host(), new java.util.ArrayList<>()); }
        }).build();
    }

    /** A complete account on the server (code, login, profile, aim); returns its token. */
    protected static String account(String phone, String nick, String sex) throws Exception {
        okhttp3.OkHttpClient client = device();
        post(client, "/benben/yzm.php", "m", phone);
        String token = post(client, "/benben/smslogin.php", "m", phone, "v", server.code(phone)).get("token").getAsString();
        post(client, "/benben/setuserprofile.php", "nick", nick, "sex", sex, "birth", "1995-05-05");
        post(client, "/benben/modify.php", "k", "object", "v", "想聊天");
        return token;
    }

    /** Consent given and the guide seen, as after an earlier start. */
    protected static void started() throws Exception {
        int versionCode = app().getPackageManager().getPackageInfo(app().getPackageName(), 0).versionCode;
        app().getSharedPreferences("permissionAgreement", 0).edit().putBoolean("isFirst", false).putInt("vscode", versionCode).commit();
    }

    /** Starts the app as the logged-in owner of that phone: the launcher auto-logs in with the stored phone and token. */
    protected static Activity loggedIn(String phone, String nick, String sex) throws Exception {
        String token = account(phone, nick, sex);
        started();
        app().getSharedPreferences("userEntry", 0).edit().putString("phone", phone).putString("token", token).commit();
        Activity main = launch();
        waitFor("the tabs", () -> main.findViewById(R.id.main_tabs).getVisibility() == View.VISIBLE);
        return main;
    }

    /** The launcher activity of the manifest, started as a user starts the app. */
    protected static Activity launch() {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return start(intent);
    }

    protected static Activity start(Intent intent) {
        try {
            Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(c, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the next activity the app starts, and starts it. */
    protected static Activity next(Class<? extends Activity> expected) {
        Intent[] intent = new Intent[1];
        waitFor(expected.getSimpleName(), () -> (intent[0] = shadowOf(app()).getNextStartedActivity()) != null);
        assertTrue("started " + intent[0].getComponent(), intent[0].getComponent().getClassName().equals(expected.getName()));
        return start(intent[0]);
    }

    protected static void click(Activity activity, int id) {
        View v = activity.findViewById(id);
        if (v == null && ShadowDialog.getLatestDialog() != null) v = ShadowDialog.getLatestDialog().findViewById(id);
        assertTrue("no view " + activity.getResources().getResourceEntryName(id), v != null);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text button at the right of a Topbar, tapped only when it is shown. */
    protected static void barText(Activity a, int topbar) {
        android.view.ViewGroup tb = a.findViewById(topbar);
        View right = tb.getChildAt(tb.getChildCount() - 1);
        assertTrue("the bar's right text is not shown", right.isShown());
        right.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A field of the server's record of that user (test code may read it, and set it where a purchase is the test's own). */
    protected static Object serverUser(String phone, String field, Object value) throws Exception {
        java.lang.reflect.Field users = BenBenServer.class.getDeclaredField("byPhone");
        users.setAccessible(true);
        Object user = ((java.util.Map<?, ?>) users.get(server)).get(phone);
        java.lang.reflect.Field f = user.getClass().getDeclaredField(field);
        f.setAccessible(true);
        if (value != null) f.set(user, value);
        return f.get(user);
    }

    /** Writes the screen (the activity and the dialog over it) to target/screens/NAME.png. */
    protected static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        int w = root.getWidth() > 0 ? root.getWidth() : 1080, h = root.getHeight() > 0 ? root.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View d = dialog.getWindow().getDecorView();
            boolean bottom = (dialog.getWindow().getAttributes().gravity & android.view.Gravity.BOTTOM) == android.view.Gravity.BOTTOM;
            canvas.translate((w - d.getWidth()) / 2f, bottom ? h - d.getHeight() : (h - d.getHeight()) / 2f);
            d.draw(canvas);
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

/*
 * Shared Robolectric scaffolding for the Mine and settings tests, which drive the real screens
 * against the test backend. Before each test it grants runtime permissions. Its helpers find views
 * in the activity or else the latest dialog, and they run the main looper so posted work
 * completes. A typical test opens the tab with mine() and taps a control, then catches the started
 * request with forResult(). It builds a picker answer with png() and picked(), delivers it with
 * answer(), and checks the server copy with held() or holds(). nextCopy(), forResult() and
 * clearStarted() each consume entries from the shadow's queue of started activities, so the order
 * of these calls decides what each one sees.
 */
package com.bravotix.benben.mine;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravotix.benben.AppTest;
import com.bravotix.benben.R;
import com.google.gson.JsonObject;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.entity.LocalMedia;

import org.junit.Before;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Helpers shared by the mine/settings job tests. */
public abstract class MineBase extends AppTest {
    /**
     * Runs before every test, so Robolectric reports these permissions as already granted to the
     * app under test.
     */
    @Before
    public void grants() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE);
    }

    /**
     * Searches the activity first, then the most recently created dialog, so dialog controls are
     * reached with the same call; returns null when neither holds the id.
     */
    static View view(Activity a, int id) {
        View v = a.findViewById(id);
        if (v == null && ShadowDialog.getLatestDialog() != null) v = ShadowDialog.getLatestDialog().findViewById(id);
        return v;
    }

    /**
     * Throws if the id is found nowhere or is not a TextView.
     */
    static String text(Activity a, int id) { return ((TextView) view(a, id)).getText().toString(); }

    /**
     * Idles after setting the text so that watchers and any work they post have run before the
     * next step.
     */
    static void type(Activity a, int id, String s) { ((EditText) view(a, id)).setText(s); idle(); }

    /**
     * Runs every task due on the main looper; without it, callbacks and UI updates posted to the
     * main thread would still be pending when the test asserts.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Logged in, on the Mine tab with the profile drawn. */
    static Activity mine(String phone, String nick) throws Exception {
        // The sex passed here is the one the login set-up gives the user.
        Activity main = loggedIn(phone, nick, "男");
        click(main, R.id.main_tab_mine);
        // The nick only appears once the profile has been fetched and drawn, so later reads of the
        // tab see real data.
        waitFor("profile", () -> text(main, R.id.ft_mine_nick).equals(nick));
        return main;
    }

    /** What the server now holds for that phone's user (a fresh login with the stored token). */
    static JsonObject held(String phone) throws Exception {
        // Uses the token the app saved in its "userEntry" preferences; it is empty if the app
        // never stored one.
        String token = app().getSharedPreferences("userEntry", 0).getString("token", "");
        // A fresh client shares no cookies with the app, so the answer reflects what the server
        // stores rather than anything cached on the client.
        return post(new okhttp3.OkHttpClient(), "/benben/alogin.php", "m", phone, "t", token).getAsJsonObject("userinfor");
    }

    static String held(String phone, String key) throws Exception {
        JsonObject u = held(phone);
        // A missing key and a JSON null both yield "", so comparisons never meet null; a
        // non-primitive value would make getAsString throw.
        return u.has(key) && !u.get(key).isJsonNull() ? u.get(key).getAsString() : "";
    }

    static java.util.function.BooleanSupplier holds(String phone, String key, String value) {
        // BooleanSupplier cannot throw checked exceptions, so they are wrapped; each evaluation
        // performs a new login request.
        return () -> { try { return held(phone, key).equals(value); } catch (Exception e) { throw new RuntimeException(e); } };
    }

    /** Another signed-in device of that phone (cookie kept), for server-side set-up. */
    static okhttp3.OkHttpClient device(String phone, String nick) throws Exception {
        // The steps must run in order: request a code, log in with the code the test server issued
        // for that phone, then write the profile through the same session.
        okhttp3.OkHttpClient c = device();
        post(c, "/benben/yzm.php", "m", phone);
        post(c, "/benben/smslogin.php", "m", phone, "v", server.code(phone));
        // This sets the other device's profile to sex "女" and birth 1996-06-06.
        post(c, "/benben/setuserprofile.php", "nick", nick, "sex", "女", "birth", "1996-06-06");
        return c;
    }

    static File png(String name) throws Exception {
        // Always writes a 40×40 PNG of one solid colour, whatever extension the name has; tests
        // also pass .mp4 names and get PNG bytes.
        File f = new File(app().getCacheDir(), name);
        Bitmap b = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
        return f;
    }

    /** The picker's answer, as PictureSelector hands it back. */
    static Intent picked(String mime, File... files) {
        // Builds one LocalMedia per file, and every entry gets the same mime type.
        List<LocalMedia> list = new ArrayList<>();
        for (File f : files) {
            LocalMedia m = new LocalMedia();
            m.setPath(f.getPath());
            m.setMimeType(mime);
            list.add(m);
        }
        return PictureSelector.putIntentResult(list);
    }

    /** Waits for the screen the app starts for a result, checks it, and returns the request. */
    static ShadowActivity.IntentForResult forResult(Activity a, String className) {
        // A one-element array lets the lambda hand the polled request back out.
        ShadowActivity.IntentForResult[] r = new ShadowActivity.IntentForResult[1];
        // Each poll removes one entry from the queue, and entries with a negative request code are
        // skipped.
        waitFor(className, () -> (r[0] = shadowOf(a).getNextStartedActivityForResult()) != null && r[0].requestCode >= 0);
        // A prefix match lets a package prefix such as the picker's accept any of its screens; the
        // actual class name is the failure message.
        org.junit.Assert.assertTrue(r[0].intent.getComponent().getClassName(), r[0].intent.getComponent().getClassName().startsWith(className));
        return r[0];
    }

    /** Like next(), but the intent crosses a parcel as between real processes (extras are copies). */
    static Activity nextCopy(Class<? extends Activity> expected) {
        // Polls until an activity start is queued, then checks that it is the expected class.
        Intent[] intent = new Intent[1];
        waitFor(expected.getSimpleName(), () -> (intent[0] = shadowOf(app()).getNextStartedActivity()) != null);
        assertEquals(expected.getName(), intent[0].getComponent().getClassName());
        // Writing the intent to a parcel and reading it back from position 0 gives the new
        // activity copied extras, so it shares no objects with the sender.
        android.os.Parcel p = android.os.Parcel.obtain();
        intent[0].writeToParcel(p, 0);
        p.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(p);
        p.recycle();
        return start(copy);
    }

    static void answer(Activity a, ShadowActivity.IntentForResult request, int code, Intent data) {
        // Delivers the result as if the requested screen had returned it; idling lets the activity
        // handle it before the test goes on.
        shadowOf(a).receiveResult(request.intent, code, data);
        idle();
    }

    /** Taps row pos of a list, laying it out first. */
    static void clickRow(RecyclerView rv, int pos) {
        // Measures and lays out at a fixed 1080×1920 on each poll, because no view holders exist
        // without a layout pass; the poll repeats until the adapter's data has arrived and the row
        // at pos is bound.
        waitFor("row " + pos, () -> {
            rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            rv.layout(0, 0, 1080, 1920);
            return rv.findViewHolderForAdapterPosition(pos) != null;
        });
        rv.findViewHolderForAdapterPosition(pos).itemView.performClick();
        idle();
    }

    static void clearStarted() {
        // Drains the queue, so the next getNextStartedActivity call returns only starts made after
        // this point.
        while (shadowOf(app()).getNextStartedActivity() != null) { }
    }
}

/*
 * Reaches the profile form and the aim step the way an unfinished code login does. unfinished logs
 * in on a separate OkHttp device, stores that phone and token as this phone's earlier login,
 * optionally posts part of a profile, and launches the app so auto-login lands on LoginActivity.
 * Tests then fill the form with type, click, choosePicture and spin, and read the account back
 * through serverUser to check what the server saved. choosePicture answers the picture picker with
 * a 40x40 PNG from the cache dir, and spin moves a WheelPicker by hand in simulated time.
 */
package com.bravotix.benben.login;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import com.aigestudio.wheelpicker.WheelPicker;
import com.bravotix.benben.R;
import com.bravotix.benben.ui.login.LoginActivity;
import com.bravotix.benben.ui.login.fragment.EmptyHeadDialog;
import com.bravotix.benben.ui.main.MainActivity;
import com.bravotix.benben.widget.dialog.QzProgressDialog;
import com.google.gson.JsonObject;
import com.luck.picture.lib.entity.LocalMedia;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import okhttp3.OkHttpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Register [B2] and aim [B3], reached as after a code login that left the profile unfinished. */
public class RegisterTest extends LoginSteps {
    /** The launcher auto-logs in an account the server knows only by its phone (plus the profile, if given). */
    private static Activity unfinished(String phone, String... profile) throws Exception {
        OkHttpClient device = device();
        // The code login's token is stored so the launcher's auto-login signs in with it.
        stored(phone, codeLogin(device, phone).get("token").getAsString());
        // profile holds key and value pairs in turn, as in the aim test; with none given the
        // server knows only the phone.
        if (profile.length > 0) post(device, "/benben/setuserprofile.php", profile);
        started();
        launch();
        return next(LoginActivity.class);
    }

    /** Taps the gallery or camera button and answers PictureSelector with one picture, as its screens would. */
    private static void choosePicture(Activity login, int button) throws Exception {
        // Granting storage and camera first lets the button go straight to the picker instead of a
        // permission prompt.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        click(login, button);
        ShadowActivity.IntentForResult[] picker = new ShadowActivity.IntentForResult[1];
        // The one-element array lets the lambda keep the intent it polled; a launch with a
        // negative request code is not taken as the picker.
        waitFor("the picture picker", () -> (picker[0] = shadowOf(login).getNextStartedActivityForResult()) != null && picker[0].requestCode >= 0);
        File picture = new File(app().getCacheDir(), "head.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A blank 40x40 PNG serves as the chosen picture.
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        LocalMedia media = new LocalMedia();
        media.setPath(picture.getPath());
        ArrayList<LocalMedia> chosen = new ArrayList<>();
        chosen.add(media);
        // The result carries the chosen media list under "extra_result_media", as the picker's own
        // screens return it.
        shadowOf(login).receiveResult(picker[0].intent, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("extra_result_media", chosen));
        // 100 ms of simulated time lets the result handling run on the main looper.
        advance(100);
    }

    /** A flick that comes to rest on that row; each frame computes the wheel's scroll. */
    private static void spin(Activity login, int wheel, int position) {
        WheelPicker picker = login.findViewById(wheel);
        // With animation on, the wheel only reaches the row as its scroll is computed over time.
        picker.setSelectedItemPosition(position, true);
        // 40 frames of 20 ms give 800 ms of simulated time, and each frame calls computeScroll
        // directly to move the wheel.
        for (int i = 0; i < 40; i++) {
            advance(20);
            picker.computeScroll();
        }
    }

    @Test
    public void registerWithAnAiCartoonHead() throws Exception {
        String phone = "15100000024";
        Activity login = unfinished(phone);
        waitFor("the profile form", () -> login.findViewById(R.id.ft_regist_next) != null);
        type(login, R.id.ft_regist_nick, "卡通");
        click(login, R.id.ft_regist_boy_gp);
        choosePicture(login, R.id.ft_regist_ai);
        // Polls until the server's face is no longer the default and no progress dialog is
        // showing.
        waitFor("the cartoon", () -> !serverFace(phone).contains("face/wwh")
                && ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof QzProgressDialog && d.isShowing()));
        click(login, R.id.ft_regist_next);
        waitFor("the aim step", () -> login.findViewById(R.id.ft_aim_next) != null);
        assertEquals("卡通", serverUser(phone).get("nick").getAsString());
    }

    /**
     * Wraps the checked exception so the lookup can be used inside a polling lambda.
     */
    private static String serverFace(String phone) {
        try {
            return serverUser(phone).get("face").getAsString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void registerWithAGalleryHead() throws Exception {
        String phone = "15100000021";
        Activity login = unfinished(phone);
        waitFor("the profile form", () -> login.findViewById(R.id.ft_regist_next) != null);
        type(login, R.id.ft_regist_nick, "小雨");
        click(login, R.id.ft_regist_girl_gp);
        choosePicture(login, R.id.ft_regist_pt);

        click(login, R.id.ft_regist_next);
        waitFor("the aim step", () -> login.findViewById(R.id.ft_aim_next) != null);
        JsonObject user = serverUser(phone);
        assertEquals("小雨", user.get("nick").getAsString());
        assertEquals("女", user.get("sex").getAsString());
        // With the wheels left untouched, the birth date saved is 2000-1-1.
        assertEquals("2000-1-1", user.get("birth").getAsString());
        assertFalse(user.get("face").getAsString(), user.get("face").getAsString().contains("face/wwh"));
        assertEquals("小雨", app().getSharedPreferences("userEntry", 0).getString("nick", ""));
    }

    @Test
    public void registerAsksForNickSexAndThenAHead() throws Exception {
        String phone = "15100000022";
        Activity login = unfinished(phone);
        waitFor("the profile form", () -> login.findViewById(R.id.ft_regist_next) != null);
        click(login, R.id.ft_regist_next);
        assertToast("请填写昵称");
        type(login, R.id.ft_regist_nick, "无头像");
        click(login, R.id.ft_regist_next);
        assertToast("请选择性别");
        click(login, R.id.ft_regist_boy_gp);
        // Wheel indices start at zero: day 30 is the 31st and month 1 is February; year 2000 is a
        // leap year, so the saved date becomes 2000-2-29.
        spin(login, R.id.ft_regist_day, 30);
        spin(login, R.id.ft_regist_month, 1); // day 31, then February: the day wheel ends at 29
        click(login, R.id.ft_regist_next);
        // With no head picture chosen, next shows EmptyHeadDialog, and going on from it saves a
        // default face.
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask instanceof EmptyHeadDialog && ask.isShowing());
        click(login, R.id.dlg_emptyhead_next);
        waitFor("the aim step", () -> login.findViewById(R.id.ft_aim_next) != null);
        JsonObject user = serverUser(phone);
        assertEquals("男", user.get("sex").getAsString());
        assertEquals("2000-2-29", user.get("birth").getAsString());
        assertTrue(user.get("face").getAsString().contains("face/wwh"));
    }

    @Test
    public void aimIsSavedThenTheTabsShow() throws Exception {
        String phone = "15100000023";
        // The profile is already complete, so auto-login lands directly on the aim step.
        Activity login = unfinished(phone, "nick", "选目的", "sex", "女", "birth", "1998-3-3");
        waitFor("the aim step", () -> login.findViewById(R.id.ft_aim_next) != null);
        click(login, R.id.ft_aim_next);
        // Next with no aim picked only toasts; after picking, the aim is saved on the server and
        // locally.
        assertToast("请选择一个目的");
        click(login, R.id.ft_aim_qinmi);
        click(login, R.id.ft_aim_next);
        Activity main = next(MainActivity.class);
        waitFor("the tabs", () -> main.findViewById(R.id.main_tabs).getVisibility() == View.VISIBLE);
        assertEquals("寻找一段长期关系", serverUser(phone).get("object").getAsString());
        assertEquals("寻找一段长期关系", app().getSharedPreferences("userEntry", 0).getString("object", ""));
    }
}

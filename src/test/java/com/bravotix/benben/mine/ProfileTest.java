package com.bravotix.benben.mine;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.bravotix.benben.R;
import com.bravotix.benben.ui.setting.PersionalDataActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** I2: basic data (head, nick, sex, birthday, city). */
public class ProfileTest extends MineBase {
    @Test
    public void nickSexBirthReachServerAndRefreshMineTab() throws Exception {
        String phone = "15140000101";
        Activity main = mine(phone, "旧名");
        click(main, R.id.ft_mine_head);
        Activity pers = next(PersionalDataActivity.class);
        assertEquals("旧名", text(pers, R.id.pers_nick));

        click(pers, R.id.pers_nickgp);
        type(pers, R.id.dlg_modify_nick_edit, "  ");
        click(pers, R.id.dlg_modify_nick_sure);
        assertEquals("请输入昵称", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        type(pers, R.id.dlg_modify_nick_edit, "新名");
        click(pers, R.id.dlg_modify_nick_sure);
        waitFor("nick on server", holds(phone, "nick", "新名"));
        waitFor("mine tab refreshed", () -> text(main, R.id.ft_mine_nick).equals("新名"));

        click(pers, R.id.pers_sexgp);
        click(pers, R.id.dlg_modify_sex_girl);
        click(pers, R.id.dlg_modify_sex_sure);
        waitFor("sex on server", holds(phone, "sex", "女"));

        click(pers, R.id.pers_birthgp);
        click(pers, R.id.dlg_modify_age_sure);
        waitFor("birth on server", holds(phone, "birth", "2000-1-1"));
        waitFor("age on mine tab", () -> text(main, R.id.ft_mine_age).equals(com.bravotix.benben.utils.DateUtils.dataToAge("2000-1-1") + "岁"));
    }

    @Test
    public void cityChosenFromTheServerList() throws Exception {
        String phone = "15140000102";
        Activity main = mine(phone, "城城");
        click(main, R.id.ft_mine_head);
        Activity pers = next(PersionalDataActivity.class);
        click(pers, R.id.pers_locagp);
        ShadowActivity.IntentForResult request = forResult(pers, "com.bravotix.benben.ui.setting.SelLocaActivity");
        Activity loca = start(request.intent);
        RecyclerView list = loca.findViewById(R.id.sel_loca_ry);
        waitFor("cities", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        clickRow(list, 0);
        assertTrue(loca.isFinishing());
        String city = shadowOf(loca).getResultIntent().getStringExtra("data");
        answer(pers, request, shadowOf(loca).getResultCode(), shadowOf(loca).getResultIntent());
        assertEquals(city, text(pers, R.id.pers_loca));
        waitFor("city on server", holds(phone, "city", city));
    }

    @Test
    public void headFromGalleryOrAiCartoon() throws Exception {
        String phone = "15140000103";
        Activity main = mine(phone, "头头");
        click(main, R.id.ft_mine_head);
        Activity pers = next(PersionalDataActivity.class);
        String before = held(phone, "face");

        click(pers, R.id.pers_headgp);
        click(pers, R.id.dlg_selhead_pt);
        answer(pers, forResult(pers, "com.luck.picture.lib."), Activity.RESULT_OK, picked("image/png", png("head.png")));
        waitFor("face on server", () -> { try { return !held(phone, "face").equals(before); } catch (Exception e) { throw new RuntimeException(e); } });
        String gallery = held(phone, "face");

        Thread.sleep(1000);
        click(pers, R.id.pers_headgp);
        click(pers, R.id.dlg_selhead_ai);
        answer(pers, forResult(pers, "com.luck.picture.lib."), Activity.RESULT_OK, picked("image/png", png("me.png")));
        waitFor("cartoon made", () -> "AI头像制作成功".equals(ShadowToast.getTextOfLatestToast()));
        waitFor("cartoon face on server", () -> { try { return !held(phone, "face").equals(gallery); } catch (Exception e) { throw new RuntimeException(e); } });
    }
}

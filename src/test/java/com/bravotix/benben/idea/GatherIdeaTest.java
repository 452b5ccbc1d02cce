/*
 * One Robolectric test of the call-for-ideas footer in the idea feed. It taps the footer's
 * clickable span, checks that the opened web page has the session cookie and the expected URL, and
 * then shares from the page's bar.
 */
package com.bravotix.benben.idea;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.bravotix.benben.R;
import com.bravotix.benben.model.API;
import com.bravotix.benben.ui.main.GatherIdeaActivity;
import com.bravotix.benben.ui.main.dialog.ShareDialog;
import com.tencent.smtt.sdk.CookieManager;
import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class GatherIdeaTest extends IdeaBase {

    @Test
    public void callForIdeasPageCarriesTheSessionAndSharesTheInvite() throws Exception {
        Activity main = ideaTab("15120001001", "征集", false);
        until("the feed footer", () -> !feed().isEmpty());
        int foot = -1;
        // The loop does not stop at the first match, so foot ends as the last index of item type
        // 111, or -1 if there is none.
        for (int i = 0; i < feed().size(); i++) if (feed().get(i).getItemType() == 111) foot = i;
        TextView txt = row(main, foot).findViewById(R.id.idea_foot_txt);
        Spanned text = (Spanned) txt.getText();
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals("-去提交", text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString());
        spans[0].onClick(txt);

        Activity gather = next(GatherIdeaActivity.class);
        String cookie = CookieManager.getInstance().getCookie(API.Companion.getGATHER_IDEA_URL());
        // The cookie itself is the failure message, so a wrong value shows up in the report.
        assertTrue(cookie, cookie != null && cookie.contains("PHPSESSID="));
        assertEquals(API.Companion.getGATHER_IDEA_URL(), ((WebView) gather.findViewById(R.id.gather_idea_webview)).getUrl());

        android.view.ViewGroup bar = gather.findViewById(R.id.gather_idea_bar);
        // The share button is the bar's third child.
        TextView share = (TextView) bar.getChildAt(2);
        assertEquals("分享", share.getText().toString());
        share.performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ShareDialog && ShadowDialog.getLatestDialog().isShowing());
        click(gather, R.id.dlg_share_wechat);
        // The share choice ends in a failure toast and closes the dialog.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("分享失败"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}

/*
 * Checks that each agreement source shows its own text. The two clickable spans in the login
 * screen's rule text are clicked in the order they appear, and two more sources are started
 * directly with a "from" extra. assertShows compares the body with a string resource and, when a
 * title is given, searches the title bar's view tree for a TextView with exactly that text.
 */
package com.bravotix.benben.login;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravotix.benben.R;
import com.bravotix.benben.ui.login.LoginActivity;
import com.bravotix.benben.ui.setting.AgreementActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Agreements [B4]: the login screen's two links, and each `from` its own text. */
public class AgreementTest extends LoginSteps {
    /**
     * Depth-first search: a TextView matches only on equal text, a view that is not a group never
     * matches, and a group matches if any child does.
     */
    private static boolean titled(View v, String title) {
        if (v instanceof TextView) return title.equals(((TextView) v).getText().toString());
        if (!(v instanceof ViewGroup)) return false;
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (titled(((ViewGroup) v).getChildAt(i), title)) return true;
        return false;
    }

    private static void assertShows(Activity agreement, String title, int text) {
        assertEquals(agreement.getString(text), ((TextView) agreement.findViewById(R.id.agree_txt)).getText().toString());
        // A null title skips the title check, as for the "young" source.
        if (title != null) assertTrue(title, titled(agreement.findViewById(R.id.agree_bar), title));
    }

    @Test
    public void eachFromShowsItsText() throws Exception {
        started();
        launch();
        Activity login = next(LoginActivity.class);
        waitFor("the phone step", () -> login.findViewById(R.id.ft_login2_rule) != null);
        TextView rule = login.findViewById(R.id.ft_login2_rule);
        ClickableSpan[] links = ((Spanned) rule.getText()).getSpans(0, rule.length(), ClickableSpan.class);
        // Sorting by start offset makes links[0] the earlier link in the text, whatever order
        // getSpans returned them in.
        java.util.Arrays.sort(links, (a, b) -> ((Spanned) rule.getText()).getSpanStart(a) - ((Spanned) rule.getText()).getSpanStart(b));
        links[0].onClick(rule);
        assertShows(next(AgreementActivity.class), "用户协议", R.string.agreement);
        links[1].onClick(rule);
        assertShows(next(AgreementActivity.class), "隐私政策", R.string.privacy);
        // Sources with no link on the login screen are started directly by their "from" value.
        assertShows(start(new Intent(app(), AgreementActivity.class).putExtra("from", "vip")), "收费服务协议", R.string.buy_hint);
        assertShows(start(new Intent(app(), AgreementActivity.class).putExtra("from", "young")), null, R.string.young);
    }
}

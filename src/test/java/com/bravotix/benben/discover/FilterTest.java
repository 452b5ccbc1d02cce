/*
 * Drives the match filter screen and the filtered-users page under Robolectric against the test
 * server. Tests open the app as a new account and open FilterActivity from the main bar with
 * filter(). They change choices by clicking, by setting the seek bar and by handing picker results
 * back, then save and read the stored filter with getfilter.php. VIP state decides whether the
 * filter_local row and the attribute rows open their pickers or the buy page. touch() sends a real
 * down-up sequence where the row's own touch handling decides the outcome.
 */
package com.bravotix.benben.discover;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravotix.benben.R;
import com.bravotix.benben.entry.UserEntry;
import com.bravotix.benben.ui.buy.BuyVipFIlterActivity;
import com.bravotix.benben.ui.filter.FilterActivity;
import com.bravotix.benben.ui.filter.FilterSelectActivity;
import com.bravotix.benben.ui.filter.FilterUserActivity;
import com.bravotix.benben.ui.filter.SelFilterHobbyActivity;
import com.bravotix.benben.ui.main.HeatActivity;
import com.bravotix.benben.ui.main.fragment.DiscoverFt;
import com.bravotix.benben.ui.setting.SelLocaActivity;
import com.bravotix.benben.widget.MySeekBar;
import com.google.gson.JsonObject;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** D1 the match filter (with its VIP gate) and D2 the filtered users page. */
public class FilterTest extends DiscoverBase {
    /**
     * Reads a TextView's current text by id; the cast throws if the view is not a TextView.
     */
    static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    /**
     * Opens the filter from the main bar's right button, then waits until the stored filter has
     * been shown: the filter_local text is no longer 不限 and the hobby hint has text.
     */
    static FilterActivity filter(Activity main) {
        click(main, R.id.main_bar_right);
        FilterActivity filter = (FilterActivity) next(FilterActivity.class);
        await("the stored filter", () -> !text(filter, R.id.filter_local).equals("不限") && text(filter, R.id.filter_hobby_viphint).length() > 0);
        return filter;
    }

    @Test
    public void filterSendsSexAgeAndInterestsAndDiscoverShowsFilteredUsers() throws Exception {
        // The two accounts share a birth date and the 音乐 label and differ only in sex, so a
        // working filter keeps the first and drops the second.
        Acct match = acct("筛中", "女", "2000-03-03", "label", "音乐");
        Acct man = acct("筛外", "男", "2000-03-03", "label", "音乐");
        Acct me = acct("筛者", "男", "1990-01-01");
        Activity main = open(me);
        FilterActivity filter = filter(main);
        click(filter, R.id.filter_sex_girl);
        ((MySeekBar) filter.findViewById(R.id.filter_seekbar)).setPos(2, 42); // dragged to 20 .. 60+
        assertEquals("20-60+", text(filter, R.id.filter_year_range));
        click(filter, R.id.filter_sel_hobby);
        // The picker's choice reaches the filter only when result() hands the finished activity's
        // result back. Only then does #运动 appear on the filter screen.
        Activity hobby = next(SelFilterHobbyActivity.class);
        withText(hobby.getWindow().getDecorView(), "#音乐").performClick();
        withText(hobby.getWindow().getDecorView(), "#运动").performClick();
        click(hobby, R.id.sel_filter_hobby_sure);
        result(filter, hobby);
        assertTrue(withText(filter.getWindow().getDecorView(), "#运动") != null);
        click(filter, R.id.filter_sure);
        await("saved", filter::isFinishing);

        JsonObject f = me.post("/benben/getfilter.php").getAsJsonObject("filter");
        assertEquals("女", f.get("sex").getAsString());
        // The shown upper end 60+ is stored as 150, so the chosen 20-60+ is saved as 20-150.
        assertEquals("20-150", f.get("age").getAsString());
        // The two picked interests are stored in one string joined by ^.
        assertEquals("音乐^运动", f.get("label").getAsString());

        DiscoverFt ft = fragment(main, DiscoverFt.class);
        // the recommendations held both; the refresh after SetFilterEvent keeps only matches
        await("filtered users", () -> ft.adapter.getData().stream().anyMatch(u -> u.uid == match.uid)
                && ft.adapter.getData().stream().noneMatch(u -> u.uid == man.uid));
        // Every row left must be female, not just the expected match.
        for (UserEntry u : ft.adapter.getData()) assertEquals("女", u.sex);

        // reopened, the stored range shows as it was chosen; the bar's 重置 clears every choice
        FilterActivity again = filter(main);
        // Reopening must show the range as chosen, 20-60+, and not the stored 20-150.
        assertEquals("20-60+", text(again, R.id.filter_year_range));
        barText(again, R.id.filter_bar);
        assertTrue(withText(again.getWindow().getDecorView(), "#音乐") == null);
        click(again, R.id.filter_sure);
        await("saved", again::isFinishing);
        f = me.post("/benben/getfilter.php").getAsJsonObject("filter");
        // After the reset, sex is saved as 都可以 and the label as an empty string.
        assertEquals("都可以", f.get("sex").getAsString());
        assertEquals("", f.get("label").getAsString());
    }

    @Test
    public void withoutAdvCityAndAttributesOpenTheVipPage() throws Exception {
        Activity main = open(acct("普通", "男", "1992-04-04"));
        FilterActivity filter = filter(main);
        // A plain account sees the 有偿服务 hint. Both the filter_local row and the first attribute
        // row then open the buy page instead of a picker.
        assertTrue(text(filter, R.id.filter_hobby_viphint).startsWith("此功能属于有偿服务"));
        click(filter, R.id.filter_local);
        opened(BuyVipFIlterActivity.class);
        tap((RecyclerView) filter.findViewById(R.id.filter_sel_ry), 0);
        opened(BuyVipFIlterActivity.class);
    }

    /** A finger tap on that view of a row, as the screen delivers it to the row. */
    static void touch(View row, int id) throws Exception {
        Thread.sleep(1100); // ClickUtil ignores a second tap within 1 s
        View child = row.findViewById(id);
        // The point is the centre of the child, measured from its parent's left and top edges.
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // DOWN and then UP 50 ms later at the same point are sent to the row, so the row's touch
        // handling decides what the tap does, unlike performClick on the child.
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void withAdvCityAndAttributesOpenTheirPickersAndDeletedConditionsAreCleared() throws Exception {
        // The account has its own relation set to 单身 and is made VIP. It also stores a filter with
        // object, height and drink conditions before the app opens.
        Acct me = acct("会员", "男", "1992-04-04", "relation", "单身");
        vip(me);
        me.post("/benben/setfilter.php", "sex", "女", "age", "18-150", "object", "想聊天", "height", "150-180", "drink", "不喝");
        Activity main = open(me);
        FilterActivity filter = filter(main);
        // A VIP sees the 该功能有效期至 hint, and the rows that sent the plain account to the buy page
        // now open SelLocaActivity and FilterSelectActivity, whose from extra names the row.
        assertTrue(text(filter, R.id.filter_hobby_viphint).startsWith("该功能有效期至"));
        click(filter, R.id.filter_local);
        opened(SelLocaActivity.class);
        RecyclerView rows = filter.findViewById(R.id.filter_sel_ry);
        tap(rows, 0);
        assertEquals("object", opened(FilterSelectActivity.class).getStringExtra("from"));

        row(rows, 0).findViewById(R.id.ap_filter_img).performClick(); // delete the 想聊天 condition
        // deleting the height (own height unset) moves it to the fill-in rows and the rows after it up; the rows
        // drawn again without a value show an arrow, which opens their picker and deletes nothing
        row(rows, 1).findViewById(R.id.ap_filter_img).performClick();
        touch(row(rows, 0), R.id.ap_filter_img);
        // After the two deletions, position 0 opens the object picker and position 2 the relation
        // picker.
        assertEquals("object", opened(FilterSelectActivity.class).getStringExtra("from"));
        touch(row(rows, 2), R.id.ap_filter_img);
        assertEquals("relation", opened(FilterSelectActivity.class).getStringExtra("from"));
        ((MySeekBar) filter.findViewById(R.id.filter_seekbar)).setPos(7, 22);
        // The checks fit age 18 plus the position: 7 gives 25 and 22 gives 40. Earlier, 2 gave 20
        // and 42 gave 60, shown as 60+.
        assertEquals("25-40", text(filter, R.id.filter_year_range));
        click(filter, R.id.filter_sure);
        await("saved", filter::isFinishing);
        JsonObject f = me.post("/benben/getfilter.php").getAsJsonObject("filter");
        // The deleted object and height conditions are saved empty, the untouched drink keeps 不喝,
        // and the age takes the new range.
        assertEquals("", f.get("object").getAsString());
        assertEquals("", f.get("height").getAsString());
        assertEquals("不喝", f.get("drink").getAsString());
        assertEquals("25-40", f.get("age").getAsString());
    }

    @Test
    public void filteredUsersPageShowsMatchesItsIconsAndItsEmptyReset() throws Exception {
        Acct match = acct("筛页", "女", "1998-05-05", "label", "旅行");
        Acct me = acct("看页", "男", "1993-03-03");
        // The filter is stored on the server before the app opens, so the main bar's left text
        // reads 筛选结果 and opens the filtered page.
        me.post("/benben/setfilter.php", "sex", "女", "age", "18-150", "label", "旅行");
        Activity main = open(me);
        assertEquals("筛选结果", text(main, R.id.main_bar_left));
        click(main, R.id.main_bar_left);
        Activity page = next(FilterUserActivity.class);
        RecyclerView ry = page.findViewById(R.id.filter_user_ry);
        await("matches", () -> ry.getAdapter().getItemCount() > 0);
        com.bravotix.benben.ui.main.fragment.adapter.DiscoverAdapter adapter = ((FilterUserActivity) page).adapter;
        // The match must be listed, and every row on the page must be female.
        assertTrue(adapter.getData().stream().anyMatch(u -> u.uid == match.uid));
        for (UserEntry u : adapter.getData()) assertEquals("女", u.sex);
        // The page's heat and filter buttons open HeatActivity and FilterActivity.
        click(page, R.id.filter_user_heat);
        opened(HeatActivity.class);
        click(page, R.id.filter_user_filter);
        opened(FilterActivity.class);

        // A label that no account has makes the next filtered page empty. The reset in its single
        // empty view opens the filter and finishes the page.
        me.post("/benben/setfilter.php", "sex", "女", "age", "18-150", "label", "无人爱好");
        click(main, R.id.main_bar_left);
        FilterUserActivity empty = (FilterUserActivity) next(FilterUserActivity.class);
        await("the empty view", () -> empty.adapter.getEmptyViewCount() == 1);
        empty.emptyView.findViewById(R.id.empty_filter_reset).performClick();
        opened(FilterActivity.class);
        assertTrue(empty.isFinishing());
    }
}

package com.bravotix.benben.discover;

import android.app.Activity;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.bravotix.benben.R;
import com.bravotix.benben.entry.UserEntry;
import com.bravotix.benben.ui.filter.FilterActivity;
import com.bravotix.benben.ui.main.OtherSpaceActivity;
import com.bravotix.benben.ui.main.fragment.DiscoverFt;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** C1: the recommended users grid. */
public class DiscoverTest extends DiscoverBase {
    @Test
    public void discoverPagesByItemsLoadedAndATapOpensThatUsersSpace() throws Exception {
        for (int i = 0; i < 12; i++) acct("发现" + i, "女", "1996-01-01");
        Activity main = open(acct("找人", "男", "1994-02-02"));
        DiscoverFt ft = fragment(main, DiscoverFt.class);
        await("first page", () -> ft.adapter.getData().size() > 0);
        assertEquals(10, ft.adapter.getData().size());

        // the user scrolls to the end: the list's load-more
        SmartRefreshLayout refresh = main.findViewById(R.id.ft_discover_refresh);
        Field f = SmartRefreshLayout.class.getDeclaredField("loadMoreListener");
        f.setAccessible(true);
        ((OnLoadMoreListener) f.get(refresh)).onLoadMore(refresh);
        await("second page", () -> ft.adapter.getData().size() > 10);
        List<UserEntry> data = ft.adapter.getData();
        Set<Integer> uids = new HashSet<>();
        for (UserEntry u : data) uids.add(u.uid);
        assertEquals("the next page starts after the items loaded", data.size(), uids.size());

        UserEntry third = data.get(2);
        tap((RecyclerView) main.findViewById(R.id.ft_discover_ry), 2);
        OtherSpaceActivity space = (OtherSpaceActivity) next(OtherSpaceActivity.class);
        assertEquals(third.uid, space.getCurrentUser().uid);
        assertEquals(data.size(), space.getUserlist().size());
    }

    @Test
    public void youngModeShowsAnEmptyListWhoseResetOpensTheFilter() throws Exception {
        acct("青少", "女", "1996-01-01");
        Acct me = acct("少年", "男", "2001-02-02");
        app().getSharedPreferences("share_data", 0).edit().putBoolean("youngModel", true).commit();
        Activity main = open(me);
        DiscoverFt ft = fragment(main, DiscoverFt.class);
        long end = System.nanoTime() + 1_000_000_000L;
        while (System.nanoTime() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
        assertTrue("no users while in young mode", ft.adapter.getData().isEmpty());
        assertEquals(1, ft.adapter.getEmptyViewCount());
        ft.emptyView.findViewById(R.id.empty_filter_reset).performClick();
        opened(FilterActivity.class);
    }
}

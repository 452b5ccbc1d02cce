/*
 * Drives the discover fragment's recommended-users grid under Robolectric against the test server:
 * paging by load-more, a tap into a user's space, failed refreshes and the young-mode empty view.
 * Each test creates accounts with acct, opens the app as one of them and takes DiscoverFt from the
 * fragment manager. It then waits on the adapter's data with await, which advances the main looper
 * between checks.
 */
package com.bravotix.benben.discover;

import android.app.Activity;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.bravotix.benben.R;
import com.bravotix.benben.entry.UserEntry;
import com.bravotix.benben.event.SetFilterEvent;
import com.bravotix.benben.ui.filter.FilterActivity;
import com.bravotix.benben.ui.main.OtherSpaceActivity;
import com.bravotix.benben.ui.main.fragment.DiscoverFt;
import com.lzy.okgo.OkGo;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** C1: the recommended users grid. */
public class DiscoverTest extends DiscoverBase {
    @Test
    public void discoverPagesByItemsLoadedAndATapOpensThatUsersSpace() throws Exception {
        // Twelve accounts are more than the first page's ten rows, so load-more has users left to
        // fetch.
        for (int i = 0; i < 12; i++) acct("发现" + i, "女", "1996-01-01");
        Activity main = open(acct("找人", "男", "1994-02-02"));
        DiscoverFt ft = fragment(main, DiscoverFt.class);
        await("first page", () -> ft.adapter.getData().size() > 0);
        assertEquals(10, ft.adapter.getData().size());

        // the user scrolls to the end: the list's load-more
        SmartRefreshLayout refresh = main.findViewById(R.id.ft_discover_refresh);
        // The load-more listener is read from SmartRefreshLayout's private field and called
        // directly, as reaching the list's end would; the field name must match the library's.
        Field f = SmartRefreshLayout.class.getDeclaredField("loadMoreListener");
        f.setAccessible(true);
        ((OnLoadMoreListener) f.get(refresh)).onLoadMore(refresh);
        await("second page", () -> ft.adapter.getData().size() > 10);
        List<UserEntry> data = ft.adapter.getData();
        // If the second page repeated any first-page user, the set would hold fewer uids than the
        // list has rows. For example, 13 rows with one repeat give 12 uids and fail the check.
        Set<Integer> uids = new HashSet<>();
        for (UserEntry u : data) uids.add(u.uid);
        assertEquals("the next page starts after the items loaded", data.size(), uids.size());

        // Adapter position 2 is tapped. The space activity must show that user and receive the
        // whole loaded list, both pages, not only the first.
        UserEntry third = data.get(2);
        tap((RecyclerView) main.findViewById(R.id.ft_discover_ry), 2);
        OtherSpaceActivity space = (OtherSpaceActivity) next(OtherSpaceActivity.class);
        assertEquals(third.uid, space.getCurrentUser().uid);
        assertEquals(data.size(), space.getUserlist().size());
    }

    @Test
    public void aFailedRefreshStillEndsSoTheNextOneCanStart() throws Exception {
        acct("刷新对象", "女", "1996-01-01");
        Activity main = open(acct("刷新者", "男", "1994-02-02"));
        DiscoverFt ft = fragment(main, DiscoverFt.class);
        await("first page", () -> ft.adapter.getData().size() > 0);
        SmartRefreshLayout refresh = main.findViewById(R.id.ft_discover_refresh);
        // The layout's private state field is read, and RefreshState.None means the last refresh
        // or load has ended and the layout will take another.
        Field state = SmartRefreshLayout.class.getDeclaredField("state");
        state.setAccessible(true);
        BooleanSupplier ended = () -> {
            try { return state.get(refresh) == RefreshState.None; } catch (IllegalAccessException e) { throw new AssertionError(e); }
        };
        // The original client is kept so the finally block can restore it. The replacement answers
        // only the two user-list paths with an empty 500 and counts each one, while every other
        // request goes through unchanged.
        okhttp3.OkHttpClient client = OkGo.getInstance().getOkHttpClient();
        AtomicInteger failed = new AtomicInteger();
        // the server answers the user lists with an error
        OkGo.getInstance().setOkHttpClient(client.newBuilder().addInterceptor(chain -> {
            String path = chain.request().url().encodedPath();
            if (!path.endsWith("/getrecomuser.php") && !path.endsWith("/getfilteruser.php")) return chain.proceed(chain.request());
            failed.incrementAndGet();
            return new okhttp3.Response.Builder().request(chain.request()).protocol(okhttp3.Protocol.HTTP_1_1).code(500).message("error")
                    .body(okhttp3.ResponseBody.create(null, "")).build();
        }).build());
        try {
            // Each wait needs both the count and the ended state. The plain refresh fails once,
            // then the filter event starts a filtered request that must also fail and end, which
            // makes the count 2.
            ft.refresh(); // the recommended users, pulled again
            await("the failed refresh to end", () -> failed.get() == 1 && ended.getAsBoolean());
            EventBus.getDefault().post(new SetFilterEvent()); // new filters: the filtered users from the start
            await("the failed filtered refresh to end", () -> failed.get() == 2 && ended.getAsBoolean());
        } finally {
            OkGo.getInstance().setOkHttpClient(client);
        }
    }

    @Test
    public void youngModeShowsAnEmptyListWhoseResetOpensTheFilter() throws Exception {
        acct("青少", "女", "1996-01-01");
        Acct me = acct("少年", "男", "2001-02-02");
        // Young mode is turned on in the share_data preferences before the app opens.
        app().getSharedPreferences("share_data", 0).edit().putBoolean("youngModel", true).commit();
        Activity main = open(me);
        DiscoverFt ft = fragment(main, DiscoverFt.class);
        // Nothing signals that loading is over, so the looper is idled for one real second to give
        // any request time to answer.
        long end = System.nanoTime() + 1_000_000_000L;
        while (System.nanoTime() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
        assertTrue("no users while in young mode", ft.adapter.getData().isEmpty());
        // Exactly one empty view is shown, and its reset button must start FilterActivity.
        assertEquals(1, ft.adapter.getEmptyViewCount());
        ft.emptyView.findViewById(R.id.empty_filter_reset).performClick();
        opened(FilterActivity.class);
    }
}

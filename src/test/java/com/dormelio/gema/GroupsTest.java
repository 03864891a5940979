/*
 * Drives the Group tab of MainActivity under Robolectric against the stub server, checking the
 * group list, joining and leaving, and each group's feed screen. signInWithGroups must run first:
 * it signs user 12345 in and stores groups 1 and 2 as joined, which is why row 1 reads LEAVE and
 * row 2 reads JOIN. openGroups opens the tab and waits for its four rows. After a refresh or a
 * click, rows waits for a different adapter, so every assertion reads rows already laid out.
 * slowServer holds the server's store so tests can see what the screens do while a request is
 * pending.
 */
package com.dormelio.gema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dormelio.gema.model.NewsFeed;
import com.dormelio.gema.task.GroupAsyncTask;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The Group tab: the list, join and leave, and a group's feed. */
public class GroupsTest extends AppTest {

    /**
     * Set by openGroups; tests call onRefresh on it to trigger the same reload a pull on the list
     * does.
     */
    private GroupFragment tab;

    /**
     * Opens the main screen on the tab tagged "group" and returns its list once all four group
     * rows are laid out. Passing no old adapter accepts the first adapter set, whether cached or
     * fresh.
     */
    private ListView openGroups() {
        MainActivity main = mainTab("group");
        tab = (GroupFragment) main.getSupportFragmentManager().findFragmentByTag("group");
        ListView list = (ListView) tab.getView().findViewById(R.id.listViewGroup);
        return rows(list, null);
    }

    /** Waits for a list adapter other than the one given, then lays out its rows. */
    private static ListView rows(ListView list, ListAdapter old) {
        // All three conditions are needed. After a refresh or a join, the old adapter is still set
        // with four rows, so only a different adapter shows that the reply arrived.
        waitUntil("the group list", () -> list.getAdapter() != null && list.getAdapter() != old && list.getCount() == 4);
        // Without laying out the rows, getChildAt returns null and name and button could not reach
        // a row's views.
        shadowOf(list).populateItems();
        return list;
    }

    private static String name(ListView list, int row) {
        // Reads a laid-out child view, so it works only after rows has populated the list.
        return ((TextView) list.getChildAt(row).findViewById(R.id.tv_group_name)).getText().toString();
    }

    private static Button button(ListView list, int row) {
        return (Button) list.getChildAt(row).findViewById(R.id.btnJoin);
    }

    /** Holds every request at the server, as a slow network does, until the latch is counted down (or 10 s). */
    private CountDownLatch slowServer() throws InterruptedException {
        // The test releases hold; held tells the test that the background thread has taken the
        // store's monitor.
        CountDownLatch hold = new CountDownLatch(1), held = new CountDownLatch(1);
        new Thread(() -> {
            // Any request handling that synchronizes on the same store blocks until this thread
            // leaves the block.
            synchronized (server.store) {
                held.countDown();
                try {
                    // The timeout bounds how long a test that never counts down can keep the store
                    // locked.
                    hold.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                // Counting down after a timeout as well makes getCount read zero. A click that
                // blocked on the server for the whole wait therefore shows as a count of 0 instead
                // of 1.
                hold.countDown();
            }
        }).start();
        // Returning before the lock is taken could let the next request through unheld.
        held.await();
        return hold;
    }

    private JSONObject signInWithGroups() throws Exception {
        JSONObject user = signIn("12345");
        // The joined groups the tab reads to choose JOIN or LEAVE for each row. With 1 and 2
        // stored, group 3 in row 2 starts as JOIN.
        prefs().edit().putString("groups", "[\"1\",\"2\"]").commit();
        return user;
    }

    @Test
    public void theListIsCachedThenRefreshedOnPullAndDefaultGroupsStandApart() throws Exception {
        // Row 0 is a default group: no join button, the default label and the dark blue
        // background. Row 2 is an ordinary unjoined group with no colour background.
        signInWithGroups();
        ListView list = openGroups();
        assertEquals("All Staff", name(list, 0));
        assertEquals(View.GONE, button(list, 0).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.txtDefault).getVisibility());
        int blue = app().getResources().getColor(R.color.text_dark_blue);
        assertEquals(blue, ((ColorDrawable) list.getChildAt(0).findViewById(R.id.item_group_layout).getBackground()).getColor());
        assertEquals("LEAVE", button(list, 1).getText().toString());
        assertEquals("JOIN", button(list, 2).getText().toString());
        assertFalse(list.getChildAt(2).getBackground() instanceof ColorDrawable);

        // Renaming a group on the server alone does not change a reopened tab. The tab shows the
        // cached name until onRefresh fetches the list again.
        server.store.find("groups", "group_id", "3").put("group_name", "Field Operations");
        list = openGroups();
        assertEquals("Operations", name(list, 2));
        tab.onRefresh();
        // Passing the current adapter makes rows wait for the refreshed one instead of returning
        // on the cached list.
        list = rows(list, list.getAdapter());
        assertEquals("Field Operations", name(list, 2));
    }

    @Test
    public void joinTurnsToLeaveAndLeaveToJoinAndTheServerFollows() throws Exception {
        JSONObject user = signInWithGroups();
        ListView list = openGroups();
        // Joining group 3 flips its button to LEAVE and adds "3" to the server's record of the
        // user.
        button(list, 2).performClick();
        list = rows(list, list.getAdapter());
        assertEquals("LEAVE", button(list, 2).getText().toString());
        assertTrue(user.getJSONArray("group").toString().contains("\"3\""));

        // Leaving group 2 turns the stored list from ["1","2","3"] into ["1","3"]. The server's
        // change is only waited for, since it can land after the screen updates.
        button(list, 1).performClick();
        list = rows(list, list.getAdapter());
        assertEquals("JOIN", button(list, 1).getText().toString());
        assertEquals("[\"1\",\"3\"]", prefs().getString("groups", null));
        waitUntil("the server to drop group 2", () -> !user.optJSONArray("group").toString().contains("\"2\""));
    }

    @Test
    public void aGroupOpensItsOwnPostsAndAnEmptyGroupSaysSo() throws Exception {
        signInWithGroups();
        // Texts longer than a read of the reply, their characters several bytes each
        String board = "取締役会の連絡事項。".repeat(120), notice = "プロフィールを更新してください。".repeat(80);
        // Group 4 (row 3) and post 8 get texts of 1200 and 1280 characters; the asserts check that
        // they arrive whole.
        server.store.find("groups", "group_id", "4").put("group_name", board);
        server.store.find("newsfeeds", "newsfeed_id", "8").put("content", notice);
        ListView list = openGroups();
        assertEquals(board, name(list, 3));
        // Row 0 is group 1. Its feed holds three posts, all from group 1, with post 8 second.
        list.getChildAt(0).performClick();
        NewsfeedByGroupActivity feed = next(NewsfeedByGroupActivity.class);
        ListView posts = (ListView) feed.findViewById(R.id.listViewNewsFeed);
        waitUntil("the group's posts", () -> posts.getAdapter() != null);
        assertEquals(3, posts.getCount());
        assertEquals("Meeting moved to 3 pm", ((NewsFeed) posts.getItemAtPosition(0)).getContent());
        for (int i = 0; i < 3; i++) {
            assertEquals("1", ((NewsFeed) posts.getItemAtPosition(i)).getFromGroupId());
        }
        assertEquals(notice, ((NewsFeed) posts.getItemAtPosition(1)).getContent());

        // Row 2 is group 3, which has no posts, so its feed shows the empty text.
        list.getChildAt(2).performClick();
        View empty = next(NewsfeedByGroupActivity.class).findViewById(R.id.tv_empty);
        waitUntil("the empty text", () -> empty.getVisibility() == View.VISIBLE);
    }

    @Test
    public void anExpiredSessionInAGroupsFeedReturnsToLogin() throws Exception {
        // Changing the token on the server's user record makes the group feed's request fail as an
        // expired session. That signs the user out and opens LoginActivity.
        signInWithGroups().put("token", "expired");
        openGroups().getChildAt(1).performClick();
        next(NewsfeedByGroupActivity.class);
        next(LoginActivity.class);
        assertFalse(prefs().getBoolean("isLogin", true));
    }

    @Test
    public void withoutNetworkJoiningOnlySaysSo() throws Exception {
        JSONObject user = signInWithGroups();
        ListView list = openGroups();
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the app sees no connection. The click then only shows a
        // toast, and neither the stored groups nor the server's two groups change.
        shadowOf(cm).setActiveNetworkInfo(null);
        button(list, 2).performClick();
        assertEquals("No internet connection available", ShadowToast.getTextOfLatestToast());
        assertEquals("[\"1\",\"2\"]", prefs().getString("groups", null));
        assertEquals(2, user.getJSONArray("group").length());
    }

    @Test
    public void aRowTappedWhileTheListReloadsOpensItsGroupAndAPullWaitsForTheLoad() throws Exception {
        signInWithGroups();
        ListView list = openGroups();
        // Kept so rows can later wait for an adapter other than this cached one.
        ListAdapter cached = list.getAdapter();
        CountDownLatch hold = slowServer();
        tab.onRefresh();
        // Running the main looper lets the refresh start its request, which then waits at the held
        // server.
        shadowOf(Looper.getMainLooper()).idle();
        // Row 2 still belongs to the cached list; tapping it opens group 3's feed with its id in
        // the extras.
        list.performItemClick(list.getChildAt(2), 2, 2);
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertEquals(NewsfeedByGroupActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("3", opened.getStringExtra("group_id"));

        // A second pull while the first is still held. After release the list must hold 4 rows,
        // not the rows of both loads added together.
        tab.onRefresh();
        hold.countDown();
        list = rows(list, cached);
        settle();
        assertEquals(4, list.getCount());
    }

    @Test
    public void joiningOnASlowNetworkLeavesTheScreenFree() throws Exception {
        signInWithGroups();
        ListView list = openGroups();
        CountDownLatch hold = slowServer();
        button(list, 2).performClick();
        // The click must return while the server is still held. Had it waited, the slowServer
        // thread would have counted down after its timeout and the count would read 0.
        assertEquals("the click waited for the server", 1, hold.getCount());
        hold.countDown();
        list = rows(list, list.getAdapter());
        assertEquals("LEAVE", button(list, 2).getText().toString());
        // The toast shows after the reply and names the joined group.
        assertEquals("JOIN Operations", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDefaultGroupsRowReusedForAnotherGroupShowsThatGroupPlainly() throws Exception {
        signInWithGroups();
        ListView list = openGroups();
        // An ordinary group's row, kept to compare against.
        View plain = list.getChildAt(2);
        // Asks the adapter for group 3's row while handing it row 0's view, a default group's, to
        // reuse. Every default-only setting must be undone: no background, the plain text colour,
        // no default label and a visible JOIN button.
        View reused = list.getAdapter().getView(2, list.getChildAt(0), list);
        assertEquals("Operations", ((TextView) reused.findViewById(R.id.tv_group_name)).getText().toString());
        assertNull(reused.findViewById(R.id.item_group_layout).getBackground());
        assertEquals(((TextView) plain.findViewById(R.id.tv_group_name)).getCurrentTextColor(),
                ((TextView) reused.findViewById(R.id.tv_group_name)).getCurrentTextColor());
        assertEquals(View.GONE, reused.findViewById(R.id.txtDefault).getVisibility());
        assertEquals(View.VISIBLE, reused.findViewById(R.id.btnJoin).getVisibility());
        assertEquals("JOIN", ((Button) reused.findViewById(R.id.btnJoin)).getText().toString());
    }

    @Test
    public void aPostTappedWhileTheFeedReloadsOpensWithItsAuthorAndOneLoadRunsAtATime() throws Exception {
        signInWithGroups();
        openGroups().getChildAt(0).performClick();
        // Built directly from the started intent rather than through next, so the test can pause
        // and resume the feed screen.
        ActivityController<NewsfeedByGroupActivity> feed = Robolectric.buildActivity(
                NewsfeedByGroupActivity.class, shadowOf(app()).getNextStartedActivity()).setup();
        ListView posts = (ListView) feed.get().findViewById(R.id.listViewNewsFeed);
        waitUntil("the group's posts", () -> posts.getAdapter() != null);
        ListAdapter first = posts.getAdapter();
        // Lays out the post rows so getChildAt(0) has a view to tap.
        shadowOf(posts).populateItems();
        CountDownLatch hold = slowServer();
        // Pausing and resuming starts a reload of the posts, which is held at the server.
        feed.pause().resume();
        // The row still shown is post 12 by user 12345, and the detail opens with both values
        // taken from it.
        posts.performItemClick(posts.getChildAt(0), 0, 0);
        Intent detail = shadowOf(app()).getNextStartedActivity();
        assertEquals("12", detail.getStringExtra("newsfeed_id"));
        assertEquals("12345", detail.getStringExtra("author_nip"));

        // A second reload while the first is held. After release the feed must show its three
        // posts once, not twice.
        feed.pause().resume();
        hold.countDown();
        waitUntil("the posts again", () -> posts.getAdapter() != first);
        settle();
        assertEquals(3, posts.getCount());
    }

    @Test
    public void aFailedListRequestReportsItsMessage() throws Exception {
        signInWithGroups();
        MainActivity main = mainTab("home");
        server.route("group/list", form -> {
            throw new IllegalStateException("the list is down");
        });
        // The task is driven by hand, on the main screen opened on the home tab. execute starts
        // the request, get waits for the background part, idle runs what was posted to the main
        // thread, and handleJSONResponse reads the failed reply, which gives the unstable
        // connection toast.
        GroupAsyncTask task = new GroupAsyncTask(main);
        task.execute("group", "list");
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
        task.handleJSONResponse();
        assertEquals("Internet connection not stable", ShadowToast.getTextOfLatestToast());
    }
}

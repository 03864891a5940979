package com.dormelio.gema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dormelio.gema.model.NewsFeed;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The Group tab: the list, join and leave, and a group's feed. */
public class GroupsTest extends AppTest {

    private GroupFragment tab;

    private ListView openGroups() {
        MainActivity main = mainTab("group");
        tab = (GroupFragment) main.getSupportFragmentManager().findFragmentByTag("group");
        ListView list = (ListView) tab.getView().findViewById(R.id.listViewGroup);
        return rows(list, null);
    }

    /** Waits for a list adapter other than the one given, then lays out its rows. */
    private static ListView rows(ListView list, ListAdapter old) {
        waitUntil("the group list", () -> list.getAdapter() != null && list.getAdapter() != old && list.getCount() == 4);
        shadowOf(list).populateItems();
        return list;
    }

    private static String name(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.tv_group_name)).getText().toString();
    }

    private static Button button(ListView list, int row) {
        return (Button) list.getChildAt(row).findViewById(R.id.btnJoin);
    }

    private JSONObject signInWithGroups() throws Exception {
        JSONObject user = signIn("12345");
        prefs().edit().putString("groups", "[\"1\",\"2\"]").commit();
        return user;
    }

    @Test
    public void theListIsCachedThenRefreshedOnPullAndDefaultGroupsStandApart() throws Exception {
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

        server.store.find("groups", "group_id", "3").put("group_name", "Field Operations");
        list = openGroups();
        assertEquals("Operations", name(list, 2));
        tab.onRefresh();
        list = rows(list, list.getAdapter());
        assertEquals("Field Operations", name(list, 2));
    }

    @Test
    public void joinTurnsToLeaveAndLeaveToJoinAndTheServerFollows() throws Exception {
        JSONObject user = signInWithGroups();
        ListView list = openGroups();
        button(list, 2).performClick();
        list = rows(list, list.getAdapter());
        assertEquals("LEAVE", button(list, 2).getText().toString());
        assertTrue(user.getJSONArray("group").toString().contains("\"3\""));

        button(list, 1).performClick();
        list = rows(list, list.getAdapter());
        assertEquals("JOIN", button(list, 1).getText().toString());
        assertEquals("[\"1\",\"3\"]", prefs().getString("groups", null));
        waitUntil("the server to drop group 2", () -> !user.optJSONArray("group").toString().contains("\"2\""));
    }

    @Test
    public void aGroupOpensItsOwnPostsAndAnEmptyGroupSaysSo() throws Exception {
        signInWithGroups();
        ListView list = openGroups();
        list.getChildAt(0).performClick();
        NewsfeedByGroupActivity feed = next(NewsfeedByGroupActivity.class);
        ListView posts = (ListView) feed.findViewById(R.id.listViewNewsFeed);
        waitUntil("the group's posts", () -> posts.getAdapter() != null);
        assertEquals(3, posts.getCount());
        assertEquals("Meeting moved to 3 pm", ((NewsFeed) posts.getItemAtPosition(0)).getContent());
        for (int i = 0; i < 3; i++) {
            assertEquals("1", ((NewsFeed) posts.getItemAtPosition(i)).getFromGroupId());
        }

        list.getChildAt(2).performClick();
        View empty = next(NewsfeedByGroupActivity.class).findViewById(R.id.tv_empty);
        waitUntil("the empty text", () -> empty.getVisibility() == View.VISIBLE);
    }

    @Test
    public void anExpiredSessionInAGroupsFeedReturnsToLogin() throws Exception {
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
        shadowOf(cm).setActiveNetworkInfo(null);
        button(list, 2).performClick();
        assertEquals("No internet connection available", ShadowToast.getTextOfLatestToast());
        assertEquals("[\"1\",\"2\"]", prefs().getString("groups", null));
        assertEquals(2, user.getJSONArray("group").length());
    }
}

/*
 * Opens SearchActivity from the main screen's menu, submits keywords through its SearchView and
 * reads the captions and people tabs. Each tab's list holds NewsFeed rows plus a footer while
 * older pages may follow. Scrolling a list to its end asks the stub server for the next page, and
 * pages hold ten posts newest first, as the assertions on added posts show. beforeSearch wraps the
 * server's search endpoint so tests can count requests or hold them like a slow network, to check
 * paging, taps and leaving the screen while requests are pending. openSearch must run before any
 * helper that reads search or screen.
 */
package com.dormelio.gema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.dormelio.gema.model.NewsFeed;
import com.dormelio.stub.Store;
import com.dormelio.stub.StubServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Search from the main screen's menu: by caption and by people, older results on scroll. */
public class SearchTest extends AppTest {

    /**
     * Set by openSearch. screen is kept so a test can pause, stop and destroy the activity.
     */
    private SearchActivity search;
    private ActivityController<SearchActivity> screen;

    private void openSearch() throws Exception {
        signIn("12345");
        MainActivity main = launch(MainActivity.class, new Intent());
        // The menu action only records the intent, so the activity is then built from it with
        // setup.
        menu(main).performIdentifierAction(R.id.action_search, 0);
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        screen = Robolectric.buildActivity(SearchActivity.class, intent).setup();
        search = screen.get();
    }

    /** Searches "sari" (Sari Dewi's six posts in the people tab) and waits for both tabs. */
    private void searchSari(int captions) {
        submit("sari");
        waitUntil("both tabs", () -> rows(list(SearchCaptionFragment.class)).size() == captions
                && rows(list(SearchPeopleFragment.class)).size() == 6);
    }

    private void addPosts(String content, int count) throws Exception {
        for (int i = 1; i <= count; i++) {
            // Ids come from the store's counter, so each added post is newer than the one before
            // and a higher suffix sorts earlier. Of 11 posts, the one ending in 11 is shown first.
            server.store.table("newsfeeds").add(new JSONObject().put("newsfeed_id", server.store.nextId())
                    .put("user_id", "1").put("group_id", "2").put("type", "thoughts")
                    .put("content", content + i).put("file", "none").put("date", Store.now()));
        }
    }

    /**
     * Lets a hook throw checked exceptions, such as InterruptedException from await.
     */
    private interface Hook {
        void run(StubServer.Form form) throws Exception;
    }

    /** Search answers as before, each request for the keyword first passing the hook (to count it, or to wait as a slow network). */
    private void beforeSearch(String keyword, Hook hook) {
        // The current search endpoint is taken before the route is replaced, so the new route can
        // still answer through it. Requests for other keywords skip the hook.
        StubServer.Endpoint search = server.endpoint("search");
        server.route("search", form -> {
            if (keyword.equals(form.get("search"))) {
                hook.run(form);
            }
            return search.handle(form);
        });
    }

    private static Menu menu(Activity activity) {
        // The options menu exists only after the activity has created it, which can take several
        // looper turns.
        waitUntil("the menu", () -> shadowOf(activity).getOptionsMenu() != null);
        return shadowOf(activity).getOptionsMenu();
    }

    /**
     * Submits through the first menu item's SearchView; passing true submits the query as pressing
     * search would.
     */
    private void submit(String keyword) {
        ((SearchView) menu(search).getItem(0).getActionView()).setQuery(keyword, true);
    }

    private View tab(Class<? extends Fragment> type) {
        // Returns the view of the first attached fragment of the type, and throws naming the type
        // if there is none.
        for (Fragment fragment : search.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError(type.getName());
    }

    private ListView list(Class<? extends Fragment> type) {
        return (ListView) tab(type).findViewById(R.id.listViewNewsFeed);
    }

    /**
     * Skips items that are not NewsFeed, such as the footer, so sizes count posts only.
     */
    private static List<NewsFeed> rows(ListView list) {
        List<NewsFeed> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof NewsFeed) {
                rows.add((NewsFeed) list.getItemAtPosition(i));
            }
        }
        return rows;
    }

    @Test
    public void keywordFillsBothTabsLoadsOlderOnScrollAndOpensDetail() throws Exception {
        // 11 caption matches make a full first page of 10 plus one older match.
        addPosts("Dinner with Sari ", 11);
        openSearch();
        ListView captions = list(SearchCaptionFragment.class);
        ListView people = list(SearchPeopleFragment.class);
        searchSari(10);
        assertEquals("Dinner with Sari 11", rows(captions).get(0).getContent());
        for (NewsFeed post : rows(people)) {
            assertEquals("Sari Dewi", post.getAuthor_name());
        }

        // Scrolling to the last position asks for the older page. A second scroll finds nothing
        // more and removes the footer.
        captions.setSelection(captions.getCount() - 1);
        waitUntil("the older match", () -> rows(captions).size() == 11);
        assertEquals("Dinner with Sari 1", rows(captions).get(10).getContent());
        captions.setSelection(captions.getCount() - 1);
        waitUntil("the end of the matches", () -> captions.getFooterViewsCount() == 0);
        // Submitting again resets paging: the first page returns to 10 rows and a scroll loads the
        // older match again.
        submit("sari");
        waitUntil("the first page again", () -> rows(captions).size() == 10);
        captions.setSelection(captions.getCount() - 1);
        waitUntil("the older match again", () -> rows(captions).size() == 11);

        // Position 10 is the oldest match, ending in 1, and its detail loads that content.
        captions.performItemClick(null, 10, 0);
        NewsFeedDetailActivity detail = next(NewsFeedDetailActivity.class);
        TextView content = (TextView) detail.findViewById(R.id.txtStatusMsg);
        waitUntil("the detail", () -> content.getText().toString().equals("Dinner with Sari 1"));

        // With no matches both lists hide and the caption tab shows its empty text.
        submit("no such words");
        waitUntil("no posts", () -> list(SearchCaptionFragment.class).getVisibility() == View.GONE
                && list(SearchPeopleFragment.class).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, tab(SearchCaptionFragment.class).findViewById(R.id.tv_empty).getVisibility());
        launch(MainActivity.class, new Intent()); // the home feed opens on the cached empty result
    }

    @Test
    public void nipFindsThePersonsPostsOnlyAndTheEndIsReported() throws Exception {
        openSearch();
        // A NIP matches only the person's posts in the people tab. 67890 has six, and the captions
        // list hides.
        submit("67890");
        ListView people = list(SearchPeopleFragment.class);
        waitUntil("the people tab", () -> rows(people).size() == 6);
        waitUntil("no captions", () -> list(SearchCaptionFragment.class).getVisibility() == View.GONE);
        assertEquals("Great week, everyone", rows(people).get(0).getContent());

        people.setSelection(people.getCount() - 1);
        // Builds the footer row. Reaching the end hides it and adds no more rows.
        View footer = people.getAdapter().getView(people.getCount() - 1, null, people);
        waitUntil("the end of the results", () -> footer.getVisibility() == View.GONE);
        assertEquals(6, rows(people).size());
    }

    @Test
    public void withoutNetworkAResultDoesNotOpen() throws Exception {
        openSearch();
        submit("sari");
        ListView people = list(SearchPeopleFragment.class);
        waitUntil("the people tab", () -> rows(people).size() == 6);
        // The network is turned off after the results load, so only opening a row is tested.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        people.performItemClick(null, 0, 0);
        assertEquals("No internet connection available", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void accentedTextGoesAndComesBackWholeOnTheFirstAndOlderPages() throws Exception {
        // Each long caption holds 3000 accented characters, each two bytes in UTF-8, to check long
        // text both ways.
        String longCaption = "Café " + "é".repeat(1500) + " and " + "é".repeat(1500) + " ";
        // The oldest post is a long caption, then ten short ones, then a second long caption as
        // the newest. Both long ones end in 1 because count is 1.
        addPosts(longCaption, 1);
        addPosts("Kopi di Café ", 10);
        addPosts(longCaption, 1);
        openSearch();
        submit("café");
        ListView captions = list(SearchCaptionFragment.class);
        waitUntil("the first page", () -> rows(captions).size() == 10);
        // The first page holds the newest long caption and "Kopi di Café 10" down to 2. The older
        // page brings "Kopi di Café 1" and the oldest long caption.
        assertEquals(longCaption + 1, rows(captions).get(0).getContent());
        captions.setSelection(captions.getCount() - 1);
        waitUntil("the older matches", () -> rows(captions).size() == 12);
        assertEquals("Kopi di Café 1", rows(captions).get(10).getContent());
        assertEquals(longCaption + 1, rows(captions).get(11).getContent());
    }

    @Test
    public void scrollCallbacksAtTheEndAskForTheOlderPageOnce() throws Exception {
        addPosts("Dinner with Sari ", 11);
        openSearch();
        ListView captions = list(SearchCaptionFragment.class);
        ListView people = list(SearchPeopleFragment.class);
        searchSari(10);
        // Counts requests for "sari" by kind. No old_id is a first page; an old_id with type
        // "user" is the people tab's older page; any other old_id is the captions' older page.
        AtomicInteger olderCaptions = new AtomicInteger();
        AtomicInteger olderPeople = new AtomicInteger();
        AtomicInteger firstPages = new AtomicInteger();
        beforeSearch("sari", form -> (form.get("old_id") == null ? firstPages
                : "user".equals(form.get("type")) ? olderPeople : olderCaptions).incrementAndGet());
        for (ListView list : new ListView[] { captions, people }) {
            // The list's own scroll listener. It is called three times with the last item on
            // screen, and each list must still request its older page only once.
            AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
            for (int i = 0; i < 3; i++) { // the end is on screen while the list settles
                scroll.onScroll(list, 0, list.getCount(), list.getCount());
            }
        }
        // The people tab has six posts only, so its older request ends with the footer removed.
        waitUntil("the older match", () -> rows(captions).size() >= 11 && people.getFooterViewsCount() == 0);
        submit("sari"); // answered after every request before it
        // The hook was added after the first search, so only this submit counts: one first-page
        // request per tab gives 2, and by then the older-page counts are final.
        waitUntil("the first pages again", () -> firstPages.get() == 2);
        assertEquals(1, olderCaptions.get());
        assertEquals(1, olderPeople.get());
        waitUntil("the first page again", () -> rows(captions).size() == 10);
    }

    @Test
    public void aTapOpensTheRowShownWithItsAuthorAndTheFooterOpensNothing() throws Exception {
        addPosts("Dinner with Sari ", 3);
        openSearch();
        ListView captions = list(SearchCaptionFragment.class);
        ListView people = list(SearchPeopleFragment.class);
        searchSari(3);
        for (ListView list : new ListView[] { captions, people }) {
            // The last position is the footer, and tapping it opens nothing.
            list.performItemClick(null, list.getCount() - 1, 0); // the footer
            assertNull(shadowOf(app()).getNextStartedActivity());
        }

        CountDownLatch slow = new CountDownLatch(1);
        // Holds every "sari" request until released, so the resubmitted search stays pending.
        beforeSearch("sari", form -> slow.await());
        Object shownCaptions = captions.getAdapter();
        Object shownPeople = people.getAdapter();
        submit("sari"); // the lists stay on screen while the search runs again
        for (ListView list : new ListView[] { captions, people }) {
            // While the search is pending the old rows stay shown. Tapping row 1 opens that row's
            // post with its author's NIP.
            NewsFeed row = rows(list).get(1);
            list.performItemClick(null, 1, 0);
            Intent detail = shadowOf(app()).getNextStartedActivity();
            assertEquals(row.get_id(), detail.getStringExtra("newsfeed_id"));
            assertEquals(row.getNip(), detail.getStringExtra("author_nip"));
        }
        slow.countDown();
        // After release both tabs get new adapters.
        waitUntil("the lists again", () -> captions.getAdapter() != shownCaptions && people.getAdapter() != shownPeople);
    }

    @Test
    public void leavingWhileResultsLoadCrashesNothing() throws Exception {
        addPosts("Dinner with Sari ", 11);
        // Runs twice: first with older-page requests pending, then with a first search pending.
        for (boolean olderPage : new boolean[] { true, false }) {
            openSearch();
            ListView captions = list(SearchCaptionFragment.class);
            ListView people = list(SearchPeopleFragment.class);
            if (olderPage) {
                searchSari(10);
            }
            CountDownLatch slow = new CountDownLatch(1);
            AtomicInteger asked = new AtomicInteger();
            AtomicInteger answered = new AtomicInteger();
            beforeSearch("sari", form -> {
                asked.incrementAndGet();
                slow.await();
                answered.incrementAndGet();
            });
            if (olderPage) {
                captions.setSelection(captions.getCount() - 1);
                people.setSelection(people.getCount() - 1);
            } else {
                submit("sari");
            }
            // One request reaching the server is enough to know a load is in flight when the
            // activity is destroyed.
            waitUntil("the request", () -> asked.get() == 1);
            screen.pause().stop().destroy(); // the user leaves
            slow.countDown();
            // Both tabs' requests are answered after the activity is gone.
            waitUntil("both answers", () -> answered.get() == 2);
            // Gives the replies time to post to the main thread, then runs them. crashes must stay
            // empty, and its contents form the failure message.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(crashes.toString(), crashes.isEmpty());
        }
    }
}

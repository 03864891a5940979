package com.dormelio.gema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.dormelio.gema.model.NewsFeed;
import com.dormelio.stub.Store;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Search from the main screen's menu: by caption and by people, older results on scroll. */
public class SearchTest extends AppTest {

    private SearchActivity search;

    private void openSearch() throws Exception {
        signIn("12345");
        MainActivity main = launch(MainActivity.class, new Intent());
        menu(main).performIdentifierAction(R.id.action_search, 0);
        search = next(SearchActivity.class);
    }

    private static Menu menu(Activity activity) {
        waitUntil("the menu", () -> shadowOf(activity).getOptionsMenu() != null);
        return shadowOf(activity).getOptionsMenu();
    }

    private void submit(String keyword) {
        ((SearchView) menu(search).getItem(0).getActionView()).setQuery(keyword, true);
    }

    private View tab(Class<? extends Fragment> type) {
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
        for (int i = 1; i <= 11; i++) {
            server.store.table("newsfeeds").add(new JSONObject().put("newsfeed_id", server.store.nextId())
                    .put("user_id", "1").put("group_id", "2").put("type", "thoughts")
                    .put("content", "Dinner with Sari " + i).put("file", "none").put("date", Store.now()));
        }
        openSearch();
        submit("sari");
        ListView captions = list(SearchCaptionFragment.class);
        ListView people = list(SearchPeopleFragment.class);
        waitUntil("both tabs", () -> rows(captions).size() == 10 && rows(people).size() == 6);
        assertEquals("Dinner with Sari 11", rows(captions).get(0).getContent());
        for (NewsFeed post : rows(people)) {
            assertEquals("Sari Dewi", post.getAuthor_name());
        }

        captions.setSelection(captions.getCount() - 1);
        waitUntil("the older match", () -> rows(captions).size() == 11);
        assertEquals("Dinner with Sari 1", rows(captions).get(10).getContent());
        captions.setSelection(captions.getCount() - 1);
        waitUntil("the end of the matches", () -> captions.getFooterViewsCount() == 0);
        submit("sari");
        waitUntil("the first page again", () -> rows(captions).size() == 10);
        captions.setSelection(captions.getCount() - 1);
        waitUntil("the older match again", () -> rows(captions).size() == 11);

        captions.performItemClick(null, 10, 0);
        NewsFeedDetailActivity detail = next(NewsFeedDetailActivity.class);
        TextView content = (TextView) detail.findViewById(R.id.txtStatusMsg);
        waitUntil("the detail", () -> content.getText().toString().equals("Dinner with Sari 1"));

        submit("no such words");
        waitUntil("no posts", () -> list(SearchCaptionFragment.class).getVisibility() == View.GONE
                && list(SearchPeopleFragment.class).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, tab(SearchCaptionFragment.class).findViewById(R.id.tv_empty).getVisibility());
        launch(MainActivity.class, new Intent()); // the home feed opens on the cached empty result
    }

    @Test
    public void nipFindsThePersonsPostsOnlyAndTheEndIsReported() throws Exception {
        openSearch();
        submit("67890");
        ListView people = list(SearchPeopleFragment.class);
        waitUntil("the people tab", () -> rows(people).size() == 6);
        waitUntil("no captions", () -> list(SearchCaptionFragment.class).getVisibility() == View.GONE);
        assertEquals("Great week, everyone", rows(people).get(0).getContent());

        people.setSelection(people.getCount() - 1);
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
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        people.performItemClick(null, 0, 0);
        assertEquals("No internet connection available", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }
}

/*
 * Drives the articles screens through Robolectric against the stub server and store that AppTest
 * provides. Each test signs in, opens the articles tab of MainActivity, waits for the category
 * list to fill, taps a row and takes the next started activity: first ArticleListActivity, then
 * ArticleDetailActivity. The categories field carries the tab's list from openCategory into the
 * test body, so a later step can tap it again. Several tests hold a server reply behind the latch
 * from slow to catch a screen mid-load, then release it and wait for a new adapter or for a crash
 * recorded under the Article classes.
 */
package com.dormelio.gema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.dormelio.gema.model.InternalStorage;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Articles: the categories tab, a category's list, an article's detail. */
public class ArticlesTest extends AppTest {

    /**
     * Waits until the adapter holds exactly count rows, then has the shadow list build its child
     * views, so getChildAt(i) returns row views to read and tap.
     */
    private static ListView shown(ListView list, int count) {
        waitUntil(count + " rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        shadowOf(list).populateItems();
        return list;
    }

    /**
     * Passes position as both the position and the id, and takes the view from the visible
     * children, so the position must be one that shown has already populated.
     */
    private static void tap(ListView list, int position) {
        list.performItemClick(list.getChildAt(position), position, position);
    }

    /**
     * Set by openCategory to the tab's category list and left in place after the tab is left, so a
     * test can tap it again; null until openCategory runs.
     */
    private ListView categories;

    /** What the app's threads throw and do not catch, as a crash. */
    /** Answers the operation with the reply only once the returned latch is counted down (or after 10 s): a slow network. */
    private CountDownLatch slow(String operation, JSONObject reply) {
        CountDownLatch answer = new CountDownLatch(1);
        // The handler blocks on the server's side for up to 10 seconds; once that wait times out
        // the reply is still returned, so a latch that is never counted down only delays the
        // answer.
        server.route(operation, form -> {
            answer.await(10, TimeUnit.SECONDS);
            return reply;
        });
        return answer;
    }

    private JSONObject allCategories() throws Exception {
        // The whole article_categories table goes out as the data array, so a delayed answer
        // carries the same rows as a normal load.
        return new JSONObject().put("data", new JSONArray(server.store.table("article_categories")));
    }

    private ArticleListActivity openCategory(int position) {
        MainActivity main = mainTab("articles");
        Fragment tab = main.getSupportFragmentManager().findFragmentByTag("articles");
        // The tab must hold exactly three categories; the first-row check confirms their order
        // before the tap picks one by position.
        categories = shown((ListView) tab.getView().findViewById(R.id.listViewArticleCategory), 3);
        assertEquals("Company News", text(categories.getChildAt(0), R.id.tv_article_category_name));
        tap(categories, position);
        return next(ArticleListActivity.class);
    }

    @Test
    public void aCategoryListsItsArticlesAndAnArticleShowsItsContent() throws Exception {
        signIn("12345");
        // Texts longer than a read of the reply, their characters several bytes each
        String training = "研修の予定と資料。".repeat(120), office = "スラバヤ支店が開設されます。".repeat(80);
        String more = "<p>年末の集まりは本社で行います。</p>".repeat(80);
        // The long multibyte texts are written into the store before any screen loads, so every
        // reply the screens read carries them.
        server.store.find("article_categories", "articlecategory_id", "3").put("articlecategory_name", training);
        server.store.find("articles", "article_id", "1").put("title", office);
        JSONObject gathering = server.store.find("articles", "article_id", "2");
        // The extra paragraphs are appended to the existing conten value so that the end of the
        // WebView's HTML can be checked exactly.
        gathering.put("conten", gathering.getString("conten") + more);
        ArticleListActivity list = openCategory(0);
        assertEquals(training, text(categories.getChildAt(2), R.id.tv_article_category_name));
        // Category 0 lists two articles: row 0 is article 2 and row 1 is article 1 with its long
        // title.
        ListView articles = shown((ListView) list.findViewById(R.id.listViewArticleList), 2);
        assertEquals("Year-end gathering", text(articles.getChildAt(0), R.id.tv_article_title));
        assertEquals(office, text(articles.getChildAt(1), R.id.tv_article_title));
        assertEquals("Company News", text(articles.getChildAt(0), R.id.tv_article_category_name));
        assertEquals(View.GONE, list.findViewById(R.id.emptyText).getVisibility());

        tap(articles, 0);
        ArticleDetailActivity detail = next(ArticleDetailActivity.class);
        TextView name = (TextView) detail.findViewById(R.id.name);
        // The author's name fills in after the detail screen opens, so the test waits for it
        // instead of reading it at once.
        waitUntil("the author", () -> name.getText().length() > 0);
        assertEquals("Sari Dewi", name.getText().toString());
        assertEquals("67890", text(detail.getWindow().getDecorView(), R.id.nip));
        assertTrue(text(detail.getWindow().getDecorView(), R.id.timestamp).length() > 0);
        // getLastLoadData returns the HTML the activity passed to loadData; endsWith proves the
        // long content was read in full and placed just before the closing tags.
        String html = shadowOf((android.webkit.WebView) detail.findViewById(R.id.webViewContent)).getLastLoadData().data;
        assertTrue(html, html.contains("<i>20 December</i>"));
        assertTrue(html, html.endsWith(more + "</body></html>"));
    }

    @Test
    public void anEmptyCategoryShowsTheEmptyText() throws Exception {
        signIn("12345");
        // The category at position 2 is expected to list no articles, so its load must end by
        // making emptyText visible.
        ArticleListActivity list = openCategory(2);
        View empty = list.findViewById(R.id.emptyText);
        waitUntil("the empty text", () -> empty.getVisibility() == View.VISIBLE);
    }

    @Test
    public void anExpiredSessionLeavesTheArticleBlankAndNoNetworkKeepsCategoriesClosed() throws Exception {
        JSONObject user = signIn("12345");
        ArticleListActivity list = openCategory(1);
        // This category holds one article; tapping it queues the detail intent, and the token is
        // changed before that activity is built.
        tap(shown((ListView) list.findViewById(R.id.listViewArticleList), 1), 0);
        // Changes the token on the signed-in user's store record, so the token the app holds no
        // longer matches when the detail requests the article.
        user.put("token", "expired");
        ArticleDetailActivity detail = next(ArticleDetailActivity.class);
        TextView time = (TextView) detail.findViewById(R.id.timestamp);
        // The timestamp still fills in, so this wait ends once the reply has been handled; the
        // author name must then still be blank.
        waitUntil("the reply", () -> time.getText().length() > 0);
        assertEquals("", text(detail.getWindow().getDecorView(), R.id.name));

        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection; tapping the earlier category list
        // must then show a toast and start nothing.
        shadowOf(cm).setActiveNetworkInfo(null);
        tap(categories, 0);
        assertEquals("No internet connection available", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void aCategoryTappedWhileTheListReloadsOpensItAndAPullWaitsForTheLoad() throws Exception {
        signIn("12345");
        // A first visit fills and caches the categories, so the second visit below can show them
        // while its own reload is held by the latch.
        shown((ListView) mainTab("articles").getSupportFragmentManager().findFragmentByTag("articles").getView()
                .findViewById(R.id.listViewArticleCategory), 3);
        CountDownLatch answer = slow("data/article_category", allCategories());
        ArticlesFragment tab = (ArticlesFragment) mainTab("articles").getSupportFragmentManager().findFragmentByTag("articles");
        ListView list = shown((ListView) tab.getView().findViewById(R.id.listViewArticleCategory), 3);
        // Kept so the cached adapter can be told apart from the one the held reply installs later.
        ListAdapter cached = list.getAdapter();
        tap(list, 1);
        Intent opened = shadowOf(app()).getNextStartedActivity();
        // Position 1 is category id 2; its extras are read from the started intent while the
        // reload is still pending.
        assertEquals("2", opened.getStringExtra("article_category_id"));
        assertEquals("Safety", opened.getStringExtra("article_category_name"));

        // A pull-to-refresh during the held reload; after the latch opens the test waits for a new
        // adapter, then settles so any second reply finishes before the row count is checked.
        tab.onRefresh();
        answer.countDown();
        waitUntil("the fresh categories", () -> list.getAdapter() != cached);
        settle();
        assertEquals(3, list.getCount());
    }

    @Test
    public void leavingTheTabBeforeTheCategoriesArriveStillCachesThem() throws Exception {
        signIn("12345");
        CountDownLatch answer = slow("data/article_category", allCategories());
        // Built by hand rather than through mainTab, so the controller can pause, stop and destroy
        // the activity while the category request is blocked.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        ((TabHost) main.get().findViewById(android.R.id.tabhost)).setCurrentTabByTag("articles");
        // Idling lets the tab start its request before the screen is torn down.
        shadowOf(Looper.getMainLooper()).idle();
        main.pause().stop().destroy();
        answer.countDown();
        Object[] cache = new Object[1];
        // The lambda saves each read into cache[0] as it polls; the wait ends on a crash in an
        // Article class or once listArticle can be read.
        waitUntil("the categories cached", () -> !crashesIn("com.dormelio.gema.Article").isEmpty() || (cache[0] = cached()) != null);
        assertEquals("[]", crashesIn("com.dormelio.gema.Article").toString());
        assertEquals(3, ((List<?>) cache[0]).size());
    }

    /**
     * Returns null while the file is missing or unreadable, so the polling wait keeps trying
     * instead of failing on the first exception.
     */
    private static Object cached() {
        try {
            return InternalStorage.readObject(app(), "listArticle");
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    public void anArticleTappedWhileTheListReloadsOpensItAndOneLoadRunsAtATime() throws Exception {
        signIn("12345");
        // A second ArticleListActivity is built from the first one's intent so that this
        // controller can be paused and resumed to start reloads.
        ActivityController<ArticleListActivity> screen = Robolectric.buildActivity(ArticleListActivity.class,
                openCategory(0).getIntent()).setup();
        ListView articles = shown((ListView) screen.get().findViewById(R.id.listViewArticleList), 2);
        ListAdapter first = articles.getAdapter();
        // The reply holds only article 2, so the fresh list is told from the two-row first load by
        // its count of 1.
        JSONObject gathering = new JSONObject().put("article_id", "2").put("title", "Year-end gathering")
                .put("date", "2026-12-10 14:30:00").put("category", "Company News").put("content", "<p>See you there.</p>")
                .put("file", "").put("like", "9").put("share", "3").put("total_comment", 0);
        CountDownLatch answer = slow("article/get_all", new JSONObject().put("data", new JSONArray().put(gathering)));
        // This resume starts a reload held by the latch; a tap on row 1 meanwhile must still open
        // article 1 from the list on screen.
        screen.pause().resume();
        tap(articles, 1);
        assertEquals("1", shadowOf(app()).getNextStartedActivity().getStringExtra("article_id"));

        // A second resume while the first reload is still held; after release the list must end
        // with the one-article reply.
        screen.pause().resume();
        answer.countDown();
        waitUntil("the list again", () -> articles.getAdapter() != first);
        settle();
        assertEquals(1, articles.getCount());
    }

    @Test
    public void cancellingTheLoadingDialogShowsTheEmptyText() throws Exception {
        signIn("12345");
        // An empty object held by the latch keeps the loading dialog up long enough to cancel it.
        CountDownLatch answer = slow("article/get_all", new JSONObject());
        View empty = openCategory(0).findViewById(R.id.emptyText);
        ShadowDialog.getLatestDialog().cancel();
        // The wait ends on the empty text or on a crash; the latch opens only afterwards, so the
        // late reply lands after the cancel and must not crash either.
        waitUntil("the empty text", () -> empty.getVisibility() == View.VISIBLE || !crashesIn("com.dormelio.gema.Article").isEmpty());
        answer.countDown();
        assertEquals("[]", crashesIn("com.dormelio.gema.Article").toString());
    }
}

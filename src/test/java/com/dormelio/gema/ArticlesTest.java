package com.dormelio.gema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Articles: the categories tab, a category's list, an article's detail. */
public class ArticlesTest extends AppTest {

    private static ListView shown(ListView list, int count) {
        waitUntil(count + " rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        shadowOf(list).populateItems();
        return list;
    }

    private static void tap(ListView list, int position) {
        list.performItemClick(list.getChildAt(position), position, position);
    }

    private ListView categories;

    private ArticleListActivity openCategory(int position) {
        MainActivity main = mainTab("articles");
        Fragment tab = main.getSupportFragmentManager().findFragmentByTag("articles");
        categories = shown((ListView) tab.getView().findViewById(R.id.listViewArticleCategory), 3);
        assertEquals("Company News", text(categories.getChildAt(0), R.id.tv_article_category_name));
        tap(categories, position);
        return next(ArticleListActivity.class);
    }

    @Test
    public void aCategoryListsItsArticlesAndAnArticleShowsItsContent() throws Exception {
        signIn("12345");
        ArticleListActivity list = openCategory(0);
        ListView articles = shown((ListView) list.findViewById(R.id.listViewArticleList), 2);
        assertEquals("Year-end gathering", text(articles.getChildAt(0), R.id.tv_article_title));
        assertEquals("Company News", text(articles.getChildAt(0), R.id.tv_article_category_name));
        assertEquals(View.GONE, list.findViewById(R.id.emptyText).getVisibility());

        tap(articles, 0);
        ArticleDetailActivity detail = next(ArticleDetailActivity.class);
        TextView name = (TextView) detail.findViewById(R.id.name);
        waitUntil("the author", () -> name.getText().length() > 0);
        assertEquals("Sari Dewi", name.getText().toString());
        assertEquals("67890", text(detail.getWindow().getDecorView(), R.id.nip));
        assertTrue(text(detail.getWindow().getDecorView(), R.id.timestamp).length() > 0);
        String html = shadowOf((android.webkit.WebView) detail.findViewById(R.id.webViewContent)).getLastLoadData().data;
        assertTrue(html, html.contains("<i>20 December</i>"));
    }

    @Test
    public void anEmptyCategoryShowsTheEmptyText() throws Exception {
        signIn("12345");
        ArticleListActivity list = openCategory(2);
        View empty = list.findViewById(R.id.emptyText);
        waitUntil("the empty text", () -> empty.getVisibility() == View.VISIBLE);
    }

    @Test
    public void anExpiredSessionLeavesTheArticleBlankAndNoNetworkKeepsCategoriesClosed() throws Exception {
        JSONObject user = signIn("12345");
        ArticleListActivity list = openCategory(1);
        tap(shown((ListView) list.findViewById(R.id.listViewArticleList), 1), 0);
        user.put("token", "expired");
        ArticleDetailActivity detail = next(ArticleDetailActivity.class);
        TextView time = (TextView) detail.findViewById(R.id.timestamp);
        waitUntil("the reply", () -> time.getText().length() > 0);
        assertEquals("", text(detail.getWindow().getDecorView(), R.id.name));

        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        tap(categories, 0);
        assertEquals("No internet connection available", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }
}

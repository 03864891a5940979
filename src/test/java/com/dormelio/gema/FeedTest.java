package com.dormelio.gema;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.dormelio.gema.model.NewsFeed;

import org.junit.Test;

/** The main screen's home feed, posting, detail with comments, and repost. */
public class FeedTest extends AppTest {

    private MainActivity main;

    private ListView feed() {
        return (ListView) main.findViewById(R.id.listViewNewsFeed);
    }

    private NewsFeed row(int position) {
        return (NewsFeed) feed().getItemAtPosition(position);
    }

    private void openMain() {
        main = launch(MainActivity.class, new Intent());
        waitUntil("the feed", () -> feed().getAdapter() != null && feed().getCount() > 1
                && !prefs().getString("old_id", "").isEmpty());
    }

    @Test
    public void homeShowsTheNewestPostsOfTheUsersGroups() throws Exception {
        signIn("12345");
        openMain();
        assertEquals("Meeting moved to 3 pm", row(0).getContent());
        assertEquals("All Staff", row(0).getFromGroupName());
        assertEquals(1, row(0).getTotal_comment());
        assertEquals("Andi Pratama", ((TextView) feed().getChildAt(0).findViewById(R.id.name)).getText().toString());
    }
}

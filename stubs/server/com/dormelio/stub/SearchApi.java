/*
 * Stub backend: search (…/api/search). Type "content" finds the posts whose text holds the
 * keyword, "user" the posts of users whose name or NIP holds it. Listed as the feed lists them,
 * newest first, max at a time; a request with old_id (the app's "load more") gets the posts older
 * than it, or 302 when none are left.
 */
package com.dormelio.stub;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

class SearchApi {

    static void register(StubServer server) {
        Store store = server.store;

        server.route("search", form -> {
            String keyword = form.need("search").toLowerCase();
            boolean byUser = "user".equals(form.need("type"));
            int below = form.number("old_id", Integer.MAX_VALUE);
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject post : store.table("newsfeeds")) {
                JSONObject author = store.find("users", "user_id", post.getString("user_id"));
                boolean match = byUser
                        ? author.getString("name").toLowerCase().contains(keyword) || author.getString("nip").contains(keyword)
                        : post.getString("content").toLowerCase().contains(keyword);
                if (match && FeedApi.id(post) < below) {
                    rows.add(post);
                }
            }
            if (rows.isEmpty() && form.get("old_id") != null) {
                throw new StubServer.ApiError("302", "No more results");
            }
            rows.sort((a, b) -> FeedApi.id(b) - FeedApi.id(a));
            return FeedApi.page(store, rows, form.number("max", 10));
        });
    }
}

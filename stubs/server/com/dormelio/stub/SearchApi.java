/*
 * Stub backend: search (…/api/search). Type "content" finds the posts whose text holds the
 * keyword, "user" the posts of users whose name or NIP holds it. Newest first, max at a time; a
 * request with old_id (the app's "load more") gets the posts older than it, or 302 when none are
 * left.
 */
package com.dormelio.stub;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class SearchApi {

    static void register(StubServer server) {
        Store store = server.store;

        server.route("search", form -> {
            String keyword = form.need("search").toLowerCase();
            boolean byUser = "user".equals(form.need("type"));
            int max = form.number("max", 10);
            int before = form.number("old_id", Integer.MAX_VALUE);
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject post : store.table("newsfeed")) {
                JSONObject user = store.find("users", "user_id", post.getString("user_id"));
                boolean match = byUser
                        ? user.getString("name").toLowerCase().contains(keyword) || user.getString("nip").contains(keyword)
                        : post.getString("content").toLowerCase().contains(keyword);
                if (match && Integer.parseInt(post.getString("newsfeed_id")) < before) {
                    found.add(post);
                }
            }
            found.sort((a, b) -> Integer.parseInt(b.optString("newsfeed_id")) - Integer.parseInt(a.optString("newsfeed_id")));
            if (found.isEmpty()) {
                if (form.get("old_id") != null) {
                    throw new StubServer.ApiError("302", "No more posts");
                }
                return new JSONObject().put("data", JSONObject.NULL);
            }
            JSONArray data = new JSONArray();
            for (JSONObject post : found.subList(0, Math.min(max, found.size()))) {
                data.put(row(store, post));
            }
            return new JSONObject().put("data", data)
                    .put("last_id", data.getJSONObject(0).getString("newsfeed_id"))
                    .put("old_id", data.getJSONObject(data.length() - 1).getString("newsfeed_id"));
        });
    }

    // TODO after issue 4's merge: FeedApi's row code
    private static JSONObject row(Store store, JSONObject post) throws Exception {
        return post;
    }
}

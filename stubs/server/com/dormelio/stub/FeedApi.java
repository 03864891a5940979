/*
 * Stub backend: the news feed. Posts ("newsfeeds", one row per group a post went to), their
 * comments ("comments", by type and content_id) and the user's groups ("groups"; a user's
 * membership is the "group" list of the user row). Newest first by id.
 */
package com.dormelio.stub;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class FeedApi {

    static void register(StubServer server) {
        Store store = server.store;

        server.route("newsfeed/get_all", form -> {
            List<JSONObject> rows = feed(store, store.session(form), Integer.MAX_VALUE);
            return page(store, rows, form.number("max", 10));
        });

        server.route("newsfeed/get_old", form -> {
            List<JSONObject> rows = feed(store, store.session(form), form.number("old_id", 0));
            if (rows.isEmpty()) {
                throw new StubServer.ApiError("302", "No more newsfeed");
            }
            return page(store, rows, form.number("max", 10));
        });

        server.route("newsfeed/create", form -> {
            JSONObject user = store.session(form);
            String content = form.need("content");
            List<String> groups = new ArrayList<>();
            for (String id : form.need("post_to_group").split(",")) {
                if (!groupIds(user).contains(id.trim())) {
                    throw new StubServer.ApiError("204", "You are not a member of group " + id.trim());
                }
                groups.add(id.trim());
            }
            byte[] photo = form.file("file");
            String file = photo == null || photo.length == 0 ? "none" : store.keepFile(photo, "newsfeed.jpg");
            for (String group : groups) {
                store.table("newsfeeds").add(new JSONObject().put("newsfeed_id", store.nextId())
                        .put("user_id", user.getString("user_id")).put("group_id", group)
                        .put("type", form.get("type")).put("content", content).put("file", file)
                        .put("date", Store.now()));
            }
            return new JSONObject();
        });

        server.route("newsfeed/detail", form -> {
            store.session(form);
            JSONObject post = post(store, form.need("newsfeed_id"));
            JSONObject author = store.find("users", "user_id", post.getString("user_id"));
            JSONArray comments = comments(store, post.getString("newsfeed_id"));
            return new JSONObject().put("conten", post.getString("content")).put("photo", author.getString("photo"))
                    .put("file", post.getString("file")).put("name", author.getString("name"))
                    .put("nip", author.getString("nip")).put("create_date", post.getString("date"))
                    .put("comment", comments.length()).put("comment_data", comments);
        });

        server.route("user/data_group", form -> {
            JSONArray data = new JSONArray();
            for (String id : groupIds(store.session(form))) {
                JSONObject group = store.find("groups", "group_id", id);
                if (group != null) {
                    data.put(Store.pick(group, "group_id", "group_name", "group_type", "group_repost"));
                }
            }
            return new JSONObject().put("data", data);
        });

        server.route("sharing/comment", form -> {
            JSONObject user = store.session(form);
            String type = form.need("type");
            String contentId = form.need("content_id");
            if (type.equals("newsfeed")) {
                post(store, contentId);
            }
            store.table("comments").add(new JSONObject().put("comment_id", store.nextId()).put("type", type)
                    .put("content_id", contentId).put("user_id", user.getString("user_id"))
                    .put("message", form.need("comment")).put("date", Store.now()));
            return new JSONObject();
        });

        server.route("sharing/repost", form -> {
            JSONObject user = store.session(form);
            JSONObject post = post(store, form.need("newsfeed_id"));
            for (String id : form.need("group_id").split(",")) {
                if (!groupIds(user).contains(id.trim())) {
                    throw new StubServer.ApiError("204", "You are not a member of group " + id.trim());
                }
                store.table("newsfeeds").add(new JSONObject(post.toString()).put("newsfeed_id", store.nextId())
                        .put("group_id", id.trim()).put("date", Store.now())
                        .put("repost_of", post.getString("newsfeed_id")).put("repost_by", user.getString("user_id")));
            }
            return new JSONObject();
        });
    }

    static List<String> groupIds(JSONObject user) {
        List<String> ids = new ArrayList<>();
        JSONArray groups = user.optJSONArray("group");
        for (int i = 0; groups != null && i < groups.length(); i++) {
            ids.add(groups.optJSONObject(i).optString("group_id"));
        }
        return ids;
    }

    private static JSONObject post(Store store, String id) throws StubServer.ApiError {
        JSONObject post = store.find("newsfeeds", "newsfeed_id", id);
        if (post == null) {
            throw new StubServer.ApiError("301", "Newsfeed not found");
        }
        return post;
    }

    /** The posts in the user's groups with an id below the given one, newest first. */
    private static List<JSONObject> feed(Store store, JSONObject user, int below) {
        List<String> groups = groupIds(user);
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject row : store.table("newsfeeds")) {
            if (groups.contains(row.optString("group_id")) && id(row) < below) {
                rows.add(row);
            }
        }
        rows.sort((a, b) -> id(b) - id(a));
        return rows;
    }

    static int id(JSONObject post) {
        return Integer.parseInt(post.optString("newsfeed_id"));
    }

    /** The first max posts as the feed lists them, with the newest (last_id) and oldest (old_id) ids. */
    static JSONObject page(Store store, List<JSONObject> rows, int max) throws Exception {
        if (rows.isEmpty()) {
            return new JSONObject().put("data", JSONObject.NULL);
        }
        List<JSONObject> shown = rows.subList(0, Math.min(max, rows.size()));
        JSONArray data = new JSONArray();
        for (JSONObject post : shown) {
            JSONObject author = store.find("users", "user_id", post.getString("user_id"));
            JSONObject group = store.find("groups", "group_id", post.getString("group_id"));
            JSONArray comments = comments(store, post.getString("newsfeed_id"));
            JSONObject item = Store.pick(post, "newsfeed_id", "user_id", "file", "date", "type", "content")
                    .put("nip", author.getString("nip")).put("name", author.getString("name"))
                    .put("photo", author.getString("photo")).put("group_repost", group.getString("group_repost"))
                    .put("group_posting", Store.pick(group, "group_id", "group_name", "group_type"))
                    .put("total_comment", comments.length());
            if (comments.length() > 0) {
                item.put("comment_end", comments.getJSONObject(comments.length() - 1));
            }
            data.put(item);
        }
        return new JSONObject().put("data", data).put("last_id", shown.get(0).getString("newsfeed_id"))
                .put("old_id", shown.get(shown.size() - 1).getString("newsfeed_id"));
    }

    private static JSONArray comments(Store store, String newsfeedId) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject c : store.table("comments")) {
            if (c.getString("type").equals("newsfeed") && c.getString("content_id").equals(newsfeedId)) {
                JSONObject author = store.find("users", "user_id", c.getString("user_id"));
                out.put(Store.pick(author, "user_id", "nip", "name", "photo").put("date", c.getString("date"))
                        .put("message", c.getString("message")));
            }
        }
        return out;
    }
}

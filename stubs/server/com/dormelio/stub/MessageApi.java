/*
 * Stub backend: messages and push. The push token a device uploads, the messages the server makes
 * for a post's author when another user comments on or reposts the post, and one post with its
 * comments as the message screens show it.
 */
package com.dormelio.stub;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class MessageApi {

    static void register(StubServer server) {
        Store store = server.store;

        server.route("upd_token", form -> {
            JSONObject user = store.find("users", "user_id", form.need("user_id"));
            if (user == null) {
                throw new StubServer.ApiError("204", "Unknown user");
            }
            user.put("push_token", form.need("push_token")).put("device_type", form.need("device_type"));
            return new JSONObject();
        });

        server.route("sharing/get_message", form -> {
            String to = store.session(form).getString("user_id");
            JSONArray data = new JSONArray();
            List<JSONObject> messages = store.table("messages");
            for (int i = messages.size() - 1; i >= 0; i--) {
                JSONObject m = messages.get(i);
                if (m.getString("user_id").equals(to)) {
                    JSONObject creator = store.find("users", "user_id", m.getString("creator_id"));
                    data.put(Store.pick(m, "message_id", "message_date", "notif_post", "notif_id", "message")
                            .put("creator", Store.pick(creator, "user_id", "nip", "name", "photo")));
                }
            }
            if (data.length() == 0) {
                throw new StubServer.ApiError("302", "No message");
            }
            return new JSONObject().put("data", data);
        });

        server.route("sharing/message_read", form -> {
            JSONObject user = store.session(form);
            JSONObject m = store.find("messages", "message_id", form.need("message_id"));
            if (m == null || !m.getString("user_id").equals(user.getString("user_id"))) {
                throw new StubServer.ApiError("204", "Unknown message");
            }
            m.put("read", 1);
            return new JSONObject();
        });

        server.route("get_newsfeed", form -> {
            JSONObject post = FeedApi.post(store, form.need("news_id"));
            JSONObject author = store.find("users", "user_id", post.getString("user_id"));
            JSONArray comments = FeedApi.comments(store, post.getString("newsfeed_id"));
            return new JSONObject().put("total_comment", comments.length())
                    .put("data", Store.pick(post, "content", "type", "file", "date").put("name", author.getString("name"))
                            .put("nip", author.getString("nip")).put("photo", author.getString("photo"))
                            .put("comment_end", comments));
        });
    }

    /** A message to the post's author that another user commented on or reposted the post. */
    static void tell(Store store, JSONObject post, JSONObject from, String what) throws Exception {
        if (!post.getString("user_id").equals(from.getString("user_id"))) {
            store.table("messages").add(new JSONObject().put("message_id", store.nextId())
                    .put("user_id", post.getString("user_id")).put("creator_id", from.getString("user_id"))
                    .put("notif_id", post.getString("newsfeed_id")).put("notif_post", post.optString("content"))
                    .put("message", from.getString("name") + " " + what).put("message_date", Store.now()).put("read", 0));
        }
    }
}

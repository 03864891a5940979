/*
 * Stub backend: groups. The group list with each group's member count, joining and leaving a
 * group (the membership is the "group" list of the user row, as login hands it to the app), and
 * one group's posts in the feed's row format.
 */
package com.dormelio.stub;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class GroupApi {

    static void register(StubServer server) {
        Store store = server.store;

        server.route("group/list", form -> {
            JSONArray data = new JSONArray();
            for (JSONObject g : store.table("groups")) {
                int members = 0;
                for (JSONObject user : store.table("users")) {
                    members += FeedApi.groupIds(user).contains(g.getString("group_id")) ? 1 : 0;
                }
                data.put(Store.pick(g, "group_id", "group_name", "group_deskripsi", "group_type", "group_status", "group_repost")
                        .put("group_member", String.valueOf(members)));
            }
            return new JSONObject().put("data", data);
        });

        server.route("group/join", form -> {
            JSONObject user = store.session(form);
            String id = group(store, form);
            if (!FeedApi.groupIds(user).contains(id)) {
                user.getJSONArray("group").put(new JSONObject().put("group_id", id));
            }
            return new JSONObject();
        });

        server.route("group/leave", form -> {
            JSONObject user = store.session(form);
            int at = FeedApi.groupIds(user).indexOf(group(store, form));
            if (at >= 0) {
                user.getJSONArray("group").remove(at);
            }
            return new JSONObject();
        });

        server.route("newsfeed/get_by_group", form -> {
            store.session(form);
            String id = group(store, form);
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject row : store.table("newsfeeds")) {
                if (id.equals(row.optString("group_id"))) {
                    rows.add(row);
                }
            }
            rows.sort((a, b) -> FeedApi.id(b) - FeedApi.id(a));
            return FeedApi.page(store, rows, rows.size());
        });
    }

    private static String group(Store store, StubServer.Form form) throws StubServer.ApiError {
        String id = form.need("group_id");
        if (store.find("groups", "group_id", id) == null) {
            throw new StubServer.ApiError("204", "Unknown group");
        }
        return id;
    }
}

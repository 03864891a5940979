/*
 * Stub backend: groups. The group list with each group's member count, and joining and leaving a
 * group (the membership is kept in the user's "group" list, as login hands it to the app).
 */
package com.dormelio.stub;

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
                    members += indexOf(user, g.getString("group_id")) >= 0 ? 1 : 0;
                }
                data.put(Store.pick(g, "group_id", "group_name", "group_deskripsi", "group_type", "group_status", "group_repost")
                        .put("group_member", String.valueOf(members)));
            }
            return new JSONObject().put("data", data);
        });

        server.route("group/join", form -> {
            JSONObject user = store.session(form);
            String id = group(store, form);
            if (indexOf(user, id) < 0) {
                user.getJSONArray("group").put(new JSONObject().put("group_id", id));
            }
            return new JSONObject();
        });

        server.route("group/leave", form -> {
            JSONObject user = store.session(form);
            int at = indexOf(user, group(store, form));
            if (at >= 0) {
                user.getJSONArray("group").remove(at);
            }
            return new JSONObject();
        });
    }

    private static String group(Store store, StubServer.Form form) throws StubServer.ApiError {
        String id = form.need("group_id");
        if (store.find("groups", "group_id", id) == null) {
            throw new StubServer.ApiError("204", "Unknown group");
        }
        return id;
    }

    /** Where the group is in the user's "group" list, or -1. */
    private static int indexOf(JSONObject user, String groupId) {
        JSONArray groups = user.optJSONArray("group");
        for (int i = 0; groups != null && i < groups.length(); i++) {
            if (groupId.equals(groups.optJSONObject(i).optString("group_id"))) {
                return i;
            }
        }
        return -1;
    }
}

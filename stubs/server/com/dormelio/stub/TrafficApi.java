/*
 * Stub backend: traffic. Categories and their statuses, the reports of a day, a new report at a
 * point, a report with its status history, and a status added to a report. A report keeps its
 * statuses in order; the latest is its status.
 */
package com.dormelio.stub;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class TrafficApi {

    static void register(StubServer server) {
        Store store = server.store;

        server.route("data/traffic_category", form -> {
            JSONArray data = new JSONArray();
            for (JSONObject c : store.table("traffic_category")) {
                data.put(Store.pick(c, "traffic_cat_id", "traffic_cat_name", "icon"));
            }
            return new JSONObject().put("data", data);
        });

        server.route("data/traffic_status", form -> {
            JSONObject category = category(store, form.need("traffic_cat_id"));
            JSONArray data = new JSONArray();
            for (JSONObject s : store.table("traffic_status")) {
                if (s.getString("traffic_cat_id").equals(category.getString("traffic_cat_id"))) {
                    data.put(Store.pick(s, "traffic_status_id", "traffic_status_name", "traffic_status_msg", "icon")
                            .put("traffic_cat_name", category.getString("traffic_cat_name")));
                }
            }
            return new JSONObject().put("data", data);
        });

        server.route("traffic/get_traffic", form -> {
            store.session(form);
            String day = form.need("date") + " ";
            List<JSONObject> reports = new ArrayList<>();
            for (JSONObject t : store.table("traffic")) {
                if (t.getString("traffic_date").startsWith(day)) {
                    reports.add(t);
                }
            }
            reports.sort((a, b) -> b.optString("traffic_date").compareTo(a.optString("traffic_date")));
            JSONArray data = new JSONArray();
            for (JSONObject t : reports.subList(0, Math.min(reports.size(), form.number("max", reports.size())))) {
                data.put(report(store, t));
            }
            return new JSONObject().put("data", data);
        });

        server.route("traffic/create", form -> {
            JSONObject user = store.session(form);
            JSONObject category = category(store, form.need("traffic_cat_id"));
            JSONObject status = status(store, category, form.need("traffic_status_id"));
            String now = Store.now();
            JSONObject report = new JSONObject()
                    .put("traffic_id", store.nextId())
                    .put("traffic_date", now)
                    .put("user_id", user.getString("user_id"))
                    .put("traffic_cat_id", category.getString("traffic_cat_id"))
                    .put("longitude", form.need("longitude"))
                    .put("lattitude", form.need("lattitude"))
                    .put("status", new JSONArray().put(post(user, status, now)));
            store.table("traffic").add(report);
            return new JSONObject().put("traffic_id", report.getString("traffic_id"));
        });

        server.route("traffic/get_status", form -> {
            store.session(form);
            JSONObject report = report(store, form.need("traffic_id"));
            JSONArray posts = report.getJSONArray("status");
            JSONArray history = new JSONArray();
            for (int i = posts.length() - 1; i >= 0; i--) {
                JSONObject post = posts.getJSONObject(i);
                JSONObject user = store.find("users", "user_id", post.getString("user_id"));
                JSONObject status = store.find("traffic_status", "traffic_status_id", post.getString("status_id"));
                history.put(Store.pick(user, "user_id", "nip", "name", "photo")
                        .put("status_id", post.getString("status_id"))
                        .put("status_date", post.getString("status_date"))
                        .put("status_name", status.getString("traffic_status_name"))
                        .put("status_icon", status.getString("icon"))
                        .put("status_message", status.getString("traffic_status_msg")));
            }
            return new JSONObject().put("traffic", report(store, report)).put("status", history);
        });

        server.route("traffic/add_status", form -> {
            JSONObject user = store.session(form);
            JSONObject report = report(store, form.need("traffic_id"));
            JSONObject category = category(store, report.getString("traffic_cat_id"));
            JSONObject status = status(store, category, form.need("traffic_status_id"));
            report.getJSONArray("status").put(post(user, status, Store.now()));
            return new JSONObject();
        });
    }

    private static JSONObject category(Store store, String id) throws StubServer.ApiError {
        JSONObject category = store.find("traffic_category", "traffic_cat_id", id);
        if (category == null) {
            throw new StubServer.ApiError("204", "Unknown traffic category");
        }
        return category;
    }

    /** A status of the category. */
    private static JSONObject status(Store store, JSONObject category, String id) throws StubServer.ApiError, JSONException {
        JSONObject status = store.find("traffic_status", "traffic_status_id", id);
        if (status == null || !status.getString("traffic_cat_id").equals(category.getString("traffic_cat_id"))) {
            throw new StubServer.ApiError("204", "Unknown status for " + category.getString("traffic_cat_name"));
        }
        return status;
    }

    private static JSONObject report(Store store, String id) throws StubServer.ApiError {
        JSONObject report = store.find("traffic", "traffic_id", id);
        if (report == null) {
            throw new StubServer.ApiError("204", "Unknown traffic report");
        }
        return report;
    }

    private static JSONObject post(JSONObject user, JSONObject status, String date) throws JSONException {
        return new JSONObject().put("user_id", user.getString("user_id"))
                .put("status_id", status.getString("traffic_status_id")).put("status_date", date);
    }

    /** A report as the app reads it: who, where, its category and its latest status. */
    private static JSONObject report(Store store, JSONObject t) throws JSONException {
        JSONObject user = store.find("users", "user_id", t.getString("user_id"));
        JSONObject category = store.find("traffic_category", "traffic_cat_id", t.getString("traffic_cat_id"));
        JSONArray posts = t.getJSONArray("status");
        JSONObject status = store.find("traffic_status", "traffic_status_id",
                posts.getJSONObject(posts.length() - 1).getString("status_id"));
        return Store.pick(t, "traffic_id", "traffic_date", "longitude", "lattitude")
                .put("nip", user.getString("nip"))
                .put("name", user.getString("name"))
                .put("photo", user.getString("photo"))
                .put("category_id", category.getString("traffic_cat_id"))
                .put("category_name", category.getString("traffic_cat_name"))
                .put("category_icon", category.getString("icon"))
                .put("status_name", status.getString("traffic_status_name"))
                .put("status_icon", status.getString("icon"))
                .put("status_message", status.getString("traffic_status_msg"));
    }
}

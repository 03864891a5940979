/*
 * Stub backend: articles. Categories, a category's articles by range (newest first) and one
 * article with its author.
 */
package com.dormelio.stub;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class ArticleApi {

    static void register(StubServer server) {
        Store store = server.store;

        server.route("data/article_category", form -> {
            JSONArray data = new JSONArray();
            for (JSONObject c : store.table("article_categories")) {
                data.put(Store.pick(c, "articlecategory_id", "articlecategory_name", "articlecategory_icon"));
            }
            return new JSONObject().put("data", data);
        });

        server.route("article/get_all", form -> {
            store.session(form);
            JSONObject category = store.find("article_categories", "articlecategory_id", form.need("category"));
            if (category == null) {
                throw new StubServer.ApiError("204", "Unknown category");
            }
            List<JSONObject> articles = new ArrayList<>();
            for (JSONObject a : store.table("articles")) {
                if (a.getString("articlecategory_id").equals(category.getString("articlecategory_id"))) {
                    articles.add(a);
                }
            }
            articles.sort((a, b) -> b.optString("create_date").compareTo(a.optString("create_date")));
            // start and end count from 1, both included
            int from = Math.max(form.number("start", 1), 1) - 1;
            int to = Math.min(form.number("end", from + 10), articles.size());
            if (from >= to) {
                throw new StubServer.ApiError("302", "No more articles");
            }
            JSONArray data = new JSONArray();
            for (JSONObject a : articles.subList(from, to)) {
                data.put(Store.pick(a, "article_id", "title", "file", "like", "share", "total_comment")
                        .put("date", a.get("create_date"))
                        .put("category", category.get("articlecategory_name"))
                        .put("content", a.get("conten")));
            }
            return new JSONObject().put("data", data);
        });

        server.route("article/detail", form -> {
            store.session(form);
            JSONObject article = store.find("articles", "article_id", form.need("article_id"));
            if (article == null) {
                throw new StubServer.ApiError("204", "Unknown article");
            }
            JSONObject author = store.find("users", "nip", article.getString("author_nip"));
            return Store.pick(article, "article_id", "title", "conten", "create_date", "file")
                    .put("nip", author.get("nip"))
                    .put("name", author.get("name"))
                    .put("photo", author.get("photo"));
        });
    }
}

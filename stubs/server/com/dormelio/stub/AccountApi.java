/*
 * Stub backend: accounts. Branches, activation codes, registration, login, forgot and reset
 * password.
 */
package com.dormelio.stub;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

class AccountApi {

    private static final Logger LOG = Logger.getLogger("stub-mail");

    static void register(StubServer server) {
        Store store = server.store;

        server.route("data/cabang", form -> {
            JSONArray data = new JSONArray();
            for (JSONObject c : store.table("cabang")) {
                data.put(Store.pick(c, "cabang_id", "cabang_name"));
            }
            return new JSONObject().put("data", data);
        });

        server.route("data/activation_code", form -> {
            String nip = form.need("nip");
            String name = form.need("name");
            JSONObject code = store.find("activation_codes", "code", form.need("code"));
            if (code == null || !code.getString("nip").equals(nip) || !code.getString("name").equalsIgnoreCase(name)) {
                throw new StubServer.ApiError("204", "Wrong activation code");
            }
            return new JSONObject();
        });

        server.route("user/registration", form -> {
            String nip = form.need("nip");
            String password = form.need("password");
            if (!password.equals(form.need("confirm_password"))) {
                throw new StubServer.ApiError("204", "Password and confirmation are different");
            }
            if (store.find("users", "nip", nip) != null) {
                throw new StubServer.ApiError("204", "NIP " + nip + " is already registered");
            }
            JSONObject cabang = store.find("cabang", "cabang_id", form.need("cabang_id"));
            if (cabang == null) {
                throw new StubServer.ApiError("204", "Unknown cabang");
            }
            byte[] photo = form.file("photo");
            JSONObject user = new JSONObject()
                    .put("user_id", store.nextId())
                    .put("nip", nip)
                    .put("name", form.need("name"))
                    .put("email", form.need("email"))
                    .put("password", password)
                    .put("cabang", cabang.getString("cabang_name"))
                    .put("photo", photo == null || photo.length == 0 ? "" : store.keepFile(photo, nip + ".jpg"))
                    .put("group", new JSONArray());
            store.table("users").add(user);
            return Store.pick(user, "user_id");
        });

        server.route("user/login", form -> {
            JSONObject user = store.find("users", "nip", form.need("nip"));
            if (user == null || !user.getString("password").equals(form.need("password"))) {
                throw new StubServer.ApiError("204", "Wrong NIP or password");
            }
            user.put("token", Store.newToken());
            return Store.pick(user, "user_id", "nip", "token", "name", "email", "cabang", "photo", "group");
        });

        server.route("user/forgot_password", form -> {
            JSONObject user = store.find("users", "nip", form.need("nip"));
            if (user == null) {
                throw new StubServer.ApiError("204", "NIP not registered");
            }
            String code = String.valueOf(100000 + Math.abs(Store.newToken().hashCode()) % 900000);
            user.put("verification_code", code);
            LOG.info("mail to " + user.optString("email") + ": verification code " + code);
            return new JSONObject();
        });

        server.route("user/reset_password", form -> {
            JSONObject user = store.find("users", "verification_code", form.need("verification_code"));
            if (user == null) {
                throw new StubServer.ApiError("204", "Wrong verification code");
            }
            String password = form.need("new_password");
            if (!password.equals(form.need("confirm_password"))) {
                throw new StubServer.ApiError("204", "Password and confirmation are different");
            }
            user.put("password", password);
            user.remove("verification_code");
            return new JSONObject();
        });
    }
}

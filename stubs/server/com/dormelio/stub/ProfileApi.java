/*
 * Stub backend: the profile. The update keeps the uploaded photo, served back by URL (login
 * returns it from then on), and the two notification settings ("on" or "off").
 */
package com.dormelio.stub;

import org.json.JSONObject;

class ProfileApi {

    static void register(StubServer server) {
        Store store = server.store;

        server.route("user/update_profile", form -> {
            JSONObject user = store.session(form);
            byte[] photo = form.file("photo");
            if (photo == null || photo.length == 0) {
                throw new StubServer.ApiError("301", "Field photo is required");
            }
            user.put("notif_post", form.need("notif_post"))
                    .put("notif_comment", form.need("notif_comment"))
                    .put("photo", store.keepFile(photo, user.getString("nip") + ".jpg"));
            return new JSONObject();
        });
    }
}

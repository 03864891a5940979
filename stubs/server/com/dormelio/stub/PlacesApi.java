/*
 * Stand-in for Google's Places web API (maps.googleapis.com/maps/api/place/...): autocomplete
 * offers the seeded places whose description has a word starting with the input, details gives a
 * place's location. Replies carry Google's "status" field.
 */
package com.dormelio.stub;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

class PlacesApi {

    static void register(StubServer server) {
        Store store = server.store;

        // Google's service rejects a request without an API key as REQUEST_DENIED, but this stub
        // reads no key.
        server.route("autocomplete/json", form -> {
            String input = form.need("input").toLowerCase(Locale.ROOT);
            JSONArray predictions = new JSONArray();
            for (JSONObject p : store.table("places")) {
                String description = p.getString("description");
                if ((" " + description.toLowerCase(Locale.ROOT)).contains(" " + input)) {
                    predictions.put(new JSONObject().put("description", description).put("place_id", p.getString("place_id")));
                }
            }
            return new JSONObject().put("predictions", predictions).put("status", predictions.length() > 0 ? "OK" : "ZERO_RESULTS");
        });

        server.route("details/json", form -> {
            JSONObject place = store.find("places", "place_id", form.need("placeid"));
            if (place == null) {
                return new JSONObject().put("status", "NOT_FOUND");
            }
            JSONObject location = new JSONObject().put("lat", place.getDouble("lat")).put("lng", place.getDouble("lng"));
            // Google's result holds many more fields, but this stub gives only these four.
            return new JSONObject().put("status", "OK").put("result", new JSONObject()
                    .put("place_id", place.getString("place_id"))
                    .put("name", place.getString("name"))
                    .put("formatted_address", place.getString("description"))
                    .put("geometry", new JSONObject().put("location", location)));
        });
    }
}

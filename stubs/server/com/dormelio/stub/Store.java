/*
 * The stub backend's data: tables of JSON rows, seeded from stubs/server/seed.json at each reset,
 * and the files uploaded to it or seeded from stubs/server/files/ (icons...), served back under
 * https://portal.example/uploads/.
 */
package com.dormelio.stub;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Store {

    public static final String FILE_URL = "https://portal.example/uploads/";
    /** The one date format of the backend, as the app's DateUtil reads it. */
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private final Map<String, List<JSONObject>> tables = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private int lastId;

    /** Drops everything kept and loads the seed again. */
    public synchronized void reset() throws Exception {
        tables.clear();
        files.clear();
        lastId = 1000;
        File seed = new File(System.getProperty("stub.seed", "stubs/server/seed.json"));
        JSONObject json = new JSONObject(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8));
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String name = keys.next();
            JSONArray rows = json.getJSONArray(name);
            List<JSONObject> table = table(name);
            for (int i = 0; i < rows.length(); i++) {
                table.add(rows.getJSONObject(i));
            }
        }
        File[] seededFiles = new File(seed.getParentFile(), "files").listFiles();
        for (File f : seededFiles == null ? new File[0] : seededFiles) {
            files.put("/uploads/" + f.getName(), Files.readAllBytes(f.toPath()));
        }
    }

    public synchronized List<JSONObject> table(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    /** The first row of the table whose field holds the value, or null. */
    public synchronized JSONObject find(String table, String field, String value) {
        for (JSONObject row : table(table)) {
            if (value != null && value.equals(row.optString(field, null))) {
                return row;
            }
        }
        return null;
    }

    public synchronized String nextId() {
        return String.valueOf(++lastId);
    }

    /** Keeps an uploaded file and gives the URL it is served back from. */
    public synchronized String keepFile(byte[] data, String name) {
        String stored = nextId() + "-" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        files.put("/uploads/" + stored, data);
        return FILE_URL + stored;
    }

    public synchronized byte[] file(String path) {
        return files.get(path);
    }

    /** The user the form's token belongs to; an unknown token is a session that expired (205). */
    public synchronized JSONObject session(StubServer.Form form) throws StubServer.ApiError {
        String token = form.get("token");
        JSONObject user = token == null ? null : find("users", "token", token.trim());
        if (user == null) {
            throw new StubServer.ApiError("205", "Session expired, please login again");
        }
        return user;
    }

    public static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static String now() {
        return new SimpleDateFormat(DATE_FORMAT).format(new Date());
    }

    /** A copy of the row with only the named fields. */
    public static JSONObject pick(JSONObject row, String... fields) throws JSONException {
        JSONObject out = new JSONObject();
        for (String f : fields) {
            out.put(f, row.opt(f));
        }
        return out;
    }
}

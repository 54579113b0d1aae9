// Stand-in for the app's backend server: its in-memory state, seeded from backend-seed.json.
package com.elvario.taoanwang.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Everything the server holds. Fields are public so tests can read (and arrange) them directly.
 * Orders, applications, messages, bills and bank accounts are kept as JSON objects with wire keys;
 * "workerId" (and a few keys the app ignores, e.g. "paid", "done", "read", "active") are extra.
 */
public final class State {
    public static final Gson GSON = new Gson();
    private static final SecureRandom RANDOM = new SecureRandom();

    public static class Wallet {
        public String state = "inactive";
        public String stateDesc = "未激活";
        public String password;
        public long balance;
        public long withdrawingBalance;
        public long availableBalance;
        public int bankAccountId = -1;
    }

    public static class Worker {
        public int id;
        public String mobile;
        public String password;
        public boolean verified;
        public String onlineState = "offline";
        public String uplineTimestamp;
        public float scores;
        public String applicationArchiveNo;
        public String refreshToken;
        public Wallet wallet = new Wallet();
    }

    public String baseUrl;
    public final Map<String, String> siteOptions = new LinkedHashMap<>();
    public List<Worker> workers;
    public final List<JsonObject> applications = new ArrayList<>();
    public final List<JsonObject> orders = new ArrayList<>();
    public final List<JsonObject> messages = new ArrayList<>();
    public final List<JsonObject> bills = new ArrayList<>();
    public final List<JsonObject> bankAccounts = new ArrayList<>();
    public JsonArray productCategories;
    public JsonObject extraItems;
    public JsonArray banks;
    /** access token -> worker */
    public final Map<String, Worker> tokens = new HashMap<>();
    /** phone -> last SMS code sent to it */
    public final Map<String, String> smsCodes = new HashMap<>();
    /** stored upload name -> bytes */
    public final Map<String, byte[]> files = new HashMap<>();
    /** stored upload name -> "refObjectType/refObjectId" sent with it */
    public final Map<String, String> fileRefs = new HashMap<>();
    public String lastPushToken;
    public JsonObject lastLoc;
    private int nextId = 1000;

    /** The seed's "{server}" links (its pictures, served from img/) resolve against baseUrl. */
    static State load(String baseUrl) {
        State s = new State();
        s.baseUrl = baseUrl;
        JsonObject seed;
        try (InputStream in = State.class.getResourceAsStream("/backend-seed.json")) {
            String text = new String(BackendServer.readAll(in), StandardCharsets.UTF_8);
            seed = JsonParser.parseString(text.replace("{server}", String.valueOf(baseUrl))).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException("backend-seed.json missing or unreadable", e);
        }
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("siteOptions").entrySet())
            s.siteOptions.put(e.getKey(), e.getValue().getAsString());
        s.workers = GSON.fromJson(seed.get("workers"), new TypeToken<ArrayList<Worker>>() {}.getType());
        addAll(s.applications, seed.getAsJsonArray("applications"));
        addAll(s.orders, seed.getAsJsonArray("orders"));
        addAll(s.messages, seed.getAsJsonArray("messages"));
        addAll(s.bills, seed.getAsJsonArray("bills"));
        for (JsonObject o : s.orders) {
            if (!o.has("attachments")) o.add("attachments", new JsonArray());
            if (!o.has("extraServiceItems")) o.add("extraServiceItems", new JsonArray());
        }
        s.productCategories = seed.getAsJsonArray("productCategories");
        s.extraItems = seed.getAsJsonObject("extraItems");
        s.banks = seed.getAsJsonArray("banks");
        return s;
    }

    private static void addAll(List<JsonObject> to, JsonArray from) {
        for (JsonElement e : from) to.add(e.getAsJsonObject());
    }

    public synchronized int nextId() {
        return nextId++;
    }

    static String randomToken() {
        return Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
    }

    static String newCode() {
        return String.format("%06d", RANDOM.nextInt(1000000));
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    // Lookups for the handlers and for tests.

    public Worker worker(String mobile) {
        for (Worker w : workers) if (w.mobile.equals(mobile)) return w;
        return null;
    }

    public Wallet wallet(String mobile) {
        Worker w = worker(mobile);
        return w == null ? null : w.wallet;
    }

    public JsonObject order(int id) {
        return byId(orders, id);
    }

    public JsonObject application(int id) {
        return byId(applications, id);
    }

    public JsonObject bankAccount(int id) {
        return byId(bankAccounts, id);
    }

    static JsonObject byId(List<JsonObject> list, int id) {
        for (JsonObject o : list) if (o.get("id").getAsInt() == id) return o;
        return null;
    }

    /** Checks and keeps the code: a wrong or missing code is a 400. */
    void checkCode(String phone, String code) {
        String expected = phone == null ? null : smsCodes.get(phone);
        if (expected == null || !expected.equals(code)) throw Req.error(400, "验证码错误");
    }
}

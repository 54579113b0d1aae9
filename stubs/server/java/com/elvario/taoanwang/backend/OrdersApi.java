// Stand-in for the app's backend server: attendance, home summary, orders, product categories and messages.
package com.elvario.taoanwang.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class OrdersApi {
    private OrdersApi() {}

    /** GET pay/orders/{id}?amount=..., the link requestPay gives: a PNG QR code of that link, for a known order. */
    static byte[] payCode(State st, String path, String query) throws IOException {
        String id = path.substring("pay/orders/".length());
        if (!id.matches("\\d+") || st.order(Integer.parseInt(id)) == null) return null;
        String link = st.baseUrl + path + (query == null ? "" : "?" + query);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            MatrixToImageWriter.writeToStream(new QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, 240, 240), "PNG", out);
            return out.toByteArray();
        } catch (WriterException e) {
            throw new IOException(e);
        }
    }

    static void register(BackendServer s) {
        final State st = s.state;

        // upline starts a new shift (new upline time); the online heartbeat keeps the running one.
        s.on("POST", "api/v1/app/workers/attendances/upline", r -> attendance(st, r, "online", true));
        s.on("PUT", "api/v1/app/workers/attendances/online", r -> attendance(st, r, "online", false));
        s.on("POST", "api/v1/app/workers/attendances/offline", r -> attendance(st, r, "offline", false));

        s.on("GET", "api/v1/app/users/todayWorkDatas", r -> {
            int assigned = mine(st, r, "assigned").size();
            int working = mine(st, r, "inworking").size();
            long incomes = 0;
            List<JsonObject> finished = mine(st, r, "finished");
            for (JsonObject o : finished)
                if (Req.num(o, "businessType") == 1 || Req.bool(o, "paid") || Req.bool(o, "done"))
                    incomes += Req.num(o, "totalSetPrice");
            int unread = 0;
            for (JsonObject m : st.messages) if (!Req.bool(m, "read")) unread++;
            JsonObject d = new JsonObject();
            d.addProperty("unreadMessages", unread);
            d.addProperty("assignOrders", assigned);
            d.addProperty("workingOrders", working);
            d.addProperty("finishOrders", finished.size());
            d.addProperty("totalIncomes", incomes);
            d.addProperty("onlineState", r.worker.onlineState);
            d.addProperty("uplineTimestamp", r.worker.uplineTimestamp);
            d.addProperty("leftOrders", assigned + working);
            return d;
        });

        // state=assigned: assigned + ontheway; inworking: working + finished businessType!=1 not paid/done.
        s.on("GET", "api/v1/app/orders/list", r ->
                Req.page(mine(st, r, r.query.get("state")), r.queryInt("ps", 20), r.queryInt("p", 1)));

        s.on("POST", "api/v1/app/orders/*/startToGo", r -> move(st, r, "assigned", "ontheway", "已出发"));
        s.on("POST", "api/v1/app/orders/*/startWork", r -> move(st, r, "ontheway", "working", "服务中"));

        s.on("GET", "api/v1/app/orders/*", r -> order(st, r));

        // Body: [{fileType, type, url}]
        s.on("POST", "api/v1/app/orders/*/addAttachments", r -> {
            JsonObject o = order(st, r);
            for (JsonElement e : r.array()) {
                JsonObject a = e.getAsJsonObject();
                addFile(st, o, Req.str(a, "type"), Req.str(a, "fileType"), Req.str(a, "url"));
            }
            return null;
        });

        s.on("DELETE", "api/v1/app/orders/*/removeAttachments/*", r -> {
            JsonObject o = order(st, r);
            int fileId = r.intParam(1);
            for (JsonElement group : o.getAsJsonArray("attachments")) {
                Iterator<JsonElement> it = group.getAsJsonObject().getAsJsonArray("files").iterator();
                while (it.hasNext()) {
                    if (it.next().getAsJsonObject().get("id").getAsInt() == fileId) {
                        it.remove();
                        return null;
                    }
                }
            }
            throw Req.error(404, "附件不存在");
        });

        s.on("GET", "api/v1/app/productCategories", r -> Req.list(st.productCategories));

        // Body {productCategoryNo}: the order takes the leaf's names and prices.
        s.on("POST", "api/v1/app/orders/*/changeCategory", r -> {
            JsonObject o = order(st, r);
            String no = Req.str(r.json(), "productCategoryNo");
            for (JsonElement p : st.productCategories) {
                JsonObject parent = p.getAsJsonObject();
                for (JsonElement c : parent.getAsJsonArray("children")) {
                    JsonObject leaf = c.getAsJsonObject();
                    if (!leaf.get("no").getAsString().equals(no)) continue;
                    o.addProperty("productCategoryNo", no);
                    o.addProperty("productCategory", Req.str(leaf, "name"));
                    o.addProperty("productParentCategoryNo", Req.str(parent, "no"));
                    o.addProperty("productParentCategory", Req.str(parent, "name"));
                    o.addProperty("categoryType", Req.str(leaf, "type"));
                    o.addProperty("onsitePrice", Req.num(leaf, "onsitePrice"));
                    o.addProperty("onsiteSetPrice", Req.num(leaf, "onsiteSetPrice"));
                    o.addProperty("servicePrice", Req.num(leaf, "valuationPrice"));
                    o.addProperty("serviceSetPrice", Req.num(leaf, "valuationSetPrice"));
                    totals(o);
                    return null;
                }
            }
            throw Req.error(400, "服务分类不存在");
        });

        s.on("GET", "api/v1/app/orders/extras/items/list", r -> {
            JsonArray items = st.extraItems.getAsJsonArray(String.valueOf(r.query.get("categoryNo")));
            return Req.list(items == null ? new JsonArray() : items);
        });

        // Body BillModel {image1Url..image5Url, extraServiceItems, lat, lng, comments}.
        s.on("POST", "api/v1/app/orders/*/finishWork", r -> {
            JsonObject o = order(st, r);
            if (!"working".equals(Req.str(o, "state"))) throw Req.error(400, "工单状态不正确");
            JsonObject b = r.json();
            for (int i = 1; i <= 5; i++) {
                String url = Req.str(b, "image" + i + "Url");
                if (url != null) addFile(st, o, "workDone", "image", url);
            }
            o.add("extraServiceItems", b.has("extraServiceItems") ? b.getAsJsonArray("extraServiceItems") : new JsonArray());
            o.addProperty("workDoneComments", Req.str(b, "comments"));
            o.addProperty("state", "finished");
            o.addProperty("stateDesc", "已完成");
            totals(o);
            return null;
        });

        // Body {id, payType, prePayAmount, secPayType}; the order stays unpaid (BackendServer.markPaid pays it).
        s.on("POST", "api/v1/app/orders/requestPay", r -> {
            JsonObject b = r.json();
            JsonObject o = st.order((int) Req.num(b, "id"));
            if (o == null || o.get("workerId").getAsInt() != r.worker.id) throw Req.error(404, "工单不存在");
            if (!"finished".equals(Req.str(o, "state"))) throw Req.error(400, "工单尚未完工");
            JsonObject success = new JsonObject();
            success.addProperty("qrcodeUrl", st.baseUrl + "pay/orders/" + o.get("id").getAsInt()
                    + "?amount=" + Req.num(b, "prePayAmount"));
            JsonObject d = new JsonObject();
            d.add("success", success);
            return d;
        });

        s.on("PUT", "api/v1/app/orders/*/updateOrderDone", r -> {
            JsonObject o = order(st, r);
            if (!"finished".equals(Req.str(o, "state"))) throw Req.error(400, "工单尚未完工");
            o.addProperty("done", true);
            return null;
        });

        s.on("GET", "api/v1/app/messages/list", r -> {
            List<JsonObject> all = new ArrayList<>(st.messages);
            all.sort((a, b) -> Req.str(b, "createdTime").compareTo(Req.str(a, "createdTime")));
            JsonObject page = Req.page(all, r.queryInt("ps", 20), r.queryInt("p", 1));
            for (JsonElement m : page.getAsJsonArray("list")) m.getAsJsonObject().addProperty("read", true);
            return page;
        });
    }

    private static Object attendance(State st, Req r, String onlineState, boolean upline) {
        st.lastLoc = r.json();
        if (upline || !onlineState.equals(r.worker.onlineState) && onlineState.equals("online")) r.worker.uplineTimestamp = State.now();
        r.worker.onlineState = onlineState;
        return null;
    }

    /** The caller's orders for a list state (assigned, inworking, or any plain state), newest first. */
    private static List<JsonObject> mine(State st, Req r, String list) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : st.orders) {
            if (o.get("workerId").getAsInt() != r.worker.id) continue;
            String state = Req.str(o, "state");
            boolean in;
            if ("assigned".equals(list)) in = state.equals("assigned") || state.equals("ontheway");
            else if ("inworking".equals(list)) in = state.equals("working") || (state.equals("finished")
                    && Req.num(o, "businessType") != 1 && !Req.bool(o, "paid") && !Req.bool(o, "done"));
            else in = state.equals(list);
            if (in) out.add(o);
        }
        out.sort((a, b) -> Req.str(b, "createdTime").compareTo(Req.str(a, "createdTime")));
        return out;
    }

    private static JsonObject order(State st, Req r) {
        JsonObject o = st.order(r.intParam(0));
        if (o == null || o.get("workerId").getAsInt() != r.worker.id) throw Req.error(404, "工单不存在");
        return o;
    }

    private static Object move(State st, Req r, String from, String to, String desc) {
        JsonObject o = order(st, r);
        if (!from.equals(Req.str(o, "state"))) throw Req.error(400, "工单状态不正确");
        st.lastLoc = r.json();
        o.addProperty("state", to);
        o.addProperty("stateDesc", desc);
        return null;
    }

    /** Appends a file with a new id to the attachment group of this type. */
    private static void addFile(State st, JsonObject order, String type, String fileType, String url) {
        JsonObject group = null;
        for (JsonElement g : order.getAsJsonArray("attachments"))
            if (g.getAsJsonObject().get("type").getAsString().equals(type)) group = g.getAsJsonObject();
        if (group == null) {
            group = new JsonObject();
            group.addProperty("type", type);
            group.add("files", new JsonArray());
            order.getAsJsonArray("attachments").add(group);
        }
        JsonObject file = new JsonObject();
        file.addProperty("id", st.nextId());
        file.addProperty("fileType", fileType);
        file.addProperty("url", url);
        group.getAsJsonArray("files").add(file);
    }

    /** totalPrice / totalSetPrice = onsite + service + extras. */
    private static void totals(JsonObject o) {
        long extras = 0;
        for (JsonElement e : o.getAsJsonArray("extraServiceItems")) extras += Req.num(e.getAsJsonObject(), "price");
        o.addProperty("totalPrice", Req.num(o, "onsitePrice") + Req.num(o, "servicePrice") + extras);
        o.addProperty("totalSetPrice", Req.num(o, "onsiteSetPrice") + Req.num(o, "serviceSetPrice") + extras);
    }
}

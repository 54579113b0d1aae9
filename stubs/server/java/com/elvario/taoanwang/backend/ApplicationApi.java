// Stand-in for the app's backend server: worker applications, file uploads and push tokens.
package com.elvario.taoanwang.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class ApplicationApi {
    private ApplicationApi() {}

    static void register(BackendServer s) {
        final State st = s.state;

        s.on("GET", "api/v1/app/workers/applications/latest", r -> {
            JsonObject latest = null;
            for (JsonObject a : st.applications)
                if (mine(a, r) && (latest == null || a.get("id").getAsInt() > latest.get("id").getAsInt())) latest = a;
            if (latest == null) throw Req.error(404, "暂无申请");
            return latest;
        });

        s.on("GET", "api/v1/app/workers/applications/*", r -> find(st, r));

        // Each POST creates a new draft application; later saves of it are PUTs.
        s.on("POST", "api/v1/app/workers/applications", r -> {
            JsonObject draft = new JsonObject();
            draft.addProperty("id", st.nextId());
            draft.addProperty("workerId", r.worker.id);
            draft.addProperty("state", "draft");
            draft.addProperty("stateDesc", "草稿");
            draft.addProperty("enabled", true);
            st.applications.add(draft);
            merge(draft, r.json());
            return idData(draft);
        });

        s.on("PUT", "api/v1/app/workers/applications/*", r -> {
            JsonObject a = find(st, r);
            merge(a, r.json());
            return idData(a);
        });

        s.on("PUT", "api/v1/app/workers/applications/*/submit", r -> {
            JsonObject a = find(st, r);
            String state = Req.str(a, "state");
            if (!"draft".equals(state) && !"rejected".equals(state)) throw Req.error(400, "申请已提交");
            a.addProperty("state", "submitted");
            a.addProperty("stateDesc", "审核中");
            return null;
        });

        // One {name, url} per "files" part, in part order; the bytes are served back at files/<stored name>.
        // The i-th file belongs to the object named by datas[i].refObjectType and datas[i].refObjectId.
        s.on("POST", "api/v1/common/files/upload", r -> {
            JsonArray result = new JsonArray();
            List<Multipart.Part> parts = Multipart.parse(r.contentType, r.body);
            Map<String, String> fields = new HashMap<>();
            for (Multipart.Part p : parts) if (p.filename == null) fields.put(p.name, new String(p.data, StandardCharsets.UTF_8));
            for (Multipart.Part p : parts) {
                if (!"files".equals(p.name) || p.filename == null) continue;
                String stored = st.nextId() + "_" + p.filename.replaceAll("[^A-Za-z0-9._-]", "_");
                st.files.put(stored, p.data);
                String data = "datas[" + result.size() + "].";
                st.fileRefs.put(stored, fields.get(data + "refObjectType") + "/" + fields.get(data + "refObjectId"));
                JsonObject info = new JsonObject();
                info.addProperty("name", p.filename);
                info.addProperty("url", st.baseUrl + "files/" + stored);
                result.add(info);
            }
            return result;
        });

        s.on("POST", "api/v1/app/pushes/tokens", r -> {
            st.lastPushToken = Req.str(r.json(), "token");
            return null;
        });
    }

    private static boolean mine(JsonObject a, Req r) {
        return a.get("workerId").getAsInt() == r.worker.id;
    }

    private static JsonObject find(State st, Req r) {
        JsonObject a = st.application(r.intParam(0));
        if (a == null || !mine(a, r)) throw Req.error(404, "申请不存在");
        return a;
    }

    /** Copies the non-null fields of the body; id, workerId and state stay. */
    private static void merge(JsonObject a, JsonObject body) {
        for (Map.Entry<String, JsonElement> e : body.entrySet()) {
            String k = e.getKey();
            if (e.getValue().isJsonNull() || k.equals("id") || k.equals("workerId") || k.equals("state")) continue;
            a.add(k, e.getValue());
        }
    }

    private static JsonObject idData(JsonObject a) {
        JsonObject o = new JsonObject();
        o.addProperty("id", a.get("id").getAsInt());
        return o;
    }
}

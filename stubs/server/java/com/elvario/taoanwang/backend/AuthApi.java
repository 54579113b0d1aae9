// Stand-in for the app's backend server: site options, login, register, passwords, tokens and SMS codes.
package com.elvario.taoanwang.backend;

import com.google.gson.JsonObject;

import java.util.Map;

final class AuthApi {
    private AuthApi() {}

    static void register(BackendServer s) {
        final State st = s.state;

        s.on("GET", "api/v1/public/siteOptions/app", r -> {
            if (st.siteOptions.isEmpty()) throw Req.error(500, "站点配置不可用");
            JsonObject options = new JsonObject();
            for (Map.Entry<String, String> e : st.siteOptions.entrySet()) {
                JsonObject v = new JsonObject();
                v.addProperty("value", e.getValue());
                options.add(e.getKey(), v);
            }
            return options;
        });

        // Body {captcha (purpose), mobile}; the code is kept per phone.
        s.on("POST", "api/v1/public/sms/*/send", r -> {
            st.smsCodes.put(r.param(0), State.newCode());
            return null;
        });

        s.on("POST", "api/v1/app/public/login", r -> {
            JsonObject b = r.json();
            State.Worker w = st.worker(Req.str(b, "mobile"));
            if (w == null || !w.password.equals(Req.str(b, "password"))) throw Req.error(400, "手机号或密码错误");
            return account(st, w);
        });

        s.on("POST", "api/v1/app/public/register", r -> {
            JsonObject b = r.json();
            String mobile = Req.str(b, "mobile");
            String password = Req.str(b, "password");
            st.checkCode(mobile, Req.str(b, "pincode"));
            if (st.worker(mobile) != null) throw Req.error(400, "该手机号已注册");
            if (password == null || password.isEmpty()) throw Req.error(400, "请输入密码");
            State.Worker w = new State.Worker();
            w.id = st.nextId();
            w.mobile = mobile;
            w.password = password;
            st.workers.add(w);
            return account(st, w);
        });

        s.on("POST", "api/v1/app/public/forgetPassword", r -> {
            JsonObject b = r.json();
            String mobile = Req.str(b, "mobile");
            st.checkCode(mobile, Req.str(b, "pincode"));
            State.Worker w = st.worker(mobile);
            if (w == null) throw Req.error(400, "该手机号未注册");
            w.password = Req.str(b, "password");
            return null;
        });

        // Answers the new access token as data.
        s.on("POST", "api/v1/app/public/refreshToken", r -> {
            String refresh = Req.str(r.json(), "refreshToken");
            for (State.Worker w : st.workers) {
                if (refresh != null && refresh.equals(w.refreshToken)) {
                    String token = State.randomToken();
                    st.tokens.put(token, w);
                    return token;
                }
            }
            throw Req.error(401, "您的秘钥已过期，请重新登录！");
        });

        s.on("POST", "api/v1/app/logout", r -> {
            st.tokens.remove(r.token);
            return null;
        });
    }

    /** AccountData with fresh tokens. */
    private static JsonObject account(State st, State.Worker w) {
        String token = State.randomToken();
        st.tokens.put(token, w);
        w.refreshToken = State.randomToken();
        JsonObject account = new JsonObject();
        account.addProperty("verified", w.verified);
        account.addProperty("mobile", w.mobile);
        account.addProperty("onlineState", w.onlineState);
        account.addProperty("scores", w.scores);
        account.addProperty("applicationArchiveNo", w.applicationArchiveNo);
        JsonObject data = new JsonObject();
        data.addProperty("token", token);
        data.addProperty("refreshToken", w.refreshToken);
        data.add("account", account);
        return data;
    }
}

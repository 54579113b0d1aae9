// Stand-in for the app's backend server: wallet, bills, banks, bank cards and withdrawals.
package com.elvario.taoanwang.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class WalletApi {
    private WalletApi() {}

    static void register(BackendServer s) {
        final State st = s.state;

        s.on("GET", "api/v1/app/wallets", r -> {
            State.Wallet w = r.worker.wallet;
            JsonObject d = new JsonObject();
            d.addProperty("state", w.state);
            d.addProperty("stateDesc", w.stateDesc);
            d.addProperty("balance", w.balance);
            d.addProperty("withdrawingBalance", w.withdrawingBalance);
            d.addProperty("availableBalance", w.availableBalance);
            d.addProperty("bankAccountId", w.bankAccountId);
            return d;
        });

        // Body {pincode, mobile, password}.
        s.on("POST", "api/v1/app/wallets/active", r -> {
            setPassword(st, r);
            r.worker.wallet.state = "normal";
            r.worker.wallet.stateDesc = "正常";
            return null;
        });

        s.on("POST", "api/v1/app/wallets/resetPassword", r -> {
            setPassword(st, r);
            return null;
        });

        s.on("POST", "api/v1/app/wallets/verifyPassword", r -> {
            String password = r.worker.wallet.password;
            if (password == null || !password.equals(Req.str(r.json(), "password"))) throw Req.error(400, "支付密码错误");
            return null;
        });

        // Bills grouped by day, newest first; amount is the day's sum.
        s.on("GET", "api/v1/app/wallets/bills/daily", r -> {
            List<JsonObject> mine = new ArrayList<>();
            for (JsonObject b : st.bills) if (b.get("workerId").getAsInt() == r.worker.id) mine.add(b);
            mine.sort((a, b) -> Req.str(b, "createdTime").compareTo(Req.str(a, "createdTime")));
            Map<String, JsonObject> days = new LinkedHashMap<>();
            for (JsonObject b : mine) {
                String day = Req.str(b, "createdTime").substring(0, 10);
                JsonObject section = days.get(day);
                if (section == null) {
                    section = new JsonObject();
                    section.addProperty("title", day);
                    section.addProperty("amount", 0L);
                    section.add("bills", new JsonArray());
                    days.put(day, section);
                }
                section.addProperty("amount", Req.num(section, "amount") + Req.num(b, "amount"));
                JsonObject line = new JsonObject();
                for (String k : new String[]{"createdTime", "body", "amount", "state"}) line.add(k, b.get(k));
                section.getAsJsonArray("bills").add(line);
            }
            JsonArray list = new JsonArray();
            for (JsonObject section : days.values()) list.add(section);
            return Req.list(list);
        });

        s.on("GET", "api/v1/app/banks/list", r -> Req.list(st.banks));

        // First card: bound at once (state "1"), a new one or one of the caller's cards on file;
        // "2" when the holder is not the verified name, "9" when it is the bound card already.
        s.on("POST", "api/v2/app/bankAccounts/requestCpcnSmsCode", r -> {
            JsonObject b = r.json();
            String realName = null;
            for (JsonObject a : st.applications)
                if (a.get("workerId").getAsInt() == r.worker.id && "passed".equals(Req.str(a, "state"))) realName = Req.str(a, "realName");
            if (realName != null && !realName.equals(Req.str(b, "accountName"))) return cpcn("2", "持卡人姓名与实名信息不符", -1);
            JsonObject account = known(st, r, Req.str(b, "account"));
            if (account != null && account.get("id").getAsInt() == r.worker.wallet.bankAccountId)
                return cpcn("9", "该银行卡已绑定", r.worker.wallet.bankAccountId);
            if (account == null) account = newAccount(st, r, true);
            if (r.worker.wallet.bankAccountId == -1) r.worker.wallet.bankAccountId = account.get("id").getAsInt();
            return cpcn("1", "绑定成功", account.get("id").getAsInt());
        });

        // Replacing card {id}: one of the caller's cards is bound at once (state "1"); a new one gets
        // a pending account and an SMS code to its mobile (state "3").
        s.on("POST", "api/v1/app/bankAccounts/requestCpcnSmsCode/*", r -> {
            account(st, r);
            JsonObject known = known(st, r, Req.str(r.json(), "account"));
            if (known != null) {
                r.worker.wallet.bankAccountId = known.get("id").getAsInt();
                return cpcn("1", "绑定成功", r.worker.wallet.bankAccountId);
            }
            JsonObject account = newAccount(st, r, false);
            st.smsCodes.put(Req.str(account, "mobile"), State.newCode());
            return cpcn("3", "验证码已发送", account.get("id").getAsInt());
        });

        // Body {id, code}: activates the pending account and makes it the bound card.
        s.on("POST", "api/v2/app/bankAccounts/*/activeBankCard", r -> {
            JsonObject account = account(st, r);
            st.checkCode(Req.str(account, "mobile"), Req.str(r.json(), "code"));
            account.addProperty("active", true);
            r.worker.wallet.bankAccountId = account.get("id").getAsInt();
            JsonObject d = new JsonObject();
            d.addProperty("id", account.get("id").getAsInt());
            return d;
        });

        s.on("GET", "api/v1/app/bankAccounts/list", r -> {
            JsonArray list = new JsonArray();
            for (JsonObject a : st.bankAccounts)
                if (a.get("workerId").getAsInt() == r.worker.id && Req.bool(a, "active")) list.add(a);
            return Req.list(list);
        });

        s.on("GET", "api/v1/app/bankAccounts/*", r -> account(st, r));

        s.on("DELETE", "api/v1/app/bankAccounts/*", r -> {
            JsonObject account = account(st, r);
            st.bankAccounts.remove(account);
            if (r.worker.wallet.bankAccountId == account.get("id").getAsInt()) r.worker.wallet.bankAccountId = -1;
            return null;
        });

        s.on("PUT", "api/v1/app/wallets/bindFirstBankAccount/*", r -> {
            r.worker.wallet.bankAccountId = account(st, r).get("id").getAsInt();
            return null;
        });

        // Body {amount, bankAccountId, paymentPassword (optional)}.
        s.on("POST", "api/v1/app/withdraws/applications", r -> {
            JsonObject b = r.json();
            State.Wallet w = r.worker.wallet;
            long amount = Req.num(b, "amount");
            JsonObject account = st.bankAccount((int) Req.num(b, "bankAccountId"));
            if (!"normal".equals(w.state)) throw Req.error(400, "钱包未激活");
            if (account == null || account.get("workerId").getAsInt() != r.worker.id) throw Req.error(400, "请选择银行卡");
            String password = Req.str(b, "paymentPassword");
            if (password != null && !password.equals(w.password)) throw Req.error(400, "支付密码错误");
            if (amount < 10000) throw Req.error(400, "提现金额不能少于100元");
            if (amount > w.availableBalance) throw Req.error(400, "可提现余额不足");
            w.availableBalance -= amount;
            w.withdrawingBalance += amount;
            JsonObject bill = new JsonObject();
            bill.addProperty("workerId", r.worker.id);
            bill.addProperty("createdTime", State.now());
            bill.addProperty("body", "提现");
            bill.addProperty("amount", -amount);
            bill.addProperty("state", "withdrawing");
            st.bills.add(bill);
            return null;
        });
    }

    private static void setPassword(State st, Req r) {
        JsonObject b = r.json();
        String mobile = Req.str(b, "mobile");
        st.checkCode(mobile == null ? r.worker.mobile : mobile, Req.str(b, "pincode"));
        String password = Req.str(b, "password");
        if (password == null || password.length() != 6) throw Req.error(400, "请输入6位支付密码");
        r.worker.wallet.password = password;
    }

    /** The caller's bank account named by the first path parameter. */
    private static JsonObject account(State st, Req r) {
        JsonObject a = st.bankAccount(r.intParam(0));
        if (a == null || a.get("workerId").getAsInt() != r.worker.id) throw Req.error(404, "银行卡不存在");
        return a;
    }

    /** Body {account, accountName, bankBranchName, bankCode, mobile}. */
    private static JsonObject newAccount(State st, Req r, boolean active) {
        JsonObject b = r.json();
        JsonObject bank = null;
        for (JsonElement e : st.banks)
            if (e.getAsJsonObject().get("code").getAsString().equals(Req.str(b, "bankCode"))) bank = e.getAsJsonObject();
        if (bank == null) throw Req.error(400, "请选择所属银行");
        String number = Req.str(b, "account");
        if (number == null || number.length() < 4) throw Req.error(400, "请输入正确的银行卡号");
        JsonObject a = new JsonObject();
        a.addProperty("id", st.nextId());
        a.addProperty("workerId", r.worker.id);
        a.addProperty("account", number);
        a.addProperty("accountName", Req.str(b, "accountName"));
        a.addProperty("bankName", Req.str(bank, "name"));
        a.addProperty("bankLogoUrl", Req.str(bank, "logoUrl"));
        a.addProperty("cardType", "储蓄卡");
        a.addProperty("mobile", Req.str(b, "mobile"));
        a.addProperty("active", active);
        st.bankAccounts.add(a);
        return a;
    }

    /** The caller's active card with this number, or null. */
    private static JsonObject known(State st, Req r, String number) {
        for (JsonObject a : st.bankAccounts)
            if (a.get("workerId").getAsInt() == r.worker.id && Req.bool(a, "active") && Req.str(a, "account").equals(number)) return a;
        return null;
    }

    private static JsonObject cpcn(String state, String desc, int bankAccountId) {
        JsonObject d = new JsonObject();
        d.addProperty("state", state);
        d.addProperty("stateDesc", desc);
        d.addProperty("bankAccountId", bankAccountId);
        return d;
    }
}

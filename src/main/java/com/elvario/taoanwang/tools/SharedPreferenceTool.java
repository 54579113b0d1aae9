/*
 * Persists login tokens, the worker profile, order-taking state, list refresh flags, per-order
 * change marks and server-supplied site options in one private preferences file. Every accessor
 * goes through getInstance, which opens the file once and caches it statically, so only the
 * Context passed on the first call is used. Writers use commit, so they block on disk and return
 * whether the write succeeded. Readers return fixed defaults for absent keys: null for tokens,
 * mobile and worker info, false or true for flags, -1 or 0 for numbers and an empty string for
 * site options.
 */
package com.elvario.taoanwang.tools;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvario.taoanwang.models.SiteOptionSubData;
import com.elvario.taoanwang.models.WorkerInfo;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class SharedPreferenceTool {

    /**
     * Name of the single preferences file; changing it makes every value already stored
     * unreachable.
     */
    private static final String SP_NAME = "DATA_MAPS";

    private static final String ACCESS_TOKEN = "ACCESS_TOKEN";
    private static final String REFRESH_TOKEN = "REFRESH_TOKEN";
    private static final String VERIFY = "VERIFY";
    private static final String WORKER_INFO = "WORKER_INFO";
    private static final String TAKE_ORDER = "TAKE_ORDER";
    private static final String MOBILE = "MOBILE";
    private static final String AVA_BALANCE = "AVA_BALANCE";
    private static final String WAIT_REFRESH = "WAIT_REFRESH";
    private static final String WORK_REFRESH = "WORK_REFRESH";
    private static final String HIS_REFRESH = "HIS_REFRESH";
    private static final String BIND_CARD_ID = "BIND_CARD_ID";

    /**
     * Cached handle shared by all methods, null until the first accessor call.
     */
    private static SharedPreferences sp;


    private static synchronized void syncInit(Context context) {
        // Running this again does no harm, because Android returns the same SharedPreferences
        // object for the same file name within a process.
        sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    private static SharedPreferences getInstance(Context context) {
        if (sp == null) {
            syncInit(context);
        }
        return sp;
    }

    /**
     * Synchronized on the class together with isTakeOrders, so a write and a read of this flag do
     * not interleave.
     */
    public static synchronized boolean setTakeOrders(Context context, boolean flag) {
        SharedPreferences.Editor editor = getInstance(context).edit();
        editor.putBoolean(TAKE_ORDER, flag);
        return editor.commit();
    }

    public static synchronized boolean isTakeOrders(Context context) {
        return getInstance(context).getBoolean(TAKE_ORDER, false);
    }

    /**
     * Saving null removes the key, so getAccessToken then returns null; TakeOrdersTool.logOut and
     * autoStartOrStopTakeOrders depend on that.
     */
    public static boolean saveAccessToken(Context context, String token) {
        SharedPreferences.Editor editor = getInstance(context).edit();
        editor.putString(ACCESS_TOKEN, token);
        return editor.commit();
    }

    public static String getAccessToken(Context context) {
        return getInstance(context).getString(ACCESS_TOKEN, null);
    }

    public static boolean saveRefreshToken(Context context, String token) {
        SharedPreferences.Editor editor = getInstance(context).edit();
        editor.putString(REFRESH_TOKEN, token);
        return editor.commit();
    }

    public static String getRefreshToken(Context context) {
        return getInstance(context).getString(REFRESH_TOKEN, null);
    }


    public static boolean saveVerified(Context context, boolean verify) {
        SharedPreferences.Editor editor = getInstance(context).edit();
        editor.putBoolean(VERIFY, verify);
        return editor.commit();
    }

    public static boolean saveBindCardId(Context context, int id) {
        SharedPreferences.Editor editor = getInstance(context).edit();
        editor.putInt(BIND_CARD_ID, id);
        return editor.commit();
    }

    public static int getBindCardId(Context context) {
        // A value of -1 means no card id has been stored.
        return getInstance(context).getInt(BIND_CARD_ID, -1);
    }


    public static boolean isVerified(Context context) {
        return getInstance(context).getBoolean(VERIFY, false);
    }

    public static boolean saveWorkerInfo(Context context, WorkerInfo workerInfo) throws UnsupportedEncodingException {
        SharedPreferences.Editor editor = getInstance(context).edit();
        // The profile is stored as a JSON string via GsonTool, and the encoding exception is left
        // for the caller to handle.
        editor.putString(WORKER_INFO, GsonTool.toJsonString(workerInfo));
        return editor.commit();
    }

    public static WorkerInfo getWorkerInfo(Context context) {
        String workerInfoJson = getInstance(context).getString(WORKER_INFO, null);
        if (workerInfoJson != null) {
            // Parses the stored JSON back into a WorkerInfo; nothing saved yields null.
            return GsonTool.fromJson(workerInfoJson, WorkerInfo.class);
        }
        return null;
    }

    public static boolean saveMobile(Context context, String mobile) {
        SharedPreferences.Editor editor = getInstance(context).edit();
        editor.putString(MOBILE, mobile);
        return editor.commit();
    }

    public static String getMobile(Context context) {
        return getInstance(context).getString(MOBILE, null);
    }


    public static boolean saveAvaBalance(Context context, long balance) {
        SharedPreferences.Editor editor = getInstance(context).edit();
        editor.putLong(AVA_BALANCE, balance);
        return editor.commit();
    }

    public static long getAvaBalance(Context context) {
        // Defaults to 0 when no balance has been saved.
        return getInstance(context).getLong(AVA_BALANCE, 0);

    }

    public static boolean saveWaitRefresh(Context context, boolean flag) {
        SharedPreferences.Editor editor = getInstance(context).edit();
        editor.putBoolean(WAIT_REFRESH, flag);
        return editor.commit();
    }

    public static boolean isWaitRefresh(Context context) {
        // The three refresh flags default to true, so a list reads as needing refresh until its
        // flag is explicitly saved as false.
        return getInstance(context).getBoolean(WAIT_REFRESH, true);
    }

    public static boolean saveWorkRefresh(Context context, boolean flag) {
        SharedPreferences.Editor editor = getInstance(context).edit();
        editor.putBoolean(WORK_REFRESH, flag);
        return editor.commit();
    }

    public static boolean isWorkRefresh(Context context) {
        return getInstance(context).getBoolean(WORK_REFRESH, true);
    }

    public static boolean saveHisRefresh(Context context, boolean flag) {
        SharedPreferences.Editor editor = getInstance(context).edit();
        editor.putBoolean(HIS_REFRESH, flag);
        return editor.commit();
    }

    public static boolean saveChangedOrderId(Context context, int id) {
        SharedPreferences.Editor editor = getInstance(context).edit();
        // Each order gets its own boolean key built from its id, e.g. id 42 is stored under
        // "id:42", in the same file as the fixed keys above.
        editor.putBoolean("id:" + id, true);
        return editor.commit();
    }

    public static boolean hasChangedOrderId(Context context, int id) {
        // Returns false both when the mark was never set and after deleteChangedOrderId has
        // removed it.
        return getInstance(context).getBoolean("id:" + id, false);
    }

    public static boolean deleteChangedOrderId(Context context, int id) {
        SharedPreferences.Editor editor = getInstance(context).edit();
        editor.remove("id:" + id);
        return editor.commit();
    }

    public static boolean isHisRefresh(Context context) {
        return getInstance(context).getBoolean(HIS_REFRESH, true);
    }


    public static void saveSiteOptions(Context context, HashMap<String, SiteOptionSubData> siteOptions) {
        // A null or empty map returns before any editor is opened, leaving stored options
        // untouched.
        if (siteOptions == null || siteOptions.size() == 0) return;
        SharedPreferences.Editor editor = getInstance(context).edit();
        // Each known server option key is copied to a short local key read by the getters below,
        // e.g. "app.servicesAgreement.url" becomes "Agreement"; keys absent from the map keep
        // their previously stored value instead of being cleared.
        if (siteOptions.containsKey("app.orderRequestReassign.telephone")) {
            editor.putString("telephone", siteOptions.get("app.orderRequestReassign.telephone").getValue());
        }

        if (siteOptions.containsKey("app.orderPlatformFee.percentage")) {
            editor.putString("percentage", siteOptions.get("app.orderPlatformFee.percentage").getValue());
        }

        if (siteOptions.containsKey("app.servicesPrivacyPolicy.url")) {
            editor.putString("Policy", siteOptions.get("app.servicesPrivacyPolicy.url").getValue());
        }


        if (siteOptions.containsKey("app.locksmithWorkingCertificateTemplateDownload.url")) {
            editor.putString("Template", siteOptions.get("app.locksmithWorkingCertificateTemplateDownload.url").getValue());
        }


        if (siteOptions.containsKey("app.servicesAgreement.url")) {
            editor.putString("Agreement", siteOptions.get("app.servicesAgreement.url").getValue());
        }


        if (siteOptions.containsKey("app.home.privacyPolicy.servicesAgreement.url")) {
            editor.putString("UserPrivacyProtocol", siteOptions.get("app.home.privacyPolicy.servicesAgreement.url").getValue());
        }

        if (siteOptions.containsKey("app.taoan.authentication.service.url")) {
            editor.putString("PlatformServiceAgreement", siteOptions.get("app.taoan.authentication.service.url").getValue());
        }

        // All present options are written in one commit, and its result is discarded.
        editor.commit();
    }

    public static String getPolicy(Context context) {
        // An empty string, not null, means this option was never received.
        return getInstance(context).getString("Policy", "");
    }


    public static String getUserPrivacyProtocol(Context context) {
        return getInstance(context).getString("UserPrivacyProtocol", "");
    }

    public static String getTemplate(Context context) {
        return getInstance(context).getString("Template", "");
    }

    public static String getAgreement(Context context) {
        return getInstance(context).getString("Agreement", "");
    }

    public static String getTelephone(Context context) {
        return getInstance(context).getString("telephone", "");
    }

    public static String getPercentage(Context context) {
        return getInstance(context).getString("percentage", "");
    }


    /**
     * 获取平台服务协议地址
     */
    public static String getPlatformServiceAgreement(Context context) {
        return getInstance(context).getString("PlatformServiceAgreement", "");
    }
}

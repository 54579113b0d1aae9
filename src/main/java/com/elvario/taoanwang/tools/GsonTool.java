/*
 * Holds one shared Gson instance, built once with Date adapters for both directions, and does JSON
 * conversion through it. An object can be turned into a string, a string read into a Class or a
 * generic Type, and the same read applied to a file in the app's assets. isGoodJson checks whether
 * a string parses to a JSON object before callers try to read one.
 */
package com.elvario.taoanwang.tools;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.Date;

public class GsonTool {

    private static final Gson gson = initGson();
    private static final String UTF8 = "UTF-8";

    private static Gson initGson() {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(Date.class, new DateSerializer());   // 设置序列化器(将Date对象，转化为日期字符串)
        builder.registerTypeAdapter(Date.class, new DateDeserializer()); // 设置反序列化器(将日期字符串，转化为Date对象)
        return builder.create();
    }

    /**
     * The JSON is encoded with the platform default charset and decoded as UTF-8; on Android the
     * default is UTF-8, so the same text comes back.
     */
    public static String toJsonString(Object object) throws UnsupportedEncodingException {
        String json = gson.toJson(object);
        return new String(json.getBytes(), UTF8);
    }

    /**
     * Taking a Type lets callers read generic targets such as a list of models built with Gson's
     * TypeToken, which a plain Class cannot describe.
     */
    public static <T> T fromJson(String json, Type type) {
        return gson.fromJson(json, type);
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }

    public static <T> T getLocalJsonObjectList(Context context,
                                               String name,
                                               Type type) throws IOException {
        // name is a path inside the app's assets folder, not on external storage.
        return fromJson(getFileJsonString(context, name), type);
    }

    public static <T> T getLocalJsonObject(Context context,
                                           String name,
                                           Class<T> type) throws IOException {
        return fromJson(getFileJsonString(context, name), type);
    }

    /**
     * 返回存在文件中的json对象字符串
     */
    private static String getFileJsonString(Context context, String fileName)
            throws IOException {
        AssetManager am = context.getAssets();
        InputStream is = am.open(fileName);
        int size = is.available();

        // Read the entire asset into a local byte buffer.
        byte[] buffer = new byte[size];
        is.read(buffer);
        is.close();
        return new String(buffer, UTF8);
    }

    public static boolean isGoodJson(String json) {
        // Null, empty and whitespace-only strings are rejected before parsing; valid JSON arrays
        // and primitives also give false, since only an object passes.
        if (json == null || json.trim().equals(""))
            return false;
        try {
            JsonParser parser = new JsonParser();
            // Lenient parsing takes a bare word as a string; callers read an object.
            return parser.parse(json).isJsonObject();
        } catch (JsonParseException e) {
            Log.e("bad json", e.getMessage());
            return false;
        }
    }

}

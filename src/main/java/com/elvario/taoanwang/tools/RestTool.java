/*
 * Wraps OkHttpUtils for the app's GET, POST, PUT, DELETE and multipart upload calls. Each method
 * first adds an X-Requested-With header to the caller's own header map, so that map must be
 * mutable and is changed in place. Most methods log the URL and a masked header summary before
 * sending, and JSON bodies come from GsonTool. Requests run asynchronously and their responses
 * arrive through the supplied Callback.
 */
package com.elvario.taoanwang.tools;

import android.util.Log;

import com.elvario.taoanwang.models.RefObject;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class RestTool {

    /**
     * The %s is the zero-based file index, e.g. index 2 gives "datas[2].refObjectType". The server
     * pairs each index with the file in the same position, so files are sent in list order.
     */
    private static final String FILE_TYPE_PARAM_FORMAT = "datas[%s].refObjectType";
    /**
     * Uses the same per-index naming as the type field; only the RefObject upload sends it.
     */
    private static final String FILE_ID_PARAM_FORMAT = "datas[%s].refObjectId";
    /**
     * Form field name shared by every uploaded file part.
     */
    private static final String FILE_KEY = "files";

    // 日志中不输出令牌内容
    private static String maskToken(HashMap<String, String> heads) {
        // Returns "***" when an X-Auth-Token header is present and null otherwise, so the log
        // shows whether a token is sent but never its value or any other header.
        return heads.get("X-Auth-Token") != null ? "***" : null;
    }

    public static void doGet(String url, HashMap<String, String> heads, Callback callback) {
        // The header stays in the caller's map afterwards, so reusing that map carries it along.
        heads.put("X-Requested-With", "XMLHttpRequest");
        Log.e("url", url);
        Log.e("heads", "heads:" + maskToken(heads));
        OkHttpUtils.get().url(url).headers(heads).build().execute(callback);

    }
    public static void doUploadFiles(String url, HashMap<String, String> heads, ArrayList<File> files, String refObjectType, Callback callback) {
        heads.put("X-Requested-With", "XMLHttpRequest");

        // A LinkedHashMap keeps files in list order; since files are keyed by name, two files with
        // the same name share one entry, and the later file replaces the earlier one in its
        // original position.
        HashMap<String, File> fileHashMap = new LinkedHashMap<>();
        HashMap<String, String> params = new HashMap<>();
        for (int i = 0; i < files.size(); i++) {
            fileHashMap.put(files.get(i).getName(), files.get(i));
            // Each file gets the same type, e.g. three files set datas[0], datas[1] and datas[2]
            // all to refObjectType.
            params.put(String.format(FILE_TYPE_PARAM_FORMAT, i), refObjectType);
        }

        OkHttpUtils.post().files(FILE_KEY, fileHashMap)
                .headers(heads)
                .params(params)
                .url(url)
                .build()
                .execute(callback);


    }


    public static void doUploadFiles(String url, HashMap<String, String> heads, ArrayList<File> files, ArrayList<RefObject> refObjects, Callback callback) {
        heads.put("X-Requested-With", "XMLHttpRequest");

        HashMap<String, File> fileHashMap = new LinkedHashMap<>();
        HashMap<String, String> params = new HashMap<>();
        for (int i = 0; i < files.size(); i++) {
            fileHashMap.put(files.get(i).getName(), files.get(i));
            // refObjects needs at least as many entries as files or get(i) throws
            // IndexOutOfBoundsException, and any extra refObjects are ignored.
            params.put(String.format(FILE_TYPE_PARAM_FORMAT, i), refObjects.get(i).getRefObjectType());
            params.put(String.format(FILE_ID_PARAM_FORMAT,i),refObjects.get(i).getRefObjectId());
        }

        OkHttpUtils.post().files(FILE_KEY, fileHashMap)
                .headers(heads)
                .params(params)
                .url(url)
                .build()
                .execute(callback);


    }

    public static void doPost(String url, HashMap<String, String> heads, Object data, Callback callback) {
        heads.put("X-Requested-With", "XMLHttpRequest");
        Log.e("url", url);
        Log.e("heads", "heads:" + maskToken(heads));
        try {
            // The data is serialized twice, once for the log and once for the body.
            Log.e("request", "request: " + GsonTool.toJsonString(data));
            OkHttpUtils.postString()
                    .headers(heads)
                    .url(url)
                    .content(GsonTool.toJsonString(data))
                    .mediaType(MediaType.parse("application/json; charset=utf-8"))
                    .build()
                    .execute(callback);
        } catch (UnsupportedEncodingException e) {
            // If serialization throws, only a stack trace is printed: no request is sent and the
            // callback is never invoked.
            e.printStackTrace();
        }

    }


    public static void doPut(String url, HashMap<String, String> heads, Object data, Callback callback) {
        heads.put("X-Requested-With", "XMLHttpRequest");
        Log.e("url", url);
        Log.e("heads", "heads:" + maskToken(heads));
        try {
            Log.e("request", "request: " + GsonTool.toJsonString(data));
            // The JSON is wrapped in a RequestBody with the UTF-8 JSON media type, giving the same
            // body that doPost sends as string content.
            OkHttpUtils.put()
                    .headers(heads)
                    .url(url)
                    .requestBody(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), GsonTool.toJsonString(data)))
                    .build()
                    .execute(callback);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }
    public static void doPost(String url, HashMap<String, String> heads, Callback callback) {
        heads.put("X-Requested-With", "XMLHttpRequest");
        Log.e("url", url);
        Log.e("heads", "heads:" + maskToken(heads));
        // This overload sends a POST with headers only, with no parameters or body.
        OkHttpUtils.post().headers(heads).url(url).build().execute(callback);

    }

    public static void doDelete(String url, HashMap<String, String> heads,Callback callback) {
        heads.put("X-Requested-With","XMLHttpRequest");
        Log.e("url",url);
        Log.e("heads","heads:"+maskToken(heads));
        // The DELETE carries headers only, with no body.
        OkHttpUtils.delete().headers(heads).url(url).build().execute(callback);

    }
}
